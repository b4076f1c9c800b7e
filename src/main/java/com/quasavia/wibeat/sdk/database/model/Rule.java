/*
 * Holds everything about one rule: notification text, content type, display frequency, trigger
 * event, targeting policies, schedule and product details. One constructor copies a CMSRule
 * received from the cloud. The other takes every field in the form RuleDAO reads from the
 * database, with schedule days as a byte array of ordinals. getScheduleDaysByteArray produces that
 * byte form for writing. Apart from BaseModel's id, the last-show time is the only field with a
 * setter.
 */
package com.quasavia.wibeat.sdk.database.model;

import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule.DayOfWeek;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule.DisplayPolicies;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule.GenderPolicies;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule.NotificationFrequency;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule.RuleType;

public class Rule extends BaseModel {

	private NotificationFrequency mFrequency;
	private long mLastShowTime;
	private String mOnceEveryPeriod;
	private String mChecksum;
	private String mNotification;
	private RuleType mType;
	private String mUrl;
	private Event mEvent;
	private int mDwellDuration;
	private String mCouponId;
	private DisplayPolicies mDisplayPolicy;
	private GenderPolicies mGenderPolicy;
	private int mMaxAge;
	private int mMinAge;
	private DayOfWeek[] mScheduleDays;
	private int mScheduleTimeStart;
	private int mScheduleTimeEnd;
	private boolean mUsed;
	private boolean mDisposable;
	private String mNotificationLong;
	private String mBarcode;
	private String mItemNumber;
	private String mSticker;
	private String mPrice;
	private int[] mCategories;

	/**
	 * With a null cmsRule nothing is copied: the id stays -1, objects stay null, numbers stay 0
	 * and flags stay false.
	 */
	public Rule(CMSRule cmsRule) {
		if (cmsRule != null) {
			mId = cmsRule.getRule();
			mNotification = cmsRule.getNotification();
			mUrl = cmsRule.getUrl();
			mType = cmsRule.getType();
			mChecksum = cmsRule.getChecksum();
			mFrequency = cmsRule.getFrequency();
			mOnceEveryPeriod = cmsRule.getShowPeriod();
			// The last-show time is not copied from the cloud rule and always starts at -1 here.
			mLastShowTime = -1;
			// The event is nested inside the cloud rule's own event object. When that object is
			// absent, mEvent stays null.
			if (cmsRule.getEvent() != null) {
				mEvent = cmsRule.getEvent().getEvent();
			}
			mDwellDuration = cmsRule.getDuration();
			mCouponId = cmsRule.getCouponId();
			mDisplayPolicy = cmsRule.getDisplayPolicy();
			mGenderPolicy = cmsRule.getGenderPolicy();
			mMinAge = cmsRule.getMinAge();
			mMaxAge = cmsRule.getMaxAge();
			mScheduleDays = cmsRule.getScheduleOfDays();
			mScheduleTimeStart = cmsRule.getScheduleTimeStart();
			mScheduleTimeEnd = cmsRule.getScheduleTimeEnd();
			mUsed = cmsRule.isUsed();
			mDisposable = cmsRule.isDisposable();
			mNotificationLong = cmsRule.getNotificationLong();
			mBarcode = cmsRule.getBarcode();
			mItemNumber = cmsRule.getItemNumber();
			mSticker = cmsRule.getSticker();
			mPrice = cmsRule.getPrice();
			mCategories = cmsRule.getCategories();
		}
	}

	public Rule(int ruleId, String notification, String url,
			RuleType type, String checksum, NotificationFrequency frequency,
			String onceEveryPeriod, long lastShowTime, Event event, 
			int dwellDuration, String couponId, DisplayPolicies displayPolicy,
			GenderPolicies genderPolicy, int minAge, int maxAge, 
			byte[] scheduleDays, int scheduleTimeStart, int scheduleTimeEnd, 
			boolean used, boolean disposable, String notificationLong,
			String barcode, String itemNumber, String sticker, 
			String price, int[] categories) {
		mId = ruleId;
		mNotification = notification;
		mUrl = url;
		mType = type;
		mChecksum = checksum;
		mFrequency = frequency;
		mOnceEveryPeriod = onceEveryPeriod;
		mLastShowTime = lastShowTime;
		mEvent = event;
		mDwellDuration = dwellDuration;
		mCouponId = couponId;
		mDisplayPolicy = displayPolicy;
		mGenderPolicy = genderPolicy;
		mMinAge = minAge;
		mMaxAge = maxAge;
		// Each byte is a DayOfWeek ordinal, so {0, 4} becomes the first and fifth constants. A
		// null array leaves the schedule null.
		if(scheduleDays != null) {
			mScheduleDays = new DayOfWeek[scheduleDays.length];
			DayOfWeek[] days = DayOfWeek.values();
			for (int i = 0; i < mScheduleDays.length; i++) {
				mScheduleDays[i] = days[scheduleDays[i]];
			}
		}
		mScheduleTimeStart = scheduleTimeStart;
		mScheduleTimeEnd = scheduleTimeEnd;
		mUsed = used;
		mDisposable = disposable;
		mNotificationLong = notificationLong;
		mBarcode = barcode;
		mItemNumber = itemNumber;
		mSticker = sticker;
		mPrice = price;
		// The categories array is kept as given, not copied.
		mCategories = categories;
	}
	
	public NotificationFrequency getFrequency() {
		return mFrequency;
	}

	public long getLastShowTime() {
		return mLastShowTime;
	}

	public String getOnceEveryPeriod() {
		return mOnceEveryPeriod;
	}

	public String getChecksum() {
		return mChecksum;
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

	public Event getEvent() {
		return mEvent;
	}

	public int getDwellDuration() {
		return mDwellDuration;
	}

	public String getCouponId() {
		return mCouponId;
	}

	public CMSRule.DisplayPolicies getDisplayPolicy() {
		return mDisplayPolicy;
	}

	public CMSRule.GenderPolicies getGenderPolicy() {
		return mGenderPolicy;
	}

	public int getMaxAge() {
		return mMaxAge;
	}

	public int getMinAge() {
		return mMinAge;
	}

	public DayOfWeek[] getScheduleDays() {
		return mScheduleDays;
	}

	

	/**
	 * Changes only the in-memory value. RuleDAO.updateLastShowTime writes the column separately.
	 */
	public void setLastShowTime(long lastShowTime) {
		this.mLastShowTime = lastShowTime;
	}

	/**
	 * The inverse of the byte-array constructor: each day becomes one byte of its ordinal, so the
	 * first and fourth constants give {0, 3}. A null schedule returns null.
	 */
	public byte[] getScheduleDaysByteArray() {
		byte[] days = null;
		if(mScheduleDays == null) return null;
		days = new byte[mScheduleDays.length];
		for(int i = 0; i < mScheduleDays.length; i++) {
			days[i] = (byte)mScheduleDays[i].ordinal();
		}
		return days;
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
	 * RuleDAO stores these as ordinals, so the order ENTER, EXIT, DWELL must not change.
	 */
	public enum Event{ENTER,EXIT,DWELL};
}
