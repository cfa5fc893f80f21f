package com.galravan.uav.data.yuneec;

import java.util.Locale;
import java.util.Set;

/**
 * The various error flags that can be set.
 */
public enum ErrorFlag {

  /**
   * Airport flag.
   */
  AIRPORT(0x80),

  /**
   * Flyaway checker flag.
   */
  FLYAWAY_CHECKER(0x40),

  /**
   * Compass calibration flag.
   */
  COMPASS_CALIBRATION(0x20),

  /**
   * Set if an overly high temperature is detected.
   */
  HIGH_TEMPERATURE(0x10),

  /**
   * Set if there is a motor ESC failure of some sort.
   */
  MOTOR_ESC_FAILURE(0x08),

  /**
   * Motor failsafe mode flag.
   */
  MOTOR_FAILSAFE_MODE(0x04),

  /**
   * Second voltage warning.
   */
  VOLTAGE_WARNING2(0x02),

  /**
   * First voltage warning.
   */
  VOLTAGE_WARNING1(0x01);

  /**
   * Prefix used for resources.
   */
  private static final String RESOURCE_PREFIX = "error_flag_";

  /**
   * Bit mask in the byte, e.g. 0x80..0x01
   */
  private final int bitMask;

  /**
   * Constructor.
   *
   * @param bitMask the mask to AND with the bits in the byte.
   */
  private ErrorFlag(int bitMask) {
    this.bitMask = bitMask;
  }

  /**
   * Get the error flags from a byte.
   *
   * @param errorBits      the bits in byte format.
   * @param activeFlagDest the destination set to use, which is cleared
   */
  public static void getErrors(int errorBits, Set<ErrorFlag> activeFlagDest) {

    // The destination is cleared first, so the caller can reuse one set for each record without
    // old flags staying in it.
    activeFlagDest.clear();
    //
    // Check each flag.
    //
    for (final ErrorFlag flag : values()) {
      // Each flag owns one bit of the low byte. Bits above 0x80 are ignored, so 0x181 gives
      // AIRPORT and VOLTAGE_WARNING1.
      if ((flag.bitMask & errorBits) != 0) {
        activeFlagDest.add(flag);
      }
    }
  }

  /**
   * Get the name of the resource for this flag.
   *
   * @return the name valid for a resource, that is without capitals.
   */
  public String getResourceName() {
    // For example, HIGH_TEMPERATURE gives "error_flag_high_temperature". toLowerCase uses the root
    // locale, so the names read the same under any device locale.
    return RESOURCE_PREFIX + name().toLowerCase(Locale.ROOT);
  }
}
