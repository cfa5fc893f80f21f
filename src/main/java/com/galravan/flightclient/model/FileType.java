/*
 * Plain enum of file categories, including a FAILED marker value.
 */
package com.galravan.flightclient.model;

public enum FileType {
  GENERAL,
  IMAGE,
  VIDEO,
  TELEMETRY,
  CABLE_CAM,
  MISSION,
  SUMMARY,
  THERMAL,
  GUEST_TELEMETRY,
  FAILED
}
