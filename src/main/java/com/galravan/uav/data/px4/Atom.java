/*
 * Decodes log field values from a byte stream stored least significant byte first. The constructor
 * parses a type code such as "float", "uint8_t x" or "char[16]" into a DataType and an optional
 * array length. getAsObject, getAsString, readTimestamp and skipAtom then read or skip that many
 * bytes from a DataInputStream, which Format calls once per column in record order. Checked
 * IOExceptions leave unchecked through Lombok's @SneakyThrows.
 */
package com.galravan.uav.data.px4;

import com.galravan.uav.data.DataUtils;

import java.io.DataInputStream;
import java.io.IOException;

import lombok.SneakyThrows;

/*
 * Represents a single typed field of a log format and reads its values from the stream.
 */
class Atom
{
	private DataType		dataType;
	private String			defn;
	/**
	 * -1 means a single value; otherwise it holds the element count parsed from "[n]".
	 */
	private int				length = -1;

	public Atom(String code)
	{
		if (code == null)
			throw new IllegalArgumentException("Null value for atom data type");

		dataType = DataType.forType(code);

		if (dataType == null)
			throw new IllegalArgumentException("Unknown data type " + code);

		int typeLength = dataType.getDesc().length();

		if (typeLength == code.length())
		{
			this.defn = code;
		}
		else if (code.length() > typeLength)
		{
			char ch = code.charAt(typeLength);

			// Text after a space, such as a field name, is dropped from the definition.
			if (ch == ' ')
			{
				defn = code.substring(0, typeLength);
			}
			else if (ch == '[')
			{
				int lenEnd = code.indexOf(']');

				// The brackets must enclose at least one character: for "float[3]" typeLength is
				// 5, lenEnd is 7, length becomes 3 and defn "float[3]".
				if (lenEnd >= 0 && lenEnd >= typeLength + 2)
				{
					length = Integer.parseInt(code.substring(typeLength + 1, lenEnd));

					defn = code.substring(0, lenEnd + 1);
				}
				else
				{
					throw new IllegalArgumentException("Invalid array size string for data type " + code);
				}
			}
			else
			{
				throw new IllegalArgumentException("Cannot decode data type " + code + " char is " + ch + " match is "
						+ dataType.getDesc());
			}
		}
	}
	
	@SneakyThrows
	private Object getObject(DataInputStream in)
	{
		Object val;

		switch (dataType)
		{
			case CHAR :
			{
				// The byte is cast straight to char, with no charset decoding.
				var chVal = in.readByte();

				val = new Character((char) chVal);
				break;
			}
			
			case BOOLEAN:
			{
				byte boolVal = in.readByte();

				// Any nonzero byte reads as true.
				val = boolVal == 0 ? Boolean.FALSE : Boolean.TRUE;
				break;
			}

			case FLOAT:
			{
				// Float and double go through readInt and readLong, which reverse
				// DataInputStream's big-endian order.
				float floatVal = readFloat(in);

				val = new Float(floatVal);

				break;
			}

			case DOUBLE:
			{
				double doubleVal = Double.longBitsToDouble(readLong(in));

				val = new Double(doubleVal);

				break;
			}

			default :
			{
				if (!dataType.isNumeric())
					throw new IllegalArgumentException("Cannot interpret data type " + dataType);

				long val64 = 0;

				int toShift = 0;
				int size = dataType.getSize();

				// Little-endian
				for (int s = 0; s < size; ++s)
				{
					int readVal = in.readByte() & 0xff;

					val64 |= (long) readVal << toShift;

					toShift += 8;
				}

				if (!dataType.isUnsigned())
				{
					if (size < 8)
					{
						// Sign-extend from the type's width.
						int amtLeft = 64 - size * 8;

						// Shifting left, then arithmetically right, copies the top bit of the
						// type's width into the upper bits: for int16_t bytes FE FF, val64 is
						// 0xFFFE, amtLeft is 48, and the result is -2.
						val64 = val64 << amtLeft >> amtLeft;
					}
				}

				// Every integer type comes back as a Long, so uint64_t values above Long.MAX_VALUE
				// appear negative.
				val = new Long(val64);

				break;
			}
		}

		return val;
	}
	
	@SneakyThrows
	private String getOne(DataInputStream in)
	{
		String val;

		switch (dataType)
		{
			case CHAR :
			{
				var chVal = in.readByte();

				val = Character.toString((char) chVal);
				break;
			}
			
			case BOOLEAN:
			{
				byte boolVal = in.readByte();

				val = boolVal == 0 ? "false" : "true";
				break;
			}

			case FLOAT:
			{
				float floatVal = readFloat(in);

				val = Float.toString(floatVal);

				break;
			}

			case DOUBLE:
			{
				double doubleVal = Double.longBitsToDouble(readLong(in));

				val = Double.toString(doubleVal);

				break;
			}

			default :
			{
				if (!dataType.isNumeric())
					throw new IllegalArgumentException("Cannot interpret data type " + dataType);

				long val64 = 0;

				int toShift = 0;

				for (int s = 0; s < dataType.getSize(); ++s)
				{
					int readVal = in.readByte() & 0xff;

					val64 |= (long) readVal << toShift;

					toShift += 8;
				}

				// Integers are shown in hex from their raw bytes, without sign extension.
				val = DataUtils.toHex(val64, dataType.getSize());
				break;
			}
		}

		return val;
	}

	public static float readFloat(DataInputStream in)
	{
		return Float.intBitsToFloat(readInt(in));
	}

	@SneakyThrows
	public static int readInt(DataInputStream in)
	{
		// DataInputStream reads big-endian, so reversing the bytes yields the little-endian value.
		return Integer.reverseBytes(in.readInt());
	}

	@SneakyThrows
	public static long readLong(DataInputStream in)
	{
		return Long.reverseBytes(in.readLong());
	}
	
	
	/**
	 * Advances past one element by the type's byte size without decoding it.
	 */
	@SneakyThrows
	private void skipOne(DataInputStream in)
	{
		switch (dataType)
		{
			case CHAR :
			case BOOLEAN:
			{
				in.skipBytes(1);
				break;
			}

			case FLOAT:
			{
				in.skipBytes(4);

				break;
			}

			case DOUBLE:
			{
				in.skipBytes(8);

				break;
			}

			default :
			{
				if (!dataType.isNumeric())
					throw new IllegalArgumentException("Cannot interpret data type " + dataType);

				in.skipBytes(dataType.getSize());
				break;
			}
		}
	}

	@SneakyThrows
	public Object getAsObject(DataInputStream in)
	{
		// Char fields, array or not, come back as one String, so char[16] yields 16 characters,
		// including any zero bytes.
		if (dataType == DataType.CHAR)
		{
			int cnt = length < 0 ? 1 : length;

			char[] chars = new char[cnt];

			for (int i = 0; i < cnt; ++i)
				chars[i] = (char) in.readByte();


			return new String(chars);
		}
		else
		{
			if (length < 0)
			{
				return getObject(in);
			}
			else
			{
				// Other arrays come back as an Object[] of boxed element values.
				Object[] values = new Object[length];

				for (int i = 0; i < length; ++i)
					values[i] = getObject(in);

				return values;
			}
		}

	}
	
	@SneakyThrows
	public String getAsString(DataInputStream in)
	{
		if (dataType == DataType.CHAR)
		{
			int cnt = length < 0 ? 1 : length;

			char[] chars = new char[cnt];

			for (int i = 0; i < cnt; ++i)
				chars[i] = (char) in.readByte();


			return new String(chars);
		}
		else
		{

			if (length < 0)
			{
				return getOne(in);
			}
			else
			{
				// Arrays print as [a,b,c] with no spaces.
				StringBuilder sb = new StringBuilder("[");

				for (int i = 0; i < length; ++i)
				{
					if (i > 0)
						sb.append(",");

					sb.append(getOne(in));
				}

				return sb.append("]").toString();
			}
		}

	}

	/**
	 * Format multiplies this by the element size to count the bytes a column uses.
	 */
	public int getCount()
	{
		return length < 0 ? 1 : length;
	}

	public String getDefn()
	{
		return defn;
	}

	public DataType getType() {
		return dataType;
	}

	/**
	 * Reads an unsigned little-endian integer of the type's size, with no sign extension even for
	 * signed types.
	 */
	@SneakyThrows
	public long readTimestamp(DataInputStream in)
	{
		if (!dataType.isNumeric())
			throw new IllegalArgumentException("Cannot interpret timestamp data type " + dataType);

		long val64 = 0;

		int toShift = 0;
		int size = dataType.getSize();

		byte[] rawData = new byte[size];

		// readFully goes on reading until all the bytes are in, and fails only at end of stream.
		in.readFully(rawData);

		for (int s = 0; s < size; ++s)
		{
			val64 |= (long) (rawData[s] & 0xff) << toShift;

			toShift += 8;
		}

		return val64;
	}
	
	@SneakyThrows
	public void skipAtom(DataInputStream in)
	{
		if (dataType == DataType.CHAR)
		{
			int skiplen = length < 0 ? 1 : length;

			int numSkipped = in.skipBytes(skiplen);
			
			// A char field that cannot be skipped in full throws IOException.
			if (numSkipped != skiplen)
				throw new IOException("Failed to skip bytes, wanted to skip " + skiplen + " actually skipped " + numSkipped);
		}
		else
		{
			if (length < 0)
			{
				skipOne(in);
			}
			else
			{
				for (int i = 0; i < length; ++i)
					skipOne(in);
			}
		}
	}
}
