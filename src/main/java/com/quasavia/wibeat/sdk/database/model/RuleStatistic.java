/*
 * Pairs a rule id with a timestamp. The two-argument constructor starts with id -1 for a new
 * record, while the three-argument one takes an existing row id.
 */
package com.quasavia.wibeat.sdk.database.model;

public class RuleStatistic extends BaseModel {

    private int mRuleId;
    private long mTimestamp;

    public RuleStatistic(int ruleId, long timestamp) {
        this(-1, ruleId, timestamp);
    }

    public RuleStatistic(int id, int ruleId, long timestamp) {
		mId = id;
        mRuleId = ruleId;
        mTimestamp = timestamp;
    }
    
    public int getRuleId() {
        return mRuleId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
