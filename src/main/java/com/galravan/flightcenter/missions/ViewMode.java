package com.galravan.flightcenter.missions;

public enum ViewMode {
    ALL,        // Show all waypoints and paths
    SELECTED,   // Show waypoints that have been selected
    OFF         // Hide all waypoints
}
