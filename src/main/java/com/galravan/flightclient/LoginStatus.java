/*
 * Closed set of login result codes, from success to device, user and version limits.
 */
package com.galravan.flightclient;

public enum LoginStatus {
  OK,
  USER_EXISTS,
  MAXIMUM_DEVICES_REACHED,
  MAXIMUM_USERS_REACHED,
  UNKNOWN_USER,
  INVALID_PASSWORD,
  UNREGISTERED_DEVICE,
  NOT_CURRENT_USER,
  OLD_VERSION,
  FEATURE_EXISTS;
}
