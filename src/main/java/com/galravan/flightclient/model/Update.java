/*
 * Bundle of update data: available equipment, events, features with their expiry dates, packs and
 * the user's equipment, plus a map from one Long id to another. Each field is a plain reference,
 * stored and returned just as given, with no copying or checks.
 */
package com.galravan.flightclient.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.galravan.uav.data.EquipmentDto;
import com.galravan.uav.data.PackDto;
import com.galravan.uav.data.UserEquipmentDto;

import java.util.List;
import java.util.Map;

/**
 * Jackson leaves null fields out of the serialized JSON, so a field that was never set is absent
 * instead of being written as null.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Update {
  private List<EquipmentDto> availableEquipment;
  /**
   * Both keys and values are Long ids; this stays null until set, and is then omitted from the
   * JSON.
   */
  private Map<Long, Long> equipmentIdMap;
  private List<EventDto> events;
  private List<FeatureWithExpiry> features;
  private List<PackDto> packs;
  private List<UserEquipmentDto> userEquipment;

  public List<EquipmentDto> getAvailableEquipment() {
    return availableEquipment;
  }

  public Map<Long, Long> getEquipmentIdMap() {
    return equipmentIdMap;
  }

  public List<EventDto> getEvents() {
    return events;
  }

  public List<FeatureWithExpiry> getFeatures() {
    return features;
  }

  public List<PackDto> getPacks() {
    return packs;
  }

  public List<UserEquipmentDto> getUserEquipment() {
    return userEquipment;
  }

  public void setAvailableEquipment(List<EquipmentDto> availableEquipment) {
    this.availableEquipment = availableEquipment;
  }

  public void setEquipmentIdMap(Map<Long, Long> equipmentIdMap) {
    this.equipmentIdMap = equipmentIdMap;
  }

  public void setEvents(List<EventDto> events) {
    this.events = events;
  }

  public void setFeatures(List<FeatureWithExpiry> features) {
    this.features = features;
  }

  public void setPacks(List<PackDto> packs) {
    this.packs = packs;
  }

  public void setUserEquipment(List<UserEquipmentDto> userEquipment) {
    this.userEquipment = userEquipment;
  }
}
