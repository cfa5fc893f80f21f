package com.galravan.flightcenter;

/**
 * Camera view geometry; angles are given in degrees and stored in radians.
 */
public enum Camera {
    STD_VIDEO(25.51, 37.51),
    STD_PHOTO(33.39, 36.55),
    PIX_377_VIDEO(25.39, 37.35),
    PIX_377_PHOTO(33.61, 35.83);

    private Camera(double verticalAngleDeg, double cornerPlaneAngleDeg) {

        this.verticalAngleRad = Math.toRadians(verticalAngleDeg);
        this.cornerPlaneAngleRad = Math.toRadians(cornerPlaneAngleDeg);
        // Computed once here so callers do not repeat the tangent calculation.
        this.cornerPlaneTangent = Math.tan(cornerPlaneAngleRad);
    }

    /**
     * The angle between the center vertical and the edges of the picture
     */
    public final double verticalAngleRad;

    /**
     * The angle between the vertical and corner lines between the eye and two opposite
     * corners in the photograph plane
     */
    public final double cornerPlaneAngleRad;
    public final double cornerPlaneTangent;
}
