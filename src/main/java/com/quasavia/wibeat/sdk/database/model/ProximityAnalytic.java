package com.quasavia.wibeat.sdk.database.model;

import com.quasavia.wibeat.sdk.monitoring.distance.ProximityZone;

/**
 * No constructor sets the id here, so it always stays at the BaseModel default of -1.
 */
public class ProximityAnalytic extends BaseModel {

    private int wiBeatId;
    private String wiBeatMac;
    private ProximityZone fromZone;
    private ProximityZone toZone;
    private long timestamp;

    public ProximityAnalytic(int wiBeatId, String wiBeatMac, ProximityZone fromZone, ProximityZone toZone, long timestamp) {
        // These UNKNOWN defaults are overwritten by the arguments right away. Null arguments leave
        // the zones null.
        this.fromZone = ProximityZone.UNKNOWN;
        this.toZone = ProximityZone.UNKNOWN;
        this.wiBeatId = wiBeatId;
        this.wiBeatMac = wiBeatMac;
        this.fromZone = fromZone;
        this.toZone = toZone;
        this.timestamp = timestamp;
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
