/*
 * Holds a rule id, beacon major, minor, UUID and proximity zone. The only constructor always sets
 * the id, so a caller building a new region passes -1 itself, and RegionDAO then leaves _ID out
 * when saving.
 */
package com.quasavia.wibeat.sdk.database.model;

import com.quasavia.wibeat.sdk.monitoring.distance.ProximityZone;

public class Region extends BaseModel {

    private int mRuleId;
    private int mMajor;
    private int mMinor;
    private String mUUID;
    private ProximityZone mProximityZone;

    public Region(int id, int ruleId, int major, int minor, String UUID, ProximityZone proximityZone) {
        mId = id;
        mRuleId = ruleId;
        mMajor = major;
        mMinor = minor;
        mUUID = UUID;
        mProximityZone = proximityZone;
    }

    public int getRuleId() {
        return mRuleId;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public String getUUID() {
        return mUUID;
    }

    public ProximityZone getProximityZone() {
        return mProximityZone;
    }

}
