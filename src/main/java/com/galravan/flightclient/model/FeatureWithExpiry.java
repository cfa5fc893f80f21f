/*
 * Pairs a FeatureType with a Date; both start null, and the getter returns the stored Date object
 * itself.
 */
package com.galravan.flightclient.model;

import java.util.Date;

public class FeatureWithExpiry {
  private Date expires;
  private FeatureType featureType;

  public Date getExpires() {
    return expires;
  }

  public FeatureType getFeatureType() {
    return featureType;
  }

  public void setExpires(Date expires) {
    this.expires = expires;
  }

  public void setFeatureType(FeatureType featureType) {
    this.featureType = featureType;
  }
}
