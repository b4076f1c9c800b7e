/*
 * Records one zone transition of a beacon, identified by its id and MAC, from one proximity zone
 * to another at a timestamp. Every field is set once in a constructor and only read afterwards.
 */
package com.quasavia.wibeat.sdk.database.model;

import com.quasavia.wibeat.sdk.monitoring.distance.ProximityZone;

/**
 * A new analytic keeps the BaseModel default id of -1; one read from the database has its row id.
 */
public class ProximityAnalytic extends BaseModel {

    private int wiBeatId;
    private String wiBeatMac;
    private ProximityZone fromZone;
    private ProximityZone toZone;
    private long timestamp;

    public ProximityAnalytic(int wiBeatId, String wiBeatMac, ProximityZone fromZone, ProximityZone toZone, long timestamp) {
        this.fromZone = ProximityZone.UNKNOWN;
        this.toZone = ProximityZone.UNKNOWN;
        this.wiBeatId = wiBeatId;
        this.wiBeatMac = wiBeatMac;
        this.fromZone = fromZone;
        this.toZone = toZone;
        this.timestamp = timestamp;
    }

    public ProximityAnalytic(int id, int wiBeatId, String wiBeatMac, ProximityZone fromZone, ProximityZone toZone, long timestamp) {
        // Delegates to set every field, then replaces the default -1 with the given row id.
        this(wiBeatId, wiBeatMac, fromZone, toZone, timestamp);
        mId = id;
    }

    public int getWiBeatId() {
        return wiBeatId;
    }


    public String getWiBeatMac() {
        return wiBeatMac;
    }


    public ProximityZone getFromZone() {
        return fromZone;
    }


    public ProximityZone getToZone() {
        return toZone;
    }


    public long getTimestamp() {
        return timestamp;
    }
}
