/*
 * Describes a named record layout as a fixed array of columns and decodes one record from a
 * stream. Each column holds either an Atom for a primitive field or the name of another Format,
 * which is looked up in the formats map on first read and cached. readData walks the columns in
 * order, naming each value parent.field or parent.field[i], and hands the values the ValueListener
 * asks for to it while skipping the rest. It returns the byte count left after subtracting what
 * the atoms used.
 */
package com.galravan.uav.data.px4;

import com.galravan.uav.data.stream.ValueListener;

import java.io.DataInputStream;
import java.util.Map;

public class Format
{
	private String name;
	private Column[] columns;
	
	
	
	private class Column
	{
		private String		name;
		
		private Atom		atom;
		
		/**
		 * -1 means a single nested record; columns made by the Atom constructor leave it at 0.
		 */
		private int			arraySize;
		private Format		format;
		private String		formatType;

		public Column(String name, String formatType, int arraySize)
		{
			this.name = name;
			this.formatType = formatType;
			this.arraySize = arraySize;
		}

		public int read(String parentName, DataInputStream in, int remaining, Map<String, Format> formats, ValueListener valueListener)
		{
			if (atom != null)
			{
				if ("timestamp".equals(name))
				{
					// The timestamp is not passed on as a named value; it becomes the current time
					// for the values that follow.
					valueListener.setTime(atom.readTimestamp(in));
				}
				else
				{
					String fullName = parentName + "." + name;
					
					// Values the listener does not ask for are skipped by size, so the stream
					// stays aligned for the next column.
					if (valueListener != null && valueListener.isInteresting(fullName))
					{
						valueListener.newValue(fullName, atom.getAsObject(in));
					}
					else
					{
						atom.skipAtom(in);
					}
				}

				// A float[3] column subtracts 4 × 3 = 12.
				remaining -= atom.getType().getSize() * atom.getCount();

				return remaining;
			}
			else
			{
				// The nested format is resolved once and kept for later records.
				if (format == null)
				{
					format = formats.get(formatType);
					
					if (format == null)
						throw new IllegalStateException("No definition found for format name " + formatType);
				}
				
				if (arraySize < 0)
					return format.readData(parentName + "." + name, in, remaining, formats, valueListener);

				// Each element of an array is read in turn, named by its index.
				for (int i = 0; i < arraySize; i++)
					remaining = format.readData(parentName + "." + name + "[" + i + "]", in, remaining, formats, valueListener);

				return remaining;
			}
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder(name).append(" ");

			if (atom != null)
			{
				sb.append(atom.getDefn());
			}
			else
			{
				// Only a positive array size is printed, so a single nested field shows just its
				// format name.
				if (arraySize > 0)
					sb.append("[").append(arraySize).append("] ");

				sb.append(formatType);
			}

			return sb.toString();

		}

		
		public Column(String name, Atom atom)
		{
			super();
			this.name = name;
			this.atom = atom;
		}

	}

	public Format(String name, int numFields)
	{
		super();
		this.name = name;
		
		// Columns are filled by index through the add methods; readData stops at the first empty
		// slot.
		this.columns = new Column[numFields];
	}

	public void addAtom(int idx, Atom atom, String name)
	{
		columns[idx] = new Column(name, atom);
	}
	
	public void addField(int idx, String fmt, String name)
	{
		columns[idx] = new Column(name, fmt, -1);
	}
	
	public void addField(int idx, String fmt, String name, int size)
	{
		columns[idx] = new Column(name, fmt, size);
	}
	
	public String getName()
	{
		return name;
	}
	
	public int readData(String name, DataInputStream in, int remaining, Map<String, Format> formats,
			ValueListener valueListener)
	{
		for (int i = 0; i < columns.length; i++)
		{
			Column column = columns[i];
			
			// An unset slot ends the record, and any later columns are ignored.
			if (column == null)
				break;

			// Trailing padding is not read
			if (i == columns.length - 1 && column.name.startsWith("_padding"))
				continue;
			
			// remaining covers only the columns read, so a skipped trailing _padding column's
			// bytes are not subtracted.
			remaining = column.read(name, in, remaining, formats, valueListener);
		}
		
		return remaining;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("Format: ").append(name).append(" {\n");
		
		for (int i = 0; i < columns.length; i++)
		{
			if (i > 0)
				sb.append(", ");
			
			sb.append(columns[i]);
		}
		
		return sb.append("} \n").toString();
	}	
}
