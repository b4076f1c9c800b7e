/*
 * Stores one received notification rule as a Realm object behind the Rule interface. It is laid
 * out like a favorite, but it records addedTime and openedTime instead of an expiry time. Rule
 * type and display policy are persisted as strings and converted back with valueOf in the Rule
 * getters, giving null when unset. Fields marked @Ignore are not stored by Realm.
 */
package com.quasavia.app.pilot.db;

import com.quasavia.app.pilot.ruleslist.Rule;
import com.quasavia.wibeat.sdk.cloud.model.CMSRule;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;

public class Notifications extends RealmObject implements Rule {

    private String notification;
    private String url;
    private String ruleTypeValue;
    @Ignore
    private String ruleType;
    @Ignore
    private String displayPolicy;
    /** Accessible by getDisplayPolicyValue()/setDisplayPolicyValue() */
    private String displayPolicyValue;
    private long addedTime;
    /**
     * New notifications count as active until setActive(false) is called.
     */
    private boolean isActive = true;
    private int cmsRuleId;
    private long removalTime;
    /**
     * Stays 0, the default for a long, until setOpenedTime is called.
     */
    private long openedTime;
    private String price;
    private String barcode;
    private String sticker;
    private String itemNumber;
    private String notificationLong;

    public long getAddedTime() {
        return addedTime;
    }

    public void setAddedTime(long addedTime) {
        this.addedTime = addedTime;
    }

    @Override
    public int getCmsRuleId() {
        return cmsRuleId;
    }

    public void setCmsRuleId(int id) {
        this.cmsRuleId = id;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getNotification() {
        return notification;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public String getRuleTypeValue() {
        return ruleTypeValue;
    }

    public void setRuleTypeValue(String type) {
        this.ruleTypeValue = type;
    }

    @Override
    public CMSRule.RuleType getRuleType() {
        // valueOf needs the stored string to equal a constant name exactly; any other non-null
        // value throws IllegalArgumentException instead of returning null.
        return getRuleTypeValue() != null ? CMSRule.RuleType.valueOf(getRuleTypeValue()) : null;
    }

    public void setRuleType(CMSRule.RuleType type) {
        // The type must be non-null, because toString on null throws NullPointerException.
        this.setRuleTypeValue(type.toString());
    }

    @Override
    public CMSRule.DisplayPolicies getDisplayPolicy() {
        // Same round trip as getRuleType: null when unset, and an unmatched string throws.
        return getDisplayPolicyValue() != null ? CMSRule.DisplayPolicies.valueOf(getDisplayPolicyValue()) : null;
    }

    public void setDisplayPolicy(CMSRule.DisplayPolicies displayPolicy) {
        // Writes the enum's string form into displayPolicyValue, which getDisplayPolicy reads
        // back; null throws NullPointerException.
        this.setDisplayPolicyValue(displayPolicy.toString());
    }

    public void setDisplayPolicyValue(String displayPolicyValue) {
        this.displayPolicyValue = displayPolicyValue;
    }

    public String getDisplayPolicyValue() {
        return displayPolicyValue;
    }

    @Override
    public boolean isActive() {
        return isActive;
    }

    @Override
    public String getPrice() {
        return price;
    }

    @Override
    public String getBarcode() {
        return barcode;
    }

    @Override
    public String getSticker() {
        return sticker;
    }

    @Override
    public String getItemNumber() {
        return itemNumber;
    }

    @Override
    public String getNotificationLong() {
        return notificationLong;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setSticker(String sticker) {
        this.sticker = sticker;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public void setNotificationLong(String notificationLong) {
        this.notificationLong = notificationLong;
    }

    public void setActive(boolean active) {
        this.isActive = active;
    }

    public void setRemovalTime(long time) {
        this.removalTime = time;
    }

    public long getRemovalTime() {
        return removalTime;
    }

    public long getOpenedTime() {
        return openedTime;
    }

    public void setOpenedTime(long time) {
        this.openedTime = time;
    }

}
