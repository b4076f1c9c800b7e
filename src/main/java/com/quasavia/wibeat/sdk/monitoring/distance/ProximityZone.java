/*
 * Maps a distance to a zone using each zone's inclusive upper bound. Because enum constants are
 * shared, setDistance changes a bound for all users. Ids 1 to 4 identify the zones and order the
 * ranges built by getRange.
 */
package com.quasavia.wibeat.sdk.monitoring.distance;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ProximityZone {
    @JsonProperty("Immediate")
    IMMEDIATE(0.5f, 1),

    @JsonProperty("Near")
    NEAR(3.0f, 2),

    @JsonProperty("Far")
    FAR(Float.MAX_VALUE, 3),

    UNKNOWN(-1.0f, 4);

    private volatile float mDistance;
    private final int id;

    ProximityZone(float distance, int id) {
        mDistance = distance;
        this.id = id;
    }

    /**
     * A negative distance gives UNKNOWN, 0.5 gives IMMEDIATE, 2.0 gives NEAR and 10 gives FAR.
     */
    public static ProximityZone proximityZoneWithDistance(float distance) {
        if (distance < 0) return UNKNOWN;
        if (distance <= IMMEDIATE.getDistance()) return IMMEDIATE;
        if (distance <= NEAR.getDistance()) return NEAR;
        return FAR;
    }

    public synchronized float getDistance() {
        return mDistance;
    }

    public synchronized void setDistance(float distance) {
        mDistance = distance;
    }

    public static ProximityZone proximityZoneWithId(int id) {
        if (IMMEDIATE.id == id) {
            return IMMEDIATE;
        } else if (NEAR.id == id) {
            return NEAR;
        } else if (FAR.id == id) {
            return FAR;
        }

        return UNKNOWN;
    }

    /**
     * Lists zones from start to end inclusive, stepping by id in either direction: FAR to
     * IMMEDIATE gives FAR, NEAR, IMMEDIATE, and equal zones give one element.
     */
    public static ProximityZone[] getRange(@NonNull final ProximityZone startZone, @NonNull final ProximityZone endZone) {
        int diffZoneId = Math.abs(startZone.id - endZone.id) + 1;
        int step = startZone.id <= endZone.getId() ? 1 : -1;
        ProximityZone[] range = new ProximityZone[diffZoneId];

        range[0] = startZone;

        if (diffZoneId > 1) {
            range[diffZoneId - 1] = endZone;
            for (int i = 1; i < diffZoneId - 1; i++) {
                range[i] = proximityZoneWithId(startZone.getId() + i * step);
            }
        }

        return range;
    }

    public int getId() {
        return this.id;
    }
}
