/*
 * Builds each DAO over the SQLiteDatabase held by a SQLiteDatabaseWrapper and hands it back as its
 * interface type, keeping the implementation classes out of callers' code.
 */
package com.quasavia.wibeat.sdk.database.dao;

import com.quasavia.wibeat.sdk.database.SQLiteDatabaseWrapper;

public class DAOFactory {

    public static IRegionDAO createRegionDAO(SQLiteDatabaseWrapper databaseWrapper) {
        // A null wrapper yields null instead of an exception, so callers must check the result;
        // every method here uses the same check.
        return (databaseWrapper == null) ? null : new RegionDAO(databaseWrapper.getDatabase());
    }

    public static IRuleDAO createRuleDAO(SQLiteDatabaseWrapper databaseWrapper) {
        return (databaseWrapper == null) ? null : new RuleDAO(databaseWrapper.getDatabase());
    }

    public static IDeliveryStatisticDAO createDeliveryStatisticDAO(SQLiteDatabaseWrapper databaseWrapper) {
        return (databaseWrapper == null) ? null : new DeliveryStatisticDAO(databaseWrapper.getDatabase());
    }

    public static IViewStatisticDAO createViewStatisticDAO(SQLiteDatabaseWrapper databaseWrapper) {
        return (databaseWrapper == null) ? null : new ViewStatisticDAO(databaseWrapper.getDatabase());
    }

    public static IWiBeatDAO createWiBeatDAO(SQLiteDatabaseWrapper databaseWrapper) {
        return (databaseWrapper == null) ? null : new WiBeatDAO(databaseWrapper.getDatabase());
    }

    public static IProximityAnalyticsDAO createProximityAnalyticsDAO(SQLiteDatabaseWrapper wrapper) {
        // ProximityAnalyticsDAO passes the database to DBContentProvider, which throws
        // NullPointerException if getDatabase() returns null.
        return (wrapper == null) ? null : new ProximityAnalyticsDAO(wrapper.getDatabase());
    }
}
