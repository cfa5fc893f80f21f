/*
 * Lists the primitive types a message definition may name, each with its spelling in the XML type
 * attribute and its width in bytes.
 */
package com.galravan.uav.data.mavlink;

public enum DataType
{
	UINT_8("uint8_t", 1),
	INT_8("int8_t", 1),
	UINT_16("uint16_t", 2),
	INT_16("int16_t", 2),
	UINT_32("uint32_t", 4),
	INT_32("int32_t", 4),
	FLOAT("float", 4),
	UINT_64("uint64_t", 8),
	INT_64("int64_t", 8),
	DOUBLE("double", 8),
	CHAR("char", 1);

	private final int length;
	private final String text;

	DataType(String text, int length)
	{
		this.text = text;
		this.length = length;
	}

	public int getLength()
	{
		return length;
	}

	public String getText()
	{
		return text;
	}

	public boolean isUnsigned()
	{
		// Only the uint types report unsigned; char, float, double and the int types all return
		// false.
		return text.startsWith("u");
	}
}
