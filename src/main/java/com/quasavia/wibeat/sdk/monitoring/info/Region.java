package com.quasavia.wibeat.sdk.monitoring.info;

import android.bluetooth.BluetoothAdapter;

import com.quasavia.wibeat.sdk.monitoring.distance.ProximityZone;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

/**
 * Region represents the area described by a combination of {@link IBeaconFrame} or {@link TagFrame}
 * data. These data include an ID, MAC-addresses, UUID and Major, Minor numbers.
 */
@SuppressWarnings("Convert2Diamond")
public class Region {
    private ArrayList<String> mAddressList;

    /**
     * The unique identifier for the Region.
     */
    private int mRegionId;

    private UUID mUUID;
    private Float mRadius;

    private final boolean mAddressFilter;
    private final boolean mUUIDFilter;
    private final boolean mIdFilter;

    @SuppressWarnings("WeakerAccess")
    private ArrayList<Integer> mMinorIdList;
    @SuppressWarnings("WeakerAccess")
    private ArrayList<Integer> mMajorIdList;

    private Region(int regionId, ArrayList<Integer> majorIds, ArrayList<Integer> minorIds,
                   ArrayList<String> addresses, UUID uuid, Float radius) {
        mMajorIdList = majorIds;
        mMinorIdList = minorIds;
        mAddressList = addresses;
        mUUID = uuid;
        mRadius = radius;
        mRegionId = regionId;

        // Each filter is switched on only by non-empty data. The ID filter also needs both lists
        // to be the same size; a size mismatch leaves it off entirely.
        mAddressFilter = mAddressList != null && mAddressList.size() > 0;
        mUUIDFilter = mUUID != null;
        mIdFilter = mMajorIdList != null && mMinorIdList != null &&
                mMajorIdList.size() > 0 && mMinorIdList.size() == mMajorIdList.size();
    }

    /**
     * Gets the {@link Region} ID .
     *
     * @return id number.
     */
    public int getRegionId() {
        return mRegionId;
    }

    /**
     * Gets the {@link Region} MAC-addresses.
     *
     * @return a list of MAC-addresses.
     */
    public ArrayList<String> getAddressList() {
        return mAddressList;
    }

    /**
     * Gets the {@link Region} ID major numbers.
     *
     * @return a list of major numbers.
     */
    public ArrayList<Integer> getMajorIdList() {
        return mMajorIdList;
    }

    /**
     * Gets the {@link Region} ID minor numbers.
     *
     * @return a list of minor numbers.
     */
    public ArrayList<Integer> getMinorIdList() {
        return mMinorIdList;
    }

    /**
     * Gets the {@link Region} radius as a Float.
     *
     * @return a region radius.
     */
    public Float getRadius() {
        return mRadius;
    }

    /**
     * Gets a proximity zone for the current region radius.
     *
     * @return a proximity zone or {@link ProximityZone#UNKNOWN} if the region radius is {@code null}.
     */
    public ProximityZone getProximityZone() {

        return mRadius != null
                ? ProximityZone.proximityZoneWithDistance(mRadius)
                : ProximityZone.UNKNOWN;
    }

    /**
     * Gets the {@link Region} UUID.
     *
     * @return a UUID of {@code null} if the region doesn't have it.
     */
    public UUID getUUID() {
        return mUUID;
    }

    /**
     * Checks the received frame for inclusion in this region.
     *
     * @param frame a received frame.
     * @return {@code true} if the received frame is in this region.
     */
    public boolean checkBeaconInRegion(BaseFrame frame) {
        // The address filter applies to every frame type, including tag frames.
        if (frame == null
                || (mAddressFilter && !mAddressList.contains(frame.getBluetoothDevice().getAddress()))) {
            return false;
        }

        // With no ID or UUID filter, any frame that passed the address check belongs to the
        // region, whatever its type.
        if (!mIdFilter &&
            !mUUIDFilter) {
            return true;
        }

        // The ID and UUID filters only make sense for iBeacon frames. Once either is set, every
        // other frame type is outside the region.
        if (frame.getType() != FrameType.I_BEACON) {
            return false;
        }

        IBeaconFrame iBeaconFrame = (IBeaconFrame) frame;

        if (mIdFilter) {
            int major, minor;
            final int size = mMajorIdList.size();
            major = iBeaconFrame.getMajor();
            minor = iBeaconFrame.getMinor();

            boolean fromRegion = false;
            // Pairs are matched by index. After addId(1, 2) and addId(3, 4), the frames (1, 2) and
            // (3, 4) match, but (1, 4) does not.
            for (int i = 0; i < size; i++) {
                if (major == mMajorIdList.get(i) && minor == mMinorIdList.get(i)) {
                    fromRegion = true;
                    break;
                }
            }

            if (!fromRegion) {
                return false;
            }
        }

        // A frame with a null UUID never matches a region that filters on UUID.
        return !mUUIDFilter || mUUID.equals(iBeaconFrame.getUuid());
    }

    /**
     * Checks a received frame for entry based on calculated distance.
     * This check is necessary in a situation where the frame received from the device is in the
     * region by all possible conditions,
     * but the distance where the smartphone received the signal exceeds the region radius.
     *
     * @param frame a received frame.
     * @return {@code true} if the received frame is in this region.
     */
    public boolean checkBeaconInRegionWithDistance(BaseFrame frame) {
        if (frame == null) {
            return false;
        }

        // A null radius accepts any distance. Otherwise a negative distance is rejected, and a
        // distance equal to the radius still counts as inside.
        return mRadius == null
                || (!(frame.getDistance() < 0F) && !(mRadius < frame.getDistance()));
    }

    //   ---------------------
    //  |    Object Impl.     |
    //   ---------------------

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Region region = (Region) o;

        // Identity is the region ID alone, so two regions with the same ID but different filters
        // are equal. Use equalsWithAllFields to compare the filters too.
        return mRegionId == region.mRegionId;


    }

    /**
     * Checks that this object is equals with another object. All fields will compare.
     *
     * @param o the reference object with which to compare.
     * @return {@code true} if this object is equals with other object. Uses full fields equals.
     */
    public boolean equalsWithAllFields(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Region region = (Region) o;

        return mRegionId == region.mRegionId &&
                (mMinorIdList != null ? mMinorIdList.equals(region.mMinorIdList) : region.mMinorIdList == null) &&
                (mMajorIdList != null ? mMajorIdList.equals(region.mMajorIdList) : region.mMajorIdList == null) &&
                (mAddressList != null ? mAddressList.equals(region.mAddressList) : region.mAddressList == null) &&
                (mUUID != null ? mUUID.equals(region.mUUID) : region.mUUID == null) &&
                (mRadius != null ? mRadius.equals(region.mRadius) : region.mRadius == null);
    }

    @Override
    public int hashCode() {
        // This hashes the ID only, to stay consistent with equals.
        return mRegionId;
    }

    @SuppressWarnings("StringBuilderReplaceableByString")
    @Override
    public String toString() {
        return "Region{" +
                "mAddress='" + mAddressList + '\'' +
                ", RegionId=" + mRegionId +
                ", MinorId=" + mMinorIdList +
                ", MajorId=" + mMajorIdList +
                ", UUID=" + mUUID +
                ", Radius=" + mRadius +
                '}';
    }

    /**
     * Class to help building a {@link Region} step by step.
     */
    public final static class Builder {

        /**
         * The set drops duplicate addresses. Because of this, the order of the built address list
         * is not the order they were added in.
         */
        private HashSet<String> mAddressList = new HashSet<String>();

        private int mRegionId;

        private ArrayList<Integer> mMinorIdList = new ArrayList<Integer>();

        private ArrayList<Integer> mMajorIdList = new ArrayList<Integer>();


        private UUID mUUID;
        private Float mRadius;

        /**
         * Creates a {@link Builder} to build {@link Region}s.
         *
         * @param regionId a new region ID willbe used later to identify it.
         */
        public Builder(int regionId) {
            mRegionId = regionId;
        }

        /**
         * Returns {@link Builder} created region ID
         */
        public int getRegionId() {
            return mRegionId;
        }

        /**
         * Adds a MAC-address to {@link Builder} filter. Invalid addresses are ignored.
         *
         * @param address a MAC-address to filter.
         * @return {@link Builder} to continue formatting.
         */
        public Builder addAddress(String address) {
            // Invalid addresses are dropped without notice. checkBluetoothAddress accepts only
            // upper-case, colon-separated addresses such as "00:43:A8:23:10:F0".
            if (BluetoothAdapter.checkBluetoothAddress(address)) {
                mAddressList.add(address);
            }
            return this;
        }

        /**
         * Adds the {@link Region} Universally Unique Identifier.
         *
         * @param uuid a {@link UUID} of the region.
         * @return {@link  Builder} to continue formatting.
         */
        public Builder setUUID(UUID uuid) {
            mUUID = uuid;
            return this;
        }

        /**
         * Sets the {@link Region} radius. Radius may be morethe same from the received frame.
         * This done for a situation where a receive signal should fail for calculations of distance.
         *
         * <b>Important:</b> the proximity zone will be overwritten.
         *
         * @param radius the value of region radius.
         * @return {@link Builder} to continue formatting.
         */
        public Builder setRadius(float radius) {
            // This shares mRadius with setProximityZone, so whichever is called last wins.
            mRadius = radius;
            return this;
        }

        /**
         * Sets the radius for proximity zone. Radius may be morethe same from the received frame.
         * This done for a situation where a receive signal should fail for calculations of distance.
         *
         * <b>Important:</b> the previously set radius be overwritten
         *
         * @param zone the value of region proximity zone.
         * @return {@link Builder} to continue formatting.
         */
        public Builder setProximityZone(ProximityZone zone) {
            // UNKNOWN clears the radius, which makes the distance check accept any frame.
            if (zone == ProximityZone.UNKNOWN) {
                mRadius = null;
            } else {
                mRadius = zone.getDistance();
            }
            return this;
        }

        /**
         * Adds an ID filter to {@link Builder}.
         * Builder can using a filter from few the identification numbers (major, minor).
         *
         * @param major the first part of identification number.
         * @param minor the second part of identification number.
         * @return {@link Builder} to continue formatting.
         */
        public Builder addId(int major, int minor) {
            // Both lists always grow together, which keeps the equal-size rule the ID filter
            // depends on.
            mMajorIdList.add(major);
            mMinorIdList.add(minor);
            return this;
        }

        /**
         * Creates a {@link Region} instance from all the added filters.
         *
         * @return {@link Region} assigned that range.
         */
        public Region build() {
            // Every list is copied, so later addId calls on this Builder do not reach a built
            // Region.
            return new Region(mRegionId, new ArrayList<Integer>(mMajorIdList), new ArrayList<Integer>(mMinorIdList), new ArrayList<String>(mAddressList),
                    mUUID, mRadius);
        }
    }
}
