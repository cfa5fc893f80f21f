package com.galravan.flightcenter.maps;

import com.galravan.uav.data.yuneec.FlightMode;

/**
 * Contains all state information about the position of the aircraft.
 *
 */
public class Position extends LatLong {
  /**
   * Only lat, lng, altitude, roll, pitch and yaw change in interpolate; speed, mode and split are
   * set only by their setters.
   */
  private double roll;
  private double pitch;
  private double yaw;
  private double altitude;
  private double speed;
  private FlightMode mode;
  /**
   * Route drawing starts a new line whenever this value changes from one sample to the next.
   */
  private int split = 0;

  public Position(double lat, double lng) {
    super(lat, lng);
  }

  public double getAltitude() {
    return altitude;
  }

  public FlightMode getMode() {
    return mode;
  }

  public double getPitch() {
    return pitch;
  }

  public double getRoll() {
    return roll;
  }

  public double getSpeed() {
    return speed;
  }

  public int getSplit() {
    return split;
  }

  public double getYaw() {
    return yaw;
  }

  /**
   * Moves the position state towards the passed target state by a fraction of the difference.
   * 
   * @param newLat
   *          target
   * @param newLng
   *          target
   * @param newAltitude
   *          target
   * @param newRoll
   *          target
   * @param newPitch
   *          target
   * @param newYaw
   *          target
   * @param delta
   *          the fraction
   */
  public void interpolate(double newLat, double newLng, double newAltitude, double newRoll, double newPitch,
      double newYaw, double delta) {

    // A delta of 0 leaves a value unchanged and 1 jumps to the target. For example, lat 10 with
    // target 20 and delta 0.25 becomes 12.5. Yaw is blended as a plain number, with no wrapping at
    // the full circle.
    lat += (newLat - lat) * delta;
    lng += (newLng - lng) * delta;
    altitude += (newAltitude - altitude) * delta;
    roll += (newRoll - roll) * delta;
    pitch += (newPitch - pitch) * delta;
    yaw += (newYaw - yaw) * delta;
  }

  public void setAltitude(double altitude) {
    this.altitude = altitude;
  }

  public void setMode(FlightMode mode) {
    this.mode = mode;
  }

  public void setPitch(double pitch) {
    this.pitch = pitch;
  }

  public void setRoll(double roll) {
    this.roll = roll;
  }

  public void setSpeed(double speed) {
    this.speed = speed;
  }

  public void setSplit(int split) {
    this.split = split;
  }

  public void setYaw(double yaw) {
    this.yaw = yaw;
  }
}
