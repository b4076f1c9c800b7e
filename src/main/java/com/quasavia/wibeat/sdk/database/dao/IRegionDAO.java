/*
 * Region DAO that adds replacing all stored regions from a list.
 */
package com.quasavia.wibeat.sdk.database.dao;

import com.quasavia.wibeat.sdk.database.model.Region;

import java.util.List;

public interface IRegionDAO extends IBaseDAO<Region> {
    boolean replaceAll(List<Region> regions);
}
