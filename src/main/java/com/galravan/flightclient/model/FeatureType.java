package com.galravan.flightclient.model;

/**
 * Represents a feature that may or may not be enabled for a user. Some features require a purchase
 * to access.
 */
public enum FeatureType {
  /**
   * The boolean argument marks features that require a purchase.
   */
  TYPHOON_H_BASIC(false),
  TYPHOON_H_PAID(true),
  H520_BASIC(false),
  H520_PAID(true),
  HPLUS_BASIC(false),
  HPLUS_PAID(true),
  SYNC_UPGRADE(false),
  ADMIN(false),
  /** Represents a feature unknown to this version of the app. */
  UNKNOWN(false),
  MAPPING_TRIAL(false),
  MAPPING_PAID(true);

  /**
   * True when the feature must be bought before use.
   */
  private final boolean paid;

  FeatureType(boolean paid) {
    this.paid = paid;
  }

  public boolean isPaid() {
    return paid;
  }
}
