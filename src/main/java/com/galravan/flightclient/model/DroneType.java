package com.galravan.flightclient.model;

/**
 * Represents the drones known by the application
 */
public enum DroneType {
  /**
   * Drone models the application knows; NONE stands for no drone selected.
   */
  H480,
  HPLUS,
  H520,
  NONE
}
