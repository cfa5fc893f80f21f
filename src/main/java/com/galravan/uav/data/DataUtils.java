package com.galravan.uav.data;

/**
 * Utilities for byte manipulation.
 */
public class DataUtils {
	private DataUtils() {
	}

	public static String toByte(long i) {
		return toHex(i, 1);
	}

	/**
	 * Format the lowest len bytes of a value as a hex string prefixed with 0x,
	 * two digits per byte.
	 */
	public static String toHex(long i, int len) {
		// Works from the lowest byte up, inserting each byte at the front. For example,
		// toHex(0x1A2, 2) gives "0x01a2".
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < len; j++) {
			sb.insert(0, Long.toHexString(i & 0xff));
			// Pads a single hex digit; since every completed byte adds two digits, an odd length
			// means only the newest byte is short.
			if (sb.length() % 2 == 1) {
				sb.insert(0, "0");
			}
			i = i >> 8;
		}
		sb.insert(0, "0x");
		return sb.toString();
	}

}
