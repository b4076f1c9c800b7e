/*
 * Read-only view of a rule's display data, such as notification texts, type, display policy, link,
 * price and identifiers.
 */
package com.quasavia.app.pilot.ruleslist;

import com.quasavia.wibeat.sdk.cloud.model.CMSRule;

public interface Rule {

    String getBarcode();

    String getNotification();

    String getNotificationLong();

    CMSRule.RuleType getRuleType();

    CMSRule.DisplayPolicies getDisplayPolicy();

    String getUrl();

    int getCmsRuleId();

    boolean isActive();

    String getPrice();

    String getSticker();

    String getItemNumber();
}
