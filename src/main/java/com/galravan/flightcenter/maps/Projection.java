package com.galravan.flightcenter.maps;

/**
 * Defines projection of a 3D world onto a 2D "map" and vice versa.
 * 
 */
public interface Projection {

  /**
   * Translates a location in the Lat/Lng/Altitude coordinate system to a 2D X/Y coordinate plus distance.
   * 
   * @param latLong
   *          the lat/lng position to translate
   * @return the X/Y "pixel" coordinates plus distance from viewer.
   */
  public PointXYZ toXY(LatLong latLong, PointXYZ dest);

  /**
   * Translates a location in the X/Y plane to the corresponding location in Lat/Lng/Altitude
   * space.
   * 
   * @param pointXYZ
   *          the x/y plane position + distance to translate
   * @param dest
   *          the lat/lng position in which to return the output.
   */
  public void toLatLong(PointXYZ pointXYZ, LatLong dest);

}
