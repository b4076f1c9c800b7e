/*
 * Typed DAO for view statistics, sharing the RuleStatistic model with delivery statistics.
 */
package com.quasavia.wibeat.sdk.database.dao;

import com.quasavia.wibeat.sdk.database.model.RuleStatistic;

public interface IViewStatisticDAO extends IBaseDAO<RuleStatistic> {
}
