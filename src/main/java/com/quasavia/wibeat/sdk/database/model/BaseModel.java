/*
 * Gives every model an int id that starts at -1 until set, and bases equality and hash code on
 * that id and the exact runtime class. As a result, two unsaved objects of the same class compare
 * equal.
 */
package com.quasavia.wibeat.sdk.database.model;

abstract public class BaseModel {

    protected int mId;

    public BaseModel() {
        mId = -1;
    }

    public int getId() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseModel baseModel = (BaseModel) o;

        if (mId != baseModel.mId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mId;
    }
}
