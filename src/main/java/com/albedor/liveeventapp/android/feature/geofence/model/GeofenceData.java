/*
 * Holds one geofence as a plain bean with a getter and setter for each of its six fields: an id, a
 * circle given by centre latitude, longitude and radius, and a start and end time. No setter
 * checks its value, so coordinates, radius and times are stored exactly as given.
 */
package com.albedor.liveeventapp.android.feature.geofence.model;

/**
 * A geofence: its id, circular region and validity period. Times are in yyyyMMddHHmm form.
 */
public class GeofenceData {
    private String requestId;
    private double latitude;
    private double longitude;
    private float radius;
    /**
     * Both times stay strings, so parsing or comparing them is left to the code that reads them.
     */
    private String startTime;
    private String endTime;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
