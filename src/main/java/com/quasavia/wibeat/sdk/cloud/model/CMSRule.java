/*
 * Describes one content rule from the cloud. It says what to show (image, URL or video, coupon,
 * notification texts, product metadata), which beacons trigger it, which proximity event fires it,
 * how often, for whom, and on which days and times. Jackson fills it from JSON, with the field
 * initialisers acting as defaults for missing keys; it can also be built from a stored Rule plus
 * its Region, or from explicit values. It is passed between Android components as a Parcelable.
 * Nested enums map the JSON labels to constants, and WiBeat holds one beacon's major, minor and
 * UUID; identity is the rule id plus checksum only.
 */
package com.quasavia.wibeat.sdk.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.quasavia.wibeat.sdk.database.model.Rule;
import com.quasavia.wibeat.sdk.monitoring.distance.ProximityZone;
import com.quasavia.wibeat.sdk.monitoring.info.Region;

import java.lang.reflect.Field;
import java.util.Arrays;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CMSRule implements Parcelable {
    /**
     * Initialisers such as URL, ALWAYS, ENTER_FAR, EVERYWHERE, ANY, 0 and Integer.MAX_VALUE remain
     * only when the JSON omits the key, because Jackson sets the fields after the no-argument
     * constructor has run.
     */
    @JsonProperty("contentType")
    private RuleType mType = RuleType.URL;
    // Rule id
    @JsonProperty("rule")
    private int mRule;
    @JsonProperty("frequency")
    private NotificationFrequency mFrequency = NotificationFrequency.ALWAYS;
    /**
     * Returned by getShowPeriod; stays null unless JSON, the parcel or the full constructor sets
     * it.
     */
    @JsonProperty("onceEvery")
    private String mOnceEveryPeriod;
    @JsonProperty("event")
    private Event mEvent = Event.ENTER_FAR;
    /**
     * The JSON key powermotes lists the beacons this rule is attached to.
     */
    @JsonProperty("powermotes")
    private WiBeat[] mWiBeats;
    @JsonProperty("checksum")
    private String mChecksum;
    @JsonProperty("duration")
    private int mDuration;
    @JsonProperty("url")
    private String mUrl;
    @JsonProperty("couponId")
    private String mCouponId;
    @JsonProperty("display")
    private DisplayPolicies mDisplayPolicy = DisplayPolicies.EVERYWHERE;
    @JsonProperty("gender")
    private GenderPolicies mGenderPolicy = GenderPolicies.ANY;
    @JsonProperty("minAge")
    private int mMinAge = 0;
    /**
     * Together with mMinAge 0, this default spans every non-negative int age when the JSON gives
     * no bounds.
     */
    @JsonProperty("maxAge")
    private int mMaxAge = Integer.MAX_VALUE;
    @JsonProperty("scheduleDays")
    private DayOfWeek[] mScheduleDays;
    @JsonProperty("scheduleTimeStart")
    private int mScheduleTimeStart;
    @JsonProperty("scheduleTimeEnd")
    private int mScheduleTimeEnd;
    /**
     * Kept as two independent flags; the parcel stores each as an int, 1 for true and 0 for false.
     */
    @JsonProperty("disposable")
    private boolean mDisposable;
    @JsonProperty("used")
    private boolean mUsed;
    @JsonProperty("notification")
    private String mNotification;
    @JsonProperty("notificationLong")
    private String mNotificationLong;
    // -------------- Metadata
    @JsonProperty("barcode")
    private String mBarcode;
    @JsonProperty("itemNumber")
    private String mItemNumber;
    @JsonProperty("sticker")
    private String mSticker;
    @JsonProperty("price")
    private String mPrice;
    /**
     * Goes through the parcel as an int array, where a null array round-trips as null.
     */
    @JsonProperty("categories")
    private int[] mCategories;

    public CMSRule() {
    }

    /**
     * Copies a stored Rule and expands its Region into WiBeat entries. mEvent and mOnceEveryPeriod
     * are not copied, so they keep ENTER_FAR and null.
     */
    public CMSRule(final Rule rule, final Region region) {
        mChecksum = rule.getChecksum();
        mDuration = rule.getDwellDuration();
        mFrequency = rule.getFrequency();
        mNotification = rule.getNotification();
        mRule = rule.getId();
        mType = rule.getType();
        mUrl = rule.getUrl();
        mCouponId = rule.getCouponId();
        mDisplayPolicy = rule.getDisplayPolicy();
        mGenderPolicy = rule.getGenderPolicy();
        mMinAge = rule.getMinAge();
        mMaxAge = rule.getMaxAge();
        mScheduleDays = rule.getScheduleDays();
        mScheduleTimeStart = rule.getScheduleTimeStart();
        mScheduleTimeEnd = rule.getScheduleTimeEnd();
        mUsed = rule.isUsed();
        mDisposable = rule.isDisposable();
        // Builds beacons index by index from the region's parallel major and minor lists, with the
        // array sized by the minor list, and gives each the region's single UUID as text. For
        // example, majors [10, 10] and minors [1, 2] give two WiBeats, (10,1) and (10,2), sharing
        // one UUID.
        mWiBeats = new WiBeat[region.getMinorIdList().size()];
        for (int i = 0; i < mWiBeats.length; i++)
            mWiBeats[i] = new WiBeat(region.getMajorIdList().get(i), region.getMinorIdList().get(i), region.getUUID().toString());

        mNotificationLong = rule.getNotificationLong();
        mBarcode = rule.getBarcode();
        mItemNumber = rule.getItemNumber();
        mSticker = rule.getSticker();
        mPrice = rule.getPrice();
        mCategories = rule.getCategories();
    }

    /**
     * Assigns every field from its argument with no checks, so null arguments replace the
     * initialiser defaults.
     */
    public CMSRule(final String checksum,
                   final Event event,
                   final int duration,
                   final NotificationFrequency frequency,
                   final String notification,
                   final String onceEveryPeriod,
                   final WiBeat[] wiBeats,
                   final int rule,
                   final RuleType type,
                   final String url,
                   final String couponId,
                   final DisplayPolicies displayPolicy,
                   final GenderPolicies genderPolicy,
                   final int minAge,
                   final int maxAge,
                   final DayOfWeek[] scheduleDays,
                   final int scheduleTimeStart,
                   final int scheduleTimeEnd,
                   final boolean used,
                   final boolean disposable,
                   final String notificationLong,
                   final String barcode,
                   final String itemNumber,
                   final String sticker,
                   final String price,
                   final int[] categories) {

        mChecksum = checksum;
        mEvent = event;
        mDuration = duration;
        mFrequency = frequency;
        mNotification = notification;
        mOnceEveryPeriod = onceEveryPeriod;
        mWiBeats = wiBeats;
        mRule = rule;
        mType = type;
        mUrl = url;
        mCouponId = couponId;
        mDisplayPolicy = displayPolicy;
        mGenderPolicy = genderPolicy;
        mMinAge = minAge;
        mMaxAge = maxAge;
        mScheduleDays = scheduleDays;
        mScheduleTimeStart = scheduleTimeStart;
        mScheduleTimeEnd = scheduleTimeEnd;
        mUsed = used;
        mDisposable = disposable;
        mNotificationLong = notificationLong;
        mBarcode = barcode;
        mItemNumber = itemNumber;
        mSticker = sticker;
        mPrice = price;
        mCategories = categories;
    }

    /**
     * Reads in exactly the order writeToParcel writes. The enums and the day array come back
     * through Java serialization, and each boolean is rebuilt from an int where only 1 means true.
     */
    private CMSRule(final Parcel in) {
        mNotification = in.readString();

        mUrl = in.readString();
        mType = (RuleType) in.readSerializable();

        mRule = in.readInt();
        mFrequency = (NotificationFrequency) in.readSerializable();
        mOnceEveryPeriod = in.readString();
        mEvent = (Event) in.readSerializable();

        // Rebuilds the beacon array with WiBeat.CREATOR, matching writeTypedArray on the write
        // side.
        mWiBeats = in.createTypedArray(WiBeat.CREATOR);
        mChecksum = in.readString();

        mDuration = in.readInt();
        mCouponId = in.readString();
        mDisplayPolicy = (DisplayPolicies) in.readSerializable();
        mGenderPolicy = (GenderPolicies) in.readSerializable();
        mMinAge = in.readInt();
        mMaxAge = in.readInt();
        mScheduleDays = (DayOfWeek[]) in.readSerializable();
        mScheduleTimeStart = in.readInt();
        mScheduleTimeEnd = in.readInt();
        mUsed = in.readInt() == 1;
        mDisposable = in.readInt() == 1;

        mNotificationLong = in.readString();
        mBarcode = in.readString();
        mItemNumber = in.readString();
        mSticker = in.readString();
        mPrice = in.readString();
        mCategories = in.createIntArray();
    }

    public String getNotification() {
        return mNotification;
    }

    public RuleType getType() {
        return mType;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getRule() {
        return mRule;
    }

    public NotificationFrequency getFrequency() {
        return mFrequency;
    }

    public String getShowPeriod() {
        return mOnceEveryPeriod;
    }

    public WiBeat[] getWiBeats() {
        return mWiBeats;
    }

    public Event getEvent() {
        return mEvent;
    }

    public String getChecksum() {
        return mChecksum;
    }

    public int getDuration() {
        return mDuration;
    }

    public String getCouponId() {
        return mCouponId;
    }

    public DisplayPolicies getDisplayPolicy() {
        return mDisplayPolicy;
    }

    public GenderPolicies getGenderPolicy() {
        return mGenderPolicy;
    }

    public int getMaxAge() {
        return mMaxAge;
    }

    public int getMinAge() {
        return mMinAge;
    }

    public DayOfWeek[] getScheduleOfDays() {
        return mScheduleDays;
    }

    public int getScheduleTimeEnd() {
        return mScheduleTimeEnd;
    }

    public int getScheduleTimeStart() {
        return mScheduleTimeStart;
    }

    public boolean isUsed() {
        return mUsed;
    }

    public boolean isDisposable() {
        return mDisposable;
    }

    public String getNotificationLong() {
        return mNotificationLong;
    }

    public String getBarcode() {
        return mBarcode;
    }

    public String getItemNumber() {
        return mItemNumber;
    }

    public String getSticker() {
        return mSticker;
    }

    public String getPrice() {
        return mPrice;
    }

    public int[] getCategories() {
        return mCategories;
    }

    /**
     * Compact log text holding the targeting fields only; it leaves out the notification texts,
     * URL, coupon, checksum and metadata. Beacons and days print through Arrays.toString, so null
     * arrays show as "null".
     */
    public String shortDescription() {
        return "R#" + mRule
                + ",Type=" + mType
                + ",Frequency=" + mFrequency
                + ",Period='" + mOnceEveryPeriod
                + ",Event=" + mEvent
                + ",WB=" + Arrays.toString(mWiBeats)
                + ",Duration=" + mDuration
                + ",Display=" + mDisplayPolicy
                + ",Gender=" + mGenderPolicy
                + ",MinAge=" + mMinAge
                + ",MaxAge=" + mMaxAge
                + ",Days=" + Arrays.toString(mScheduleDays)
                + ",TimeStart=" + mScheduleTimeStart
                + ",TimeEnd=" + mScheduleTimeEnd
                + ",Disposable=" + mDisposable
                + ",Used=" + mUsed
                ;
    }

    @Override
    public String toString() {
        return "CMSRule{" +
                "mNotification='" + mNotification + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mType=" + mType +
                ", mRule=" + mRule +
                ", mFrequency=" + mFrequency +
                ", mOnceEveryPeriod='" + mOnceEveryPeriod + '\'' +
                ", mEvent=" + mEvent +
                ", mWiBeats=" + Arrays.toString(mWiBeats) +
                ", mChecksum='" + mChecksum + '\'' +
                ", mDuration=" + mDuration +
                ", mCouponId='" + mCouponId + '\'' +
                ", mDisplayPolicy=" + mDisplayPolicy +
                ", mGenderPolicy=" + mGenderPolicy +
                ", mMinAge=" + mMinAge +
                ", mMaxAge=" + mMaxAge +
                ", mScheduleDays=" + Arrays.toString(mScheduleDays) +
                ", mScheduleTimeStart=" + mScheduleTimeStart +
                ", mScheduleTimeEnd=" + mScheduleTimeEnd +
                ", mDisposable=" + mDisposable +
                ", mUsed=" + mUsed +
                ", mNotificationLong='" + mNotificationLong + '\'' +
                ", mBarcode='" + mBarcode + '\'' +
                ", mItemNumber='" + mItemNumber + '\'' +
                ", mSticker='" + mSticker + '\'' +
                ", mPrice='" + mPrice + '\'' +
                ", mCategories=" + Arrays.toString(mCategories) +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final CMSRule cmsRule = (CMSRule) o;

        // Two rules are equal when the rule ids match and the checksums match or are both null.
        // Every other field is ignored, so two rules with the same id and checksum compare equal
        // even if their content differs.
        return mRule == cmsRule.mRule && (mChecksum != null ? mChecksum.equals(cmsRule.mChecksum) : cmsRule.mChecksum == null);

    }

    @Override
    public int hashCode() {
        // Only the fields that equals compares.
        int result = mRule;
        result = 31 * result + (mChecksum != null ? mChecksum.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the contract with the parcel constructor; a new field has to be
     * added at the same position on both sides.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mNotification);

        dest.writeString(mUrl);
        dest.writeSerializable(mType);

        dest.writeInt(mRule);
        dest.writeSerializable(mFrequency);
        dest.writeString(mOnceEveryPeriod);
        dest.writeSerializable(mEvent);

        // Writes the array length and then each WiBeat through its own writeToParcel; a null array
        // round-trips as null.
        dest.writeTypedArray(mWiBeats, 0);
        dest.writeString(mChecksum);

        dest.writeInt(mDuration);
        dest.writeString(mCouponId);
        dest.writeSerializable(mDisplayPolicy);
        dest.writeSerializable(mGenderPolicy);
        dest.writeInt(mMinAge);
        dest.writeInt(mMaxAge);
        // The DayOfWeek array can go through Java serialization because arrays of enum values are
        // serializable.
        dest.writeSerializable(mScheduleDays);
        dest.writeInt(mScheduleTimeStart);
        dest.writeInt(mScheduleTimeEnd);
        dest.writeInt(mUsed ? 1 : 0);
        dest.writeInt(mDisposable ? 1 : 0);

        dest.writeString(mNotificationLong);
        dest.writeString(mBarcode);
        dest.writeString(mItemNumber);
        dest.writeString(mSticker);
        dest.writeString(mPrice);
        dest.writeIntArray(mCategories);
    }

    /**
     * Android looks up this public static final field named CREATOR to rebuild a CMSRule from a
     * parcel and to allocate typed arrays of it.
     */
    public static final Creator<CMSRule> CREATOR = new Creator<CMSRule>() {
        public CMSRule createFromParcel(final Parcel in) {
            return new CMSRule(in);
        }

        public CMSRule[] newArray(final int size) {
            return new CMSRule[size];
        }
    };

    public enum Event {

        @JsonProperty("On Enter to Far") ENTER_FAR(Constants.ENTER_FAR_STRING),
        @JsonProperty("From Far to Near") ENTER_NEAR(Constants.ENTER_NEAR_STRING),
        @JsonProperty("From Near to Immediate") ENTER_IMMEDIATE(Constants.ENTER_IMMEDIATE_STRING),
        @JsonProperty("From Far to Exit") EXIT_FAR(Constants.EXIT_FAR_STRING),
        @JsonProperty("From Near to Far") EXIT_NEAR(Constants.EXIT_NEAR_STRING),
        @JsonProperty("From Immediate to Near") EXIT_IMMEDIATE(Constants.EXIT_IMMEDIATE_STRING),

        @JsonProperty("Dwell Time in Far") DWELL_FAR(Constants.DWELL_FAR_STRING),
        @JsonProperty("Dwell Time in Near") DWELL_NEAR(Constants.DWELL_NEAR_STRING),
        @JsonProperty("Dwell Time in Immediate") DWELL_IMMEDIATE(Constants.DWELL_IMMEDIATE_STRING);

        private final String mEventName;

        Event(String eventName) {
            mEventName = eventName;
        }

        public String getEventName() {
            return mEventName;
        }

        /**
         * Builds the constant name from its parts; for example, ENTER and a zone named NEAR give
         * "ENTER_NEAR". Enum.valueOf throws IllegalArgumentException when no constant has that
         * name.
         */
        public static Event event(final Rule.Event event, final ProximityZone zone) {
            return Event.valueOf(String.format("%s_%s", event.name(), zone.name()));
        }

        /**
         * Splits the name at the underscore and looks up the second part; for example,
         * DWELL_IMMEDIATE yields ProximityZone.valueOf("IMMEDIATE").
         */
        public ProximityZone getProximityZone() {
            return ProximityZone.valueOf(name().split("_")[1]);
        }

        /**
         * Uses the same split but takes the first part; for example, EXIT_NEAR yields
         * Rule.Event.valueOf("EXIT").
         */
        public Rule.Event getEvent() {
            return Rule.Event.valueOf(name().split("_")[0]);
        }

        /**
         * Maps a zone change to an enter or exit event by comparing zone ids. A move to a lower id
         * gives ENTER of the new zone; anything else, equal ids included, gives EXIT of the old
         * zone. For example, a move from id 2 to id 1 gives ENTER with toZone, and a move from 1
         * to 2 gives EXIT with fromZone. This factory never returns a DWELL constant.
         */
        public static Event event(@NonNull final ProximityZone fromZone, @NonNull final ProximityZone toZone) {
            return fromZone.getId() > toZone.getId() ? event(Rule.Event.ENTER, toZone) : event(Rule.Event.EXIT, fromZone);
        }

        private static class Constants {
            private static final String ENTER_FAR_STRING = "On Enter to Far";
            private static final String ENTER_NEAR_STRING = "From Far to Near";
            private static final String ENTER_IMMEDIATE_STRING = "From Near to Immediate";
            private static final String EXIT_FAR_STRING = "From Far to Exit";
            private static final String EXIT_NEAR_STRING = "From Near to Far";
            private static final String EXIT_IMMEDIATE_STRING = "From Immediate to Near";
            private static final String DWELL_FAR_STRING = "Dwell Time in Far";
            private static final String DWELL_NEAR_STRING = "Dwell Time in Near";
            private static final String DWELL_IMMEDIATE_STRING = "Dwell Time in Immediate";
        }
    }

    public enum RuleType {
        @JsonProperty("image") IMAGE,
        @JsonProperty("url") URL,
        @JsonProperty("video") VIDEO
    }

    public enum NotificationFrequency {
        @JsonProperty("Always") ALWAYS,
        @JsonProperty("Only once") ONLY_ONCE,
        @JsonProperty("Once every") ONCE_EVERY
    }

    public enum DisplayPolicies {
        @JsonProperty("Everywhere") EVERYWHERE,
        @JsonProperty("In offer list") IN_OFFER_LIST,
        @JsonProperty("As push notification") AS_NOTIFICATION
    }

    public enum GenderPolicies {
        @JsonProperty("Male") MALE,
        @JsonProperty("Female") FEMALE,
        @JsonProperty("Any") ANY;

        public String getStringValue() {
            try {
                Field field = getClass().getField(name());
                JsonProperty jsonProperty = field.getAnnotation(JsonProperty.class);
                return jsonProperty.value();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public enum DayOfWeek {
        @JsonProperty("Sun") SUNDAY,
        @JsonProperty("Mon") MONDAY,
        @JsonProperty("Tue") TUESDAY,
        @JsonProperty("Wed") WEDNESDAY,
        @JsonProperty("Thu") THURSDAY,
        @JsonProperty("Fri") FRIDAY,
        @JsonProperty("Sat") SATURDAY;

        /**
         * Numbers Sunday as 1 through Saturday as 7 by declaration order, the same numbering as
         * the java.util.Calendar day constants; reordering the constants changes the numbers.
         */
        public int getNumberOfDay() {
            return ordinal() + 1;
        }
    }

    /**
     * One beacon id triple. Its parcel order is major, minor, UUID, on both the write side and the
     * read side.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WiBeat implements Parcelable {
        @JsonProperty("major")
        private int mMajor;
        @JsonProperty("minor")
        private int mMinor;
        @JsonProperty("uuid")
        private String mUUID;

        public WiBeat() {
        }

        public WiBeat(final int major, final int minor, final String UUID) {
            mMajor = major;
            mMinor = minor;
            mUUID = UUID;
        }

        private WiBeat(final Parcel in) {
            mMajor = in.readInt();
            mMinor = in.readInt();
            mUUID = in.readString();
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

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeInt(mMajor);
            dest.writeInt(mMinor);
            dest.writeString(mUUID);
        }

        /**
         * Required under this exact name so that createTypedArray in CMSRule can rebuild each
         * beacon.
         */
        public static final Creator<WiBeat> CREATOR = new Creator<WiBeat>() {
            public WiBeat createFromParcel(final Parcel in) {
                return new WiBeat(in);
            }

            public WiBeat[] newArray(final int size) {
                return new WiBeat[size];
            }
        };
    }
}
