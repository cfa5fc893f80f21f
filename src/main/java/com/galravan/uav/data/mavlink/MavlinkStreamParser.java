package com.galravan.uav.data.mavlink;

import com.galravan.uav.data.StreamException;
import com.galravan.uav.data.StreamSubject;
import com.galravan.uav.data.stream.ValueListener;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class MavlinkStreamParser
{
	private static final byte MAVLINK_1_MAGIC = (byte)0xFE;
	private static final byte MAVLINK_2_MAGIC = (byte)0xFD;

	public static final String MAVLINK_FILE_SUFFIX = ".tlog";

	/**
	 * Incompatibility flag bit 0 indicates that the packet is signed
	 */
	public static final byte INCOMPAT_FLAG_SIGNED = 0x01;

	/**
	 * Log file names are parsed as UTC times, so "2020-1-5 13-04-09" gives that time in UTC.
	 */
	public static final DateFormat logDateFormat = new SimpleDateFormat("yyyy-M-d HH-mm-ss");
	static
	{
		logDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private MavlinkDefinitionParser definitions;
	/**
	 * Ids already reported as undefined, so each is logged only once.
	 */
	private Set<Integer> unknownMessageIds;

	private int stopCount;
	private String stopMessageName;

	/**
	 * Returns null for names without the log suffix; a bad date throws ParseException.
	 */
	public static Date getDateForFilename(String filename) throws ParseException
	{
		if(!filename.endsWith(MAVLINK_FILE_SUFFIX))
			return null;

		int ind = filename.lastIndexOf('.');
		filename = filename.substring(0, ind);
		Date dt;
		try
		{
			dt = logDateFormat.parse(filename);
		}
		catch(ParseException e)
		{
			throw sneakyThrow(e);
		}
		return dt;
	}

	private ValueListener listener;

	public MavlinkStreamParser(MavlinkDefinitionParser definitions)
	{
		this.definitions = definitions;
		unknownMessageIds = new HashSet<>();
	}

	/**
	 * Reads fieldSize bytes little-endian without sign extension, so bytes 0x34 0x12 give 0x1234.
	 */
	private long getFieldAsLong(byte [] data, int offset, int fieldSize)
	{
		long result = 0;
		for(int i = 0; i < fieldSize; i++)
		{
			long bval = data[offset + i] & 0xFF;
			result |= bval << (8 * i);
		}

		return result;
	}

	/**
	 * Reads eight bytes big-endian, the order used for the timestamp before each log packet.
	 */
	private long getLong(byte[] data, int offset)
	{
		long result = 0;
		for(int i = 0; i < 8; i++)
		{
			result <<= 8;
			result |= (data[i + offset] & 0xFF);
		}

		return result;
	}

	private Set<EnumValue> readBitmaskEnum(byte[] buffer, int offset, MavlinkField field)
	{
		long valInt = getFieldAsLong(buffer, offset, field.getType().getLength());

		Set<EnumValue> result = new HashSet<EnumValue>();
		MavlinkEnum et = field.getMlEnum();

		for(EnumValue val : et.getValues())
		{
			// Each value whose bits overlap the raw field is included; a value of zero never
			// matches.
			if((val.getValue() & valInt) != 0)
				result.add(val);
		}

		return result;
	}

	private EnumValue readEnum(byte[] buffer, int offset, MavlinkField field)
	{
		long valLong = getFieldAsLong(buffer, offset, field.getType().getLength());

		MavlinkEnum et = field.getMlEnum();

		for(EnumValue val : et.getValues())
		{
			if(valLong == val.getValue())
				return val;
		}

		System.out.println("WARNING: No enum value matches " + valLong + " in " + et);

		// Returns null when the raw value is not in the enum, and decode then skips the value.
		return null;
	}

	/**
	 * Reads until length bytes are in or the stream ends, as one read may hand over fewer bytes;
	 * returns the count read, or -1 when the stream had already ended.
	 */
	private static int readFully(DataInputStream din, byte[] buffer, int length) throws IOException
	{
		int total = 0;
		while(total < length)
		{
			int count = din.read(buffer, total, length - total);
			if(count < 0)
				return total == 0 ? -1 : total;
			total += count;
		}
		return total;
	}

	/**
	 * Read single packet
	 * @param din    The stream to read from
	 * @return true  If the packet was read successfully
	 */
	private boolean readPacket(DataInputStream din) throws Exception
	{
		try
		{
			// Fourteen bytes cover the eight-byte timestamp plus the first six packet bytes,
			// enough for a version 1 header.
			byte[] header = new byte[14];
			int read = readFully(din, header, header.length);
			if(read < 0)
				return false;

			long timestamp = getLong(header, 0);

			int magicPos = 8;
			boolean mavlink2 = header[magicPos] == MAVLINK_2_MAGIC;
			if(!(mavlink2 || header[magicPos] == MAVLINK_1_MAGIC) || read != 14)
				throw new StreamException(StreamSubject.PACKET, "Mavlink magic byte is invalid, or header incomplete - got " + Integer.toHexString(header[magicPos]) + " " + read + "/18");

			int len = header[magicPos + 1] & 0xFF;

			int msgId;
			int incompFlags;

			if(!mavlink2)
			{
				msgId = header[magicPos + 5] & 0xFF;
				incompFlags = 0;
			}
			else
			{
				incompFlags = header[magicPos + 2];
				// Version 2 headers are four bytes longer, so the extra bytes reuse the start of
				// the header buffer.
				int more = readFully(din, header, 4);
				if(more != 4)
					throw new StreamException(StreamSubject.PACKET, "Mavlink packet incomplete");

				// Three byte little-endian message id follows the component id
				msgId = ((header[3] & 0xFF) << 16) | ((header[2] & 0xFF) << 8) | (header[1] & 0xFF);
			}

			byte[] payload = new byte[len];
			read = readFully(din, payload, len);
			if(read != len)
				throw new StreamException(StreamSubject.PACKET, "Could not read complete packet - wanted " + len + " got " + read);

			if(listener != null)
			{
				listener.reset();
				// The timestamp is divided by 1000 before reaching the listener.
				listener.setTime(timestamp / 1000);
			}

			String message = decode(msgId, payload, timestamp);

			if(listener != null)
				listener.publish();

			// Checksum is skipped, not verified
			din.readShort();
			// Signed version 2 packets end with a 13-byte signature that must be consumed to stay
			// aligned.
			if(mavlink2 && (incompFlags & INCOMPAT_FLAG_SIGNED) != 0)
			{
				byte[] signature = new byte[13];
				int sigLen = readFully(din, signature, signature.length);
				if(sigLen != 13)
					throw new StreamException(StreamSubject.PACKET, "Expected signature not found");
			}

			if(stopCount > 0)
			{
				// A null stop name counts every packet; otherwise only packets of that name count.
				if(stopMessageName == null || message.equals(stopMessageName))
					stopCount--;

				if(stopCount == 0)
				{
					return false;
				}
			}

		}
		catch(EOFException e)
		{
			return false;
		}


		return true;
	}

	/**
	 * Reads up to length bytes, stopping at the first zero byte, one byte per char.
	 */
	private String readString(byte[] data, int dataOffset, int length)
	{
		StringBuilder sb = new StringBuilder();

		while (length-- > 0)
		{
			byte b = data[dataOffset];
			dataOffset++;
			if (b == 0)
				break;
			sb.append((char)b);
		}

		return sb.toString();
	}

	/**
	 * Decode a packet of the given type using the data contained in the
	 * buffer in Mavlink definition format and return the string type name of the
	 * decoded packet. Note the buffer may be larger than the data: for example
	 * where the packet has been truncated. If this option is not required
	 * it may be called with the entire buffer exactly filled with packet data.
	 *
	 * @param mavId        The Mavlink type ID
	 * @param buffer       The data buffer to read from, which is not modified
	 * @param timestamp    The time for this packet. Not used within this method
	 * @return			   The string type name for the decoded message for convenience
	 */
	public String decode(int mavId, byte[] buffer, long timestamp)
	{
		MavlinkMessage message = definitions.getMessages().get(mavId);
		if(message == null)
		{
			if(!unknownMessageIds.contains(mavId))
			{
				System.out.println("No definition for message Id " + mavId);
				unknownMessageIds.add(mavId);
			}
			return Integer.toString(mavId);
		}

		int offset = 0;
		for(MavlinkField field : message.getFields())
		{
			DataType type = field.getType();

			int itemSize = type.getLength();
			int size = field.isArray() ? (field.getArraySize() * itemSize) : itemSize;

			// A truncated payload ends decoding at the first field that does not fit, keeping the
			// values already read.
			if(size + offset >  buffer.length)
			{
				return message.getName();
			}

			Object object;
			if(type == DataType.CHAR && field.isArray())
			{
				object = readString(buffer, offset, field.getArraySize());
			}
			else if(!field.isArray())
			{
				object = readField(buffer, message, offset, field);
			}
			else
			{
				Object[] array = new Object[field.getArraySize()];

				for(int i = 0; i < array.length; i++)
					array[i] = readField(buffer, message, offset + (itemSize * i), field);

				object = array;
			}

			String valName = message.getName() + "." + field.getName();

			if(listener != null && listener.isInteresting(valName) && object != null)
				listener.newValue(valName, object);

			offset += size;
		}

		return message.getName();
	}

	protected Object readField(byte[] data, MavlinkMessage message, int dataPos, MavlinkField field)
	{
		if(field.isEnum())
		{
			if(field.isBitmask())
			{
				Set<EnumValue> valSet = readBitmaskEnum(data, dataPos, field);

				EnumValue[] valArray = new EnumValue[valSet.size()];
				int i = 0;
				for(EnumValue val : valSet)
					valArray[i++] = val;

				return valArray;
			}
			else
			{
				return readEnum(data, dataPos, field);
			}
		}
		else
		{
			int fieldSize = field.getType().getLength();
			long valLong = getFieldAsLong(data, dataPos, fieldSize);

			switch(field.getType())
			{
				case DOUBLE:
					return Double.longBitsToDouble(valLong);

				case FLOAT:
					// Sign extend up to 64 bits.
					int shift = (8 - fieldSize) * 8;

					// Make it a 32 bit integer
					int float32 = (int)((valLong << shift) >> shift);

					// Get a Java float from the bits
					return Float.intBitsToFloat(float32);

				case CHAR:
					return new Character((char)valLong);

				default:
					if(!field.getType().isUnsigned())
					{
						// Signed fields are sign extended, so int16_t bytes 0xFF 0xFF give -1.
						if(fieldSize < 8)
						{
							shift = (8 - fieldSize) * 8;
							valLong = (valLong << shift) >> shift;
						}
					}

					return new Long(valLong);
			}
		}
	}

	/**
	 * Reads packets until end of stream or a stop condition, then closes the stream.
	 */
	public void readStream(InputStream str)
	{
		try(DataInputStream din = new DataInputStream(str))
		{
			while(readPacket(din));
		}
		catch(Exception e)
		{
			throw sneakyThrow(e);
		}
	}

	public void setValueListener(ValueListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Parsing stops after count matching packets; zero or less means no limit.
	 */
	public void stopParsing(String messageName, int count)
	{
		stopMessageName = messageName;
		stopCount = count;
	}

	/**
	 * Rethrows the given exception unchanged without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T)t;
	}
}
