/*
 * CRUD contract shared by every DAO, with rows identified by the model's integer _id.
 */
package com.quasavia.wibeat.sdk.database.dao;

import com.quasavia.wibeat.sdk.database.model.BaseModel;

import java.util.List;

interface IBaseDAO<T extends BaseModel>{
    long insert(T model);

    T fetchById(int id);

    boolean update(T model);

    boolean delete(T model);

    List<T> fetchAll();
}
