/*
 * Packed colour values that FlightMode pairs as each mode's two display colours.
 */
package com.galravan.uav.data.yuneec;

public class UiConstants {
	public static final int WHITE = 0xFFE0E0E0;
	public static final int RED = 0xFFE03030;
	public static final int BLUE = 0xFF5050E0;
	public static final int YELLOW = 0xFFE0E030;
	public static final int GREEN = 0xFF20F020;
	public static final int PURPLE = 0xFFE030E0;
	public static final int CYAN = 0xFF60E0E0;
	public static final int GREY = 0xFF606060;
	public static final int BLACK = 0xFF000000;
}
