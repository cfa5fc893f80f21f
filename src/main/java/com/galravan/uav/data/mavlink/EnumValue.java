/*
 * Holds one enum entry's name, number and description, filled through the setters. The description
 * is stored but has no getter.
 */
package com.galravan.uav.data.mavlink;

/**
 * One named value of a definition enum.
 */
public class EnumValue
{
	private String name;
	private int value;
	private String description;

	public String getName()
	{
		return name;
	}

	public int getValue()
	{
		return value;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setValue(int value)
	{
		this.value = value;
	}
}
