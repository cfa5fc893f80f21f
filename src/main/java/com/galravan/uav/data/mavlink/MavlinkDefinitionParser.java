/*
 * Reads MAVLink XML definitions with a pull parser into enums keyed by name and messages keyed by
 * id. parseInput walks the top-level events and hands each enum or message start tag to a
 * sub-parser. That sub-parser consumes events up to its own end tag, so the outer loop resumes
 * after the element. A field's enum is resolved from the enums already collected, so an enum must
 * appear before any message that uses it. Both maps persist across parse calls, so several files
 * can be combined, and a later entry with the same key replaces the earlier one.
 */
package com.galravan.uav.data.mavlink;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MavlinkDefinitionParser
{
	/**
	 * Filled as enums are read; message fields look names up here at the moment their message is
	 * parsed.
	 */
	private Map<String, MavlinkEnum> enums = new HashMap<>();
	/**
	 * Keyed by the message id attribute; the stream decoder looks up payload layouts here by
	 * received id.
	 */
	private Map<Integer, MavlinkMessage> messages = new HashMap<>();

	/**
	 * Consumes events up to the matching end tag of the entry; startValue is used only when the
	 * entry has no value attribute.
	 */
	private EnumValue parseEntry(XmlPullParser parser, int startValue) throws Exception
	{
		EnumValue value = new EnumValue();

		value.setName(parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "name"));

		String valueString = parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "value");
		if(valueString != null)
			value.setValue(Integer.parseInt(valueString));
		else
		{
			// For example, entries valued 3 and then unvalued give the second entry 4, because
			// parseEnum passes one past the previous value.
			value.setValue(startValue);
			System.out.println("Mavlink Definitions: No value for " + value.getName() + " using " + startValue);
		}

		int eventType = parser.next();
		while(eventType != XmlPullParser.END_DOCUMENT)
		{
			switch(eventType)
			{
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if("description".equals(parser.getName()))
						value.setDescription(parser.nextText());
					break;

				case XmlPullParser.END_TAG:
					if("entry".equals(parser.getName()))
						return value;
					break;
			}


			eventType = parser.next();
		}

		throw new DefinitionException("Unexpected end of document in enum value");
	}

	private MavlinkEnum parseEnum(XmlPullParser parser) throws Exception
	{
		MavlinkEnum mEnum = new MavlinkEnum();

		mEnum.setName(parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "name"));

		int eventType = parser.next();
		// Before any entry is read, an unvalued first entry gets 0.
		int lastValue = 0;
		while(eventType != XmlPullParser.END_DOCUMENT)
		{
			switch(eventType)
			{
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					if("description".equals(parser.getName()))
					{
						mEnum.setDescription(parser.nextText());
					}
					else if("entry".equals(parser.getName()))
					{
						EnumValue value = parseEntry(parser, lastValue);
						// Counting continues from the last entry's value whether that value was
						// explicit or assigned.
						lastValue = value.getValue() + 1;
						mEnum.addValue(value);
					}
					break;

				case XmlPullParser.END_TAG:
					if("enum".equals(parser.getName()))
						return mEnum;
					break;
			}


			eventType = parser.next();
		}

		throw new DefinitionException("Unexpected end of document in enum");
	}

	private MavlinkMessage parseMessage(XmlPullParser parser) throws Exception
	{
		MavlinkMessage message = new MavlinkMessage();

		// The id attribute is required; if it is missing, parseInt throws NumberFormatException.
		message.setId(Integer.parseInt(parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "id")));
		message.setName(parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "name"));

		int eventType = parser.next();
		boolean extensionsSeen = false;
		while(eventType != XmlPullParser.END_DOCUMENT)
		{
			switch(eventType)
			{
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					if("description".equals(parser.getName()))
					{
						message.setDescription(parser.nextText());
					}
					else if("field".equals(parser.getName()))
					{
						MavlinkField f = new MavlinkField();
						f.setName(parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "name"));

						String typeSpec = parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "type");

						boolean set = false;
						// The first constant whose text is a prefix of the type attribute wins; a
						// bracket suffix then gives the array size.
						for(DataType ft : DataType.values())
						{
							String t = ft.getText();
							if(typeSpec.startsWith(t))
							{
								f.setType(ft);
								// Example "char[16]": t is "char", charAt(4) is '[', and bc is 7,
								// which passes the bc >= 6 check that needs at least one digit, so
								// substring(5, 7) gives 16.
								if(typeSpec.length() > t.length() && typeSpec.charAt(t.length()) == '[')
								{
									int bc = typeSpec.indexOf(']');
									if(bc < (t.length() + 2))
										throw new DefinitionException("Invalid array specification " + typeSpec);

									f.setArraySize(Integer.parseInt(typeSpec.substring(t.length() + 1, bc)));
								}
								else if(typeSpec.indexOf("[") > 0)
								{
									System.out.println("Mavlink Definitions: Array spec not parsed " + typeSpec + " " + typeSpec.indexOf("[") + " " + t.length());
								}
								set = true;
								break;
							}
						}
						if(!set)
							throw new DefinitionException("Cannot indentify type '" + typeSpec + "' for " + f.getName() + " in " + message.getName());

						f.setUnits(parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "units"));
						f.setDisplay(parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "display"));
						f.setPrintFormat(parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "print_format"));

						// The enum must already be in the map from an earlier enum element, in
						// this document or a previous parse call.
						String enumName = parser.getAttributeValue(XmlPullParser.NO_NAMESPACE, "enum");
						if(enumName != null)
						{
							MavlinkEnum et = enums.get(enumName);
							if(et == null)
								throw new DefinitionException("Cannot find enum definition for " + enumName);

							f.setMlEnum(et);
						}

						// nextText takes the field's text content as its description and leaves
						// the parser on the field's end tag.
						f.setDescription(parser.nextText());
						message.addField(f);
					}
					else if("extensions".equals(parser.getName()))
					{
						// Fields before the extensions marker are reordered by size. Later fields
						// are appended unsorted in declaration order, since no sort follows.
						message.sortFields();
						extensionsSeen = true;
					}
					break;

				case XmlPullParser.END_TAG:
					if("message".equals(parser.getName()))
					{
						// A message without an extensions marker is sorted once, when it is
						// complete.
						if(!extensionsSeen)
							message.sortFields();

						return message;
					}
					break;
			}

			eventType = parser.next();
		}

		throw new DefinitionException("Unexpected end of document in message");
	}

	public Map<String, MavlinkEnum> getEnums()
	{
		return enums;
	}

	public Map<Integer, MavlinkMessage> getMessages()
	{
		return messages;
	}

	/**
	 * Reads common.xml from the classpath root; if the resource is absent, the null stream makes
	 * parseInput throw IllegalArgumentException.
	 */
	public void loadCommonDefault()
	{
		InputStream is = getClass().getResourceAsStream("/common.xml");
		parseInput(is);
	}

	/**
	 * The file stream is closed once parsed.
	 */
	public void parseFile(File f)
	{
		try(FileInputStream stream = new FileInputStream(f))
		{
			parseInput(stream);
		}
		catch(Exception e)
		{
			// The original exception, such as FileNotFoundException or DefinitionException,
			// reaches the caller unchanged and undeclared.
			throw sneakyThrow(e);
		}
	}

	public void parseInput(InputStream input)
	{
		XmlPullParser parser;
		try
		{
			XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
			parser = parserFactory.newPullParser();
		}
		catch(Exception e)
		{
			throw sneakyThrow(e);
		}

		if(input == null)
			throw new IllegalArgumentException("Definition parser has null input stream");

		try
		{
			// The pull parser decodes the stream as UTF-8 whatever the document declares.
			parser.setInput(input, "utf-8");

			// Starts from the current event (START_DOCUMENT) rather than calling next, so the
			// first element is not skipped.
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				switch(eventType)
				{
					case XmlPullParser.START_DOCUMENT:
						break;

					case XmlPullParser.START_TAG:
						if("enum".equals(parser.getName()))
						{
							MavlinkEnum et = parseEnum(parser);
							enums.put(et.getName(), et);
						}
						else if("message".equals(parser.getName()))
						{
							MavlinkMessage ms = parseMessage(parser);
							messages.put(ms.getId(), ms);
						}
						break;

					case XmlPullParser.END_TAG:
						break;
				}

				eventType = parser.next();
			}
		}
		catch(Exception e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * Rethrows the given exception unchanged without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		// The cast to T is erased and is not checked, so any Throwable passes through. The
		// RuntimeException return type lets callers write throw sneakyThrow(e), which ends their
		// code path.
		throw (T)t;
	}
}
