/*
 * Holds one message event as the JSON from the service fills it. Only consumed has a setter, which
 * marks the message read.
 */
package com.galravan.flightclient.model;

import java.util.Date;

/**
 * A message sent to a user, marked consumed once read.
 */
public class EventDto {
  /**
   * False until setConsumed. The home screen sets it once the message has been shown.
   */
  private boolean consumed;
  private Date created;
  private String data;
  private EventType eventType;
  private Long id;

  public Date getCreated() {
    return created;
  }

  public String getData() {
    return data;
  }

  public EventType getEventType() {
    return eventType;
  }

  public Long getId() {
    return id;
  }

  public boolean isConsumed() {
    return consumed;
  }

  public void setConsumed(boolean consumed) {
    this.consumed = consumed;
  }
}
