/*
 * Collects an enum definition's name, description and values. addValue appends, so getValues gives
 * the values in the order they were added, as the live list itself.
 */
package com.galravan.uav.data.mavlink;

import java.util.ArrayList;
import java.util.List;

/**
 * An enum definition with its values in file order.
 */
public class MavlinkEnum
{
	private String name;
	private String description;
	private List<EnumValue> values = new ArrayList<>();

	public void addValue(EnumValue value)
	{
		values.add(value);
	}

	public String getName()
	{
		return name;
	}

	public List<EnumValue> getValues()
	{
		return values;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		// An unset name or description shows as null.
		return "Enum: " + name + " - " + description;
	}
}
