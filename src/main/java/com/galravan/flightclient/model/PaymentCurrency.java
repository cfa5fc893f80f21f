/*
 * Currency choices, matching the three price fields of PurchasePrice.
 */
package com.galravan.flightclient.model;

public enum PaymentCurrency {
  DOLLARS,
  EUROS,
  POUNDS;
}
