/*
 * Holds a category's numeric id and name read from JSON, ignoring unknown keys. Two categories are
 * equal only when both the id and the name match, and hashCode is built from the same two fields.
 */
package com.quasavia.wibeat.sdk.cloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Category {

	@JsonProperty("uid") private int mID;
	@JsonProperty("name") private String mName;

    public int getID(){ return mID; }
    public String getName(){ return mName; }


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Category category = (Category) o;

		if (mID != category.mID) return false;
		return mName != null ? mName.equals(category.mName) : category.mName == null;
	}

	@Override
	public int hashCode() {
		int result = mID;
		// Uses the usual multiply-by-31 mix. A null name adds 0, which matches equals treating two
		// null names as equal.
		result = 31 * result + (mName != null ? mName.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "Category{" +
				"mID='" + mID + '\'' +
				", mName='" + mName + '\'' +
				'}';
	}
}
