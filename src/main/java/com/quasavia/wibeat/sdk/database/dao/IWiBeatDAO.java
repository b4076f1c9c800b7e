/*
 * WiBeat DAO with whole-list replacement and clearing; its model comes from the cloud package.
 */
package com.quasavia.wibeat.sdk.database.dao;

import com.quasavia.wibeat.sdk.cloud.model.WiBeat;

import java.util.List;

public interface IWiBeatDAO extends IBaseDAO<WiBeat> {

    boolean replaceAll(List<WiBeat> wiBeats);

    void clear();
}
