/*
 * Root object of a plan file as PlanUtils parses it: file type, ground station name, version, and
 * the geofence, mission and rally-point sections, each matched to the JSON key spelled like its
 * field.
 */
package com.galravan.uav.data.yuneec.plan;

public class Plan {
    private String fileType;
    private GeoFence geoFence;
    private String groundStation;
    private Mission mission;
    private RallyPoints rallyPoints;
    /**
     * Package-private unlike the other fields, but Gson still binds it, since it binds fields of
     * any access.
     */
    int version;

    public String getFileType() {
        return this.fileType;
    }

    public GeoFence getGeoFence() {
        return this.geoFence;
    }

    public String getGroundStation() {
        return this.groundStation;
    }

    public Mission getMission() {
        return this.mission;
    }

    public RallyPoints getRallyPoints() {
        return this.rallyPoints;
    }

    public int getVersion() {
        return this.version;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setGeoFence(GeoFence geoFence) {
        this.geoFence = geoFence;
    }

    public void setGroundStation(String groundStation) {
        this.groundStation = groundStation;
    }

    public void setMission(Mission mission) {
        this.mission = mission;
    }

    public void setRallyPoints(RallyPoints rallyPoints) {
        this.rallyPoints = rallyPoints;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Joins the two with no separator, and a missing section prints as null.
        return fileType + mission;
    }
}
