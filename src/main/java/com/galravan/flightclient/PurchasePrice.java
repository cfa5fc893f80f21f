/*
 * Serializable holder for one price in three currencies plus a client token string; the prices are
 * boxed Floats, so any currency may be absent as null.
 */
package com.galravan.flightclient;

import java.io.Serializable;

public class PurchasePrice implements Serializable {
  /**
   * A fixed version id keeps serialized instances compatible while the field set stays the same.
   */
  private static final long serialVersionUID = 1L;
  private String clientToken;
  private Float dollars;
  private Float euros;
  private Float pounds;

  public String getClientToken() {
    return clientToken;
  }

  public Float getDollars() {
    return dollars;
  }

  public Float getEuros() {
    return euros;
  }

  public Float getPounds() {
    return pounds;
  }

  public void setClientToken(String clientToken) {
    this.clientToken = clientToken;
  }

  public void setDollars(Float dollars) {
    this.dollars = dollars;
  }

  public void setEuros(Float euros) {
    this.euros = euros;
  }

  public void setPounds(Float pounds) {
    this.pounds = pounds;
  }
}
