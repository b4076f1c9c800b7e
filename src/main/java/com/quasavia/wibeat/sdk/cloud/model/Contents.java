/*
 * Carries a rule set and its display limits, read from JSON and passed between Android components
 * as a Parcelable. Jackson fills it through the no-argument constructor, and code can build one
 * with the five-argument constructor. The private Parcel constructor rebuilds whatever
 * writeToParcel wrote, so the two must keep the same field order.
 */
package com.quasavia.wibeat.sdk.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Contents implements Parcelable
{
    @JsonProperty("rules") private List<CMSRule> mRules;
    /**
     * Stays -1 when the JSON has no maxImpressionsPerDay key, because Jackson leaves the
     * initializer untouched.
     */
    @JsonProperty("maxImpressionsPerDay") private int mMaxNotificationsPerDay = -1;
    @JsonProperty("utcOffset") private int mUtcOffset;
    @JsonProperty("proximityImmediateZone") private float mImmediateZoneDistance;
    @JsonProperty("proximityNearZone") private float mNearZoneDistance;

    // for jackson
    public Contents() {}

    public Contents(int utcOffset, int maxNotificationsPerDay, List<CMSRule> rules, float immediateZoneDistance, float nearZoneDistance) {
        mUtcOffset = utcOffset;
        mMaxNotificationsPerDay = maxNotificationsPerDay;
        mRules = rules;
        mImmediateZoneDistance = immediateZoneDistance;
        mNearZoneDistance = nearZoneDistance;
    }

    /**
     * Reads in exactly the order writeToParcel writes: max count, UTC offset, typed rule list,
     * immediate distance, then near distance. Reordering either side shifts every later value.
     */
    private Contents(Parcel parcel)
    {
        mMaxNotificationsPerDay = parcel.readInt();
        mUtcOffset = parcel.readInt();
        mRules = parcel.createTypedArrayList(CMSRule.CREATOR);
        mImmediateZoneDistance = parcel.readFloat();
        mNearZoneDistance = parcel.readFloat();
    }

    public int getMaxNotificationsPerDay(){ return mMaxNotificationsPerDay; }
    public List<CMSRule> getRules(){ return mRules; }

    /**
     * Keeps each rule whose display policy is anything other than AS_NOTIFICATION, in their
     * original order. The list is sized for all rules, then trimmed to the number kept; mRules
     * must be non-null here.
     */
    public List<CMSRule> getApplicationRules(){
        final ArrayList<CMSRule> applicationRules = new ArrayList<CMSRule>(mRules.size());
        for (CMSRule rule : mRules)
            if (rule.getDisplayPolicy() != CMSRule.DisplayPolicies.AS_NOTIFICATION)
                applicationRules.add(rule);
        applicationRules.trimToSize();
        return applicationRules;
    }

    public int getUtcOffset(){ return mUtcOffset; }
    public float getImmediateZoneDistance(){ return mImmediateZoneDistance; }
    public float getNearZoneDistance(){ return mNearZoneDistance; }

    public String shortDescription()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append('[');
        // Every rule is followed by a comma, including the last. Rules described as a and b give
        // "[a,b,]", and an empty list gives "[]".
        for (CMSRule item : mRules)
            sb.append(item.shortDescription()).append(',');
        sb.append(']');
        return sb.toString();
    }

    @Override
    public int describeContents(){ return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(mMaxNotificationsPerDay);
        out.writeInt(mUtcOffset);
        out.writeTypedList(mRules);
        out.writeFloat(mImmediateZoneDistance);
        out.writeFloat(mNearZoneDistance);
    }

    public static final Parcelable.Creator<Contents> CREATOR = new Parcelable.Creator<Contents>()
    {
        @Override
        public Contents createFromParcel(Parcel in){ return new Contents(in); }

        @Override
        public Contents[] newArray(int size){ return new Contents[size]; }
    };
}
