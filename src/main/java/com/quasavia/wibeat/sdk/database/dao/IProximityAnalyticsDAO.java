/*
 * Proximity analytic DAO adding bulk cleanup by row count, by age, and entirely.
 */
package com.quasavia.wibeat.sdk.database.dao;

import com.quasavia.wibeat.sdk.database.model.ProximityAnalytic;

public interface IProximityAnalyticsDAO extends IBaseDAO<ProximityAnalytic> {

    void deleteToLimits();

    void deleteOldEvents();

    void deleteAll();

}
