/*
 * Generic response envelope: a status string, an optional list of validation errors and a typed
 * value, each set and read through plain accessors.
 */
package com.galravan.flightclient;

import java.util.List;

public class ApiResponse<T> {
  public static final String STATUS_OK = "OK";
  public static final String STATUS_ERROR = "ERROR";
  public static final String STATUS_INVALID = "INVALID";
  /**
   * Builds a response with only the status set; errors and value stay null, and the wildcard type
   * lets it stand in for any result type.
   */
  public static ApiResponse<?> forStatus(String status) {
    ApiResponse<?> response = new ApiResponse<Object>();
    response.setStatus(status);
    return response;
  }

  private List<ValidationError> errors;
  private String status;
  private T value;

  public List<ValidationError> getErrors() {
    return errors;
  }

  public String getStatus() {
    return status;
  }

  public T getValue() {
    return value;
  }

  public void setErrors(List<ValidationError> errors) {
    this.errors = errors;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public void setValue(T value) {
    this.value = value;
  }
}
