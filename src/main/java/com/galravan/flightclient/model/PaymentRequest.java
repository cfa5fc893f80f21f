/*
 * Mutable payment request carrying email, country, currency, amount and a nonce string; it is
 * built either empty and filled by setters, or all at once through the five-argument constructor.
 */
package com.galravan.flightclient.model;

public class PaymentRequest {
  private String email;
  private String country;
  private PaymentCurrency currency;
  /**
   * Primitive float, so an unset amount reads as 0 rather than null, unlike the boxed prices in
   * PurchasePrice.
   */
  private float amount;
  private String nonce;

  /**
   * Leaves every field at its default: null references and an amount of 0.
   */
  public PaymentRequest() {
  }

  public float getAmount() {
    return amount;
  }

  public String getCountry() {
    return country;
  }

  public PaymentCurrency getCurrency() {
    return currency;
  }

  public String getEmail() {
    return email;
  }

  public String getNonce() {
    return nonce;
  }

  public void setAmount(float amount) {
    this.amount = amount;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public void setCurrency(PaymentCurrency currency) {
    this.currency = currency;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setNonce(String nonce) {
    this.nonce = nonce;
  }

  public PaymentRequest(String email, String country, PaymentCurrency currency, float amount, String nonce) {
    this.email = email;
    this.country = country;
    this.currency = currency;
    this.amount = amount;
    this.nonce = nonce;
  }
}
