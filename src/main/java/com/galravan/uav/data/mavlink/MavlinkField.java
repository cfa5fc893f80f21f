/*
 * Mutable description of one message field, filled in by the definition parser. It holds the
 * primitive type, an array length (0 means a scalar), an optional enum, and display, units, format
 * and description text.
 */
package com.galravan.uav.data.mavlink;

public class MavlinkField
{
	private String name;
	private DataType type;
	/**
	 * Stays 0 unless an array spec was parsed, so isArray is false for scalars.
	 */
	private int arraySize;
	private String units;
	private String display;
	private MavlinkEnum mlEnum;
	private String description;
	private String printFormat;

	public int getArraySize()
	{
		return arraySize;
	}

	public String getDescription()
	{
		return description;
	}

	public String getDisplay()
	{
		return display;
	}

	public MavlinkEnum getMlEnum()
	{
		return mlEnum;
	}

	public String getName()
	{
		return name;
	}

	public String getPrintFormat()
	{
		return printFormat;
	}

	public DataType getType()
	{
		return type;
	}

	public String getUnits()
	{
		return units;
	}

	public boolean isArray()
	{
		return arraySize > 0;
	}

	public boolean isBitmask()
	{
		// True when the display attribute is "bitmask", or when "bitmap" occurs in the description
		// after its first character.
		return "bitmask".equals(display) || description.indexOf("bitmap") > 0;
	}

	public boolean isEnum()
	{
		return mlEnum != null;
	}

	public void setArraySize(int arraySize)
	{
		this.arraySize = arraySize;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setDisplay(String display)
	{
		this.display = display;
	}

	public void setMlEnum(MavlinkEnum mlEnum)
	{
		this.mlEnum = mlEnum;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPrintFormat(String printFormat)
	{
		this.printFormat = printFormat;
	}

	public void setType(DataType type)
	{
		this.type = type;
	}

	public void setUnits(String units)
	{
		this.units = units;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("Field: ");
		// Uses the enum constant name, for example "Field: name (UINT_8[4]) text".
		sb.append(name).append(" (").append(type.toString());
		if(isArray())
		{
			sb.append("[").append(arraySize).append("]");
		}
		sb.append(") ").append(description);
		return sb.toString();
	}
}
