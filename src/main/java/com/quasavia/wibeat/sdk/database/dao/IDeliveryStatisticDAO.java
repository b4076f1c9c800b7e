/*
 * Typed DAO for delivery statistics, adding nothing beyond the base operations.
 */
package com.quasavia.wibeat.sdk.database.dao;

import com.quasavia.wibeat.sdk.database.model.RuleStatistic;

public interface IDeliveryStatisticDAO extends IBaseDAO<RuleStatistic> {
}
