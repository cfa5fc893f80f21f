/*
 * Builds, once at class load, a lookup table from EBML element IDs to Element.Ref records. Each
 * record holds a display name, a constructor reference for the Element subclass that decodes that
 * element's payload, and a level. Each ID is written as the spaced hex bytes it has in the file
 * and stored as one long, so a lookup must pass the ID with all of its bytes, marker bits
 * included. Levels are 0 for EBML and Segment and grow by one for each entry listed beneath a
 * parent, so one table gives both how to decode an element and how deep it sits.
 */
package com.galravan.media.mkv;

import java.util.HashMap;
import java.util.Map;

public class MatroskaElements {
	/**
	 * Keyed by the parsed ID value; only the static block writes it, and lookupElement reads it
	 * afterwards.
	 */
	private static Map<Long, Element.Ref> elements = new HashMap<>();

	static {
		// EBML
		addElement("1A 45 DF A3", "EBML", MasterElement::new, 0);
		addElement("42 86", "EBMLVersion", UnsignedIntegerElement::new, 1);
		addElement("42 F7", "EBMLReadVersion", UnsignedIntegerElement::new, 1);
		addElement("42 82", "DocType", StringElement::new, 1);
		addElement("42 87", "DocTypeVersion", UnsignedIntegerElement::new, 1);
		addElement("42 85", "DocTypeReadVersion", UnsignedIntegerElement::new, 1);
		addElement("EC", "Void", BinaryElement::new, 1);

		// SEGMENT
		addElement("18 53 80 67", "Segment", MasterElement::new, 0);
		// Level 1 entries sit beneath Segment in this listing; the table keeps only the depth, not
		// which parent an element belongs to.
		addElement("11 4D 9B 74", "SeekHead", MasterElement::new, 1);
		addElement("4D BB", "Seek", MasterElement::new, 2);
		addElement("53 AB", "SeekID", BinaryElement::new, 3);
		addElement("53 AC", "SeekPosition", UnsignedIntegerElement::new, 3);

		addElement("15 49 A9 66", "Info", MasterElement::new, 1);
		addElement("73 A4", "SegmentUID", BinaryElement::new, 2);
		addElement("73 84", "SegmentFilename", Utf8Element::new, 2);
		addElement("2A D7 B1", "TimestampScale", UnsignedIntegerElement::new, 2);
		addElement("44 89", "Duration", FloatElement::new, 2);
		addElement("44 61", "DateUTC", DateElement::new, 2);
		addElement("7B A9", "Title", Utf8Element::new, 2);
		addElement("4D 80", "MuxingApp", Utf8Element::new, 2);
		addElement("57 41", "WritingApp", Utf8Element::new, 2);

		addElement("16 54 AE 6B", "Tracks", MasterElement::new, 1);
		addElement("AE", "TrackEntry", MasterElement::new, 2);
		addElement("D7", "TrackNumber", UnsignedIntegerElement::new, 3);
		addElement("73 C5", "TrackUID", UnsignedIntegerElement::new, 3);
		addElement("83", "TrackType", UnsignedIntegerElement::new, 3);
		addElement("B9", "FlagEnabled", UnsignedIntegerElement::new, 3);
		addElement("88", "FlagDefault", UnsignedIntegerElement::new, 3);
		addElement("55 AA", "FlagForced", UnsignedIntegerElement::new, 3);
		addElement("9C", "FlagLacing", UnsignedIntegerElement::new, 3);
		addElement("6D E7", "MinCache", UnsignedIntegerElement::new, 3);
		addElement("6D F8", "MaxCache", UnsignedIntegerElement::new, 3);
		addElement("23 E3 83", "DefaultDuration", UnsignedIntegerElement::new, 3);
		addElement("23 4E 7A", "DefaultDecodedFieldDuration", UnsignedIntegerElement::new, 3);
		addElement("53 6E", "Name", Utf8Element::new, 3);
		addElement("86", "CodecId", StringElement::new, 3);
		addElement("63 A2", "CodecPrivate", BinaryElement::new, 3);
		addElement("E0", "Video", MasterElement::new, 3);
		addElement("B0", "PixelWidth", UnsignedIntegerElement::new, 4);
		addElement("BA", "PixelHeight", UnsignedIntegerElement::new, 4);

		addElement("1F 43 B6 75", "Cluster", MasterElement::new, 1);
		addElement("E7", "Timestamp", UnsignedIntegerElement::new, 2);
		addElement("AB", "PrevSize", UnsignedIntegerElement::new, 2);
		addElement("A3", "SimpleBlock", BinaryElement::new, 2);
		addElement("A0", "BlockGroup", MasterElement::new, 2);
		addElement("A1", "Block", BinaryElement::new, 3);

		addElement("1C 53 BB 6B", "Cues", MasterElement::new, 1);
		addElement("BB", "CuePoint", MasterElement::new, 2);
		addElement("B3", "CueTime", UnsignedIntegerElement::new, 3);
		addElement("B7", "CueTrackPositions", MasterElement::new, 3);
		addElement("F7", "CueTrack", UnsignedIntegerElement::new, 4);
		addElement("F1", "CueClusterPosition", UnsignedIntegerElement::new, 4);

		addElement("12 54 C3 67", "Tags", MasterElement::new, 1);
		addElement("73 73", "Tag", MasterElement::new, 2);
		addElement("63 C0", "Targets", MasterElement::new, 3);
		addElement("68 CA", "TargetTypeValue", UnsignedIntegerElement::new, 4);
		addElement("63 CA", "TargetType", StringElement::new, 4);
		addElement("63 C5", "TagTrackUID", UnsignedIntegerElement::new, 4);
		addElement("67 C8", "SimpleTag", MasterElement::new, 3);
		addElement("45 A3", "TagName", Utf8Element::new, 4);
		addElement("44 7A", "TagLanguage", StringElement::new, 4);
		addElement("44 7B", "TagLanguageIETF", StringElement::new, 4);
		addElement("44 84", "TagDefault", UnsignedIntegerElement::new, 4);
		addElement("44 87", "TagString", Utf8Element::new, 4);
	}

	/**
	 * Converts the spaced hex ID to its numeric key, e.g. "42 86" becomes "4286" and then 0x4286 =
	 * 17030; a second call with the same ID would replace the earlier entry.
	 */
	private static void addElement(String id, String name, Element.Constructor constructor, int level) {
		// Long.parseLong rejects spaces, so they are stripped first; a non-hex ID would throw here
		// during class initialisation.
		id = id.replace(" ", "");
		long val = Long.parseLong(id, 16);
		elements.put(val, new Element.Ref(name, constructor, level));
	}

	/**
	 * Returns null for any ID not registered above, so callers must handle unknown elements.
	 */
	public static Element.Ref lookupElement(long id) {
		return elements.get(id);
	}
}
