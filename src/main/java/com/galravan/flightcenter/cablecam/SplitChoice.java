package com.galravan.flightcenter.cablecam;

/**
 * The order of the constants matters, because spinner positions map onto ordinal values.
 */
public enum SplitChoice {
    // Don't change anything
    NONE,
    // Split the path at this point
    SPLIT_HERE,
    // Keep only the split at this point
    ONLY_HERE,
    // Move the previous split point to this waypoint
    MOVE_PREVIOUS,
    // Move the next split point to this waypoint
    MOVE_NEXT,
    // Merge into the next path
    CLEAR_SPLIT,
}
