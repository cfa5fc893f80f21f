/*
 * Definition of one message: numeric id, name, description and an ordered field list. The stream
 * decoder reads fields in list order at consecutive payload offsets, so that order must be final
 * before decoding.
 */
package com.galravan.uav.data.mavlink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MavlinkMessage
{
	private int id;
	private String name;
	private String description;
	private List<MavlinkField> fields = new ArrayList<>();

	public void addField(MavlinkField field)
	{
		fields.add(field);
	}

	public String getDescription()
	{
		return description;
	}

	public List<MavlinkField> getFields()
	{
		// Returns the live list, so changes made by callers alter this message's field order.
		return fields;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Sort the fields in the order we need to interpret them.
	 * They are sorted by descending order of size in bytes.
	 */
	public void sortFields()
	{
		Collections.sort(fields, new Comparator<MavlinkField>()
		{
			@Override
			public int compare(MavlinkField a, MavlinkField b)
			{
				// Lengths are at most 8, so subtraction cannot overflow. The sort is stable, so
				// uint32, uint8, float, uint16 becomes uint32, float, uint16, uint8.
				return b.getType().getLength() - a.getType().getLength();
			}
		});
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("Message: ");
		sb.append(name).append(" - ").append(description);
		for(MavlinkField field : fields)
		{
			sb.append("\n  ");
			sb.append(field.toString());
		}

		return sb.toString();
	}
}
