/*
 * Bit-flag permissions: each constant owns one distinct bit, and of() ORs any chosen set into a
 * single int mask.
 */
package com.galravan.flightclient.model;

public enum FilePermission {
  USER_READ(0x1),       // 0001
  USER_WRITE(0x2),      // 0010
  GROUP_READ(0x4),      // 0100
  GROUP_WRITE(0x8),     // 1000
  WORLD_READ(0x10),
  WORLD_WRITE(0x20),
  DELETED(0x40);


  /**
   * Duplicates change nothing, since OR is idempotent, and no arguments gives 0; e.g. USER_READ
   * with WORLD_READ gives 0x1 | 0x10 = 0x11.
   */
  public static int of(FilePermission...permissions) {
    int result = 0;
    for (FilePermission permission : permissions) {
      result |= permission.get();
    }
    return result;
  }
  public static final FilePermission[] DEFAULT = {USER_READ, USER_WRITE, WORLD_READ};
  /**
   * Declared after DEFAULT, so the array exists when this runs; it comes to 0x1 | 0x2 | 0x10 =
   * 0x13.
   */
  public static final int DEFAULT_VALUE = FilePermission.of(DEFAULT);
  private final int mask;

  FilePermission(int mask) {
    this.mask = mask;
  }

  public int get() {
    return this.mask;
  }
}
