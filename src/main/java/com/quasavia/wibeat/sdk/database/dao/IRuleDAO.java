/*
 * Rule DAO adding a last-show-time update by rule id and a batch update over several rule ids.
 */
package com.quasavia.wibeat.sdk.database.dao;

import com.quasavia.wibeat.sdk.database.model.Rule;

public interface IRuleDAO extends IBaseDAO<Rule> {
    boolean updateLastShowTime(int ruleId, long LastShowTime);

    boolean setRulesToUsed(int[] usedRuleIds);
}
