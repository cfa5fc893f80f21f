/*
 * Two-value enum tagging an event; neither constant carries data.
 */
package com.galravan.flightclient.model;

public enum EventType {
  EXPIRE_MESSAGE,
  NOTIFICATION
}
