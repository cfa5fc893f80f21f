/*
 * Lists the primitive field types of the log format. Each has the type name that begins a
 * definition, whether Atom treats it as numeric, whether it is unsigned, and its size in bytes.
 * forType returns the first constant, in declaration order, whose name starts the given string, so
 * "uint32_t[4]" maps to UINT_32; it returns null when none does.
 */
package com.galravan.uav.data.px4;

enum DataType
{
	INT_8("int8_t", true, false, 1), UINT_8("uint8_t", true, true, 1), INT_16("int16_t", true, false, 2), UINT_16("uint16_t", true, true, 2), INT_32(
			"int32_t", true, false, 4), UINT_32("uint32_t", true, true, 4), INT_64("int64_t", true, false, 8), UINT_64(
					"uint64_t", true, true, 8), FLOAT("float", true, false, 4), DOUBLE("double", true, false,
							8), BOOLEAN("bool", false, false, 1), CHAR("char", false, false, 1);

	private final String	desc;
	private final boolean	numeric;
	private final int		size;
	private final boolean unsigned;

	private DataType(String desc, boolean numeric, boolean unsigned, int size)
	{
		this.desc = desc;
		this.numeric = numeric;
		this.unsigned = unsigned;
		this.size = size;
	}

	static DataType forType(String type)
	{
		if (type == null)
			throw new IllegalArgumentException("Null value for data type");

		for (DataType formatType : DataType.values())
		{
			if (type.startsWith(formatType.desc))
				return formatType;
		}

		return null;
	}

	public String getDesc()
	{
		return desc;
	}

	public int getSize()
	{
		return size;
	}

	public boolean isNumeric()
	{
		return numeric;
	}

	public boolean isUnsigned()
	{
		return unsigned;
	}
}
