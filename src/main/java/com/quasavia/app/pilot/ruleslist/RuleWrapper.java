/*
 * Holds a mutable set of a rule's display fields, so that rules from the CMS model, a Favorite or
 * any Rule implementation can be listed alike and passed between components as a Parcelable. Each
 * constructor reads its source's values once; later changes to the source are not seen. Only the
 * CMSRule constructor keeps the source object in rule. Only the Favorite and Rule constructors
 * copy isActive, and the others leave it true. No constructor sets distance; it is assigned
 * through setDistance.
 */
package com.quasavia.app.pilot.ruleslist;

import android.os.Parcel;
import android.os.Parcelable;

import com.quasavia.app.pilot.db.Favorite;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;

/**
 * Wrapper for {@link CMSRule}. Used for displaying mapped Rules
 */
public class RuleWrapper implements Rule, Parcelable {

    private boolean isActive = true;

    private String notification;

    private String notificationLong;

    private CMSRule.RuleType type;

    private CMSRule.DisplayPolicies displayPolicies;

    private String url;

    private String price;

    private String barcode;

    private String sticker;

    private String itemNumber;

    private int ruleId;

    /**
     * Distance between "me" point to this rule point
     */
    private float distance = Float.MAX_VALUE;

    /**
     * The CMS object this wrapper came from. It is null unless the wrapper was built from a
     * CMSRule, set through setRule, or read from a parcel that held one.
     */
    private CMSRule rule;

    /**
     * Minimal constructor: price, barcode, sticker, item number and long notification stay null,
     * and isActive stays true.
     */
    public RuleWrapper(String notification, CMSRule.RuleType type, CMSRule.DisplayPolicies displayPolicies, String url, int ruleId) {
        this.notification = notification;
        this.type = type;
        this.displayPolicies = displayPolicies;
        this.url = url;
        this.ruleId = ruleId;

    }

    public RuleWrapper(CMSRule rule) {
        this.rule = rule;
        notification = rule.getNotification();
        type = rule.getType();
        displayPolicies = rule.getDisplayPolicy();
        url = rule.getUrl();
        // The id returned by getCmsRuleId comes from CMSRule.getRule here.
        ruleId = rule.getRule();
        price = rule.getPrice();
        barcode = rule.getBarcode();
        sticker = rule.getSticker();
        itemNumber = rule.getItemNumber();
        notificationLong = rule.getNotificationLong();
    }

    public RuleWrapper(Favorite favorite) {
        notification = favorite.getNotification();
        type = favorite.getRuleType();
        displayPolicies = favorite.getDisplayPolicy();
        url = favorite.getUrl();
        ruleId = favorite.getCmsRuleId();
        isActive = favorite.isActive();
        price = favorite.getPrice();
        barcode = favorite.getBarcode();
        sticker = favorite.getSticker();
        itemNumber = favorite.getItemNumber();
        notificationLong = favorite.getNotificationLong();
    }

    /**
     * Copy over the interface; the source's CMS object and distance are not carried over, since
     * Rule exposes neither.
     */
    public RuleWrapper(Rule rule) {
        notification = rule.getNotification();
        type = rule.getRuleType();
        displayPolicies = rule.getDisplayPolicy();
        url = rule.getUrl();
        ruleId = rule.getCmsRuleId();
        isActive = rule.isActive();
        price = rule.getPrice();
        barcode = rule.getBarcode();
        sticker = rule.getSticker();
        itemNumber = rule.getItemNumber();
        notificationLong = rule.getNotificationLong();
    }

    @Override
    public String getNotification() {
        return notification;
    }

    @Override
    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    @Override
    public CMSRule.RuleType getRuleType() {
        return type;
    }

    public void setType(CMSRule.RuleType type) {
        this.type = type;
    }

    public void setDisplayPolicies(CMSRule.DisplayPolicies displayPolicies) {
        this.displayPolicies = displayPolicies;
    }

    @Override
    public CMSRule.DisplayPolicies getDisplayPolicy() {
        return displayPolicies;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int getCmsRuleId() {
        return ruleId;
    }

    public void setCmsRuleId(int cmsRuleId) {
        this.ruleId = cmsRuleId;
    }

    /**
     * Float.MAX_VALUE until setDistance is called, or a parcelled value when the wrapper is read
     * from a parcel.
     */
    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public CMSRule getRule() {
        return rule;
    }

    public void setRule(CMSRule rule) {
        this.rule = rule;
    }

    @Override
    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    @Override
    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    @Override
    public String getSticker() {
        return sticker;
    }

    public void setSticker(String sticker) {
        this.sticker = sticker;
    }

    @Override
    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    @Override
    public String getNotificationLong() {
        return notificationLong;
    }

    public void setNotificationLong(String notificationLong) {
        this.notificationLong = notificationLong;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the wire format. The Parcel constructor reads fields in exactly this
     * order, so a new field must go in the same position in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.distance);
        // A null rule is written as a null marker and reads back as null.
        dest.writeParcelable(this.rule, 0);
        dest.writeString(this.notification);
        // The enums travel as Serializable and are cast back when read; a null enum round-trips as
        // null.
        dest.writeSerializable(this.type);
        dest.writeSerializable(this.displayPolicies);
        dest.writeString(this.url);
        dest.writeInt(this.ruleId);
        // The boolean is stored as 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(this.isActive ? 1 : 0);
        dest.writeString(this.price);
        dest.writeString(this.barcode);
        dest.writeString(this.sticker);
        dest.writeString(this.itemNumber);
        dest.writeString(this.notificationLong);
    }

    protected RuleWrapper(Parcel in) {
        this.distance = in.readFloat();
        // CMSRule's class loader is passed so that the parcelled rule's class can be resolved when
        // it is read.
        this.rule = in.readParcelable(CMSRule.class.getClassLoader());
        this.notification = in.readString();
        this.type = (CMSRule.RuleType) in.readSerializable();
        this.displayPolicies = (CMSRule.DisplayPolicies) in.readSerializable();
        this.url = in.readString();
        this.ruleId = in.readInt();
        this.isActive = in.readInt() == 1;
        this.price = in.readString();
        this.barcode = in.readString();
        this.sticker = in.readString();
        this.itemNumber = in.readString();
        this.notificationLong = in.readString();
    }

    /**
     * Parcelable requires CREATOR to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<RuleWrapper> CREATOR = new Creator<RuleWrapper>() {
        @Override
        public RuleWrapper createFromParcel(Parcel source) {
            return new RuleWrapper(source);
        }

        @Override
        public RuleWrapper[] newArray(int size) {
            return new RuleWrapper[size];
        }
    };
}
