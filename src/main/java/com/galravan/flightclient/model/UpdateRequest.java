/*
 * Request holding an email, a device id, the caller's equipment list and an app version number,
 * filled either by setters or by the four-argument constructor.
 */
package com.galravan.flightclient.model;

import com.galravan.uav.data.UserEquipmentDto;

import java.util.List;

public class UpdateRequest {
  private String email;
  private String deviceId;

  private List<UserEquipmentDto> equipment;
  /**
   * Primitive int, so an unset version reads as 0.
   */
  private int appVersion;

  public UpdateRequest() {
  }

  public int getAppVersion() {
    return appVersion;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getEmail() {
    return email;
  }

  public List<UserEquipmentDto> getEquipment() {
    return equipment;
  }

  public void setAppVersion(int appVersion) {
    this.appVersion = appVersion;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setEquipment(List<UserEquipmentDto> equipment) {
    this.equipment = equipment;
  }

  /**
   * Stores the list reference as passed, so later changes to that list show through getEquipment.
   */
  public UpdateRequest(String email, String deviceId, List<UserEquipmentDto> equipment, int appVersion) {
    this.email = email;
    this.deviceId = deviceId;
    this.equipment = equipment;
    this.appVersion = appVersion;
  }
}
