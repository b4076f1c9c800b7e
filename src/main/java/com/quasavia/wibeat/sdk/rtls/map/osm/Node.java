/*
 * Holds a parsed OSM node with its coordinates and tags. Equality and hash use the id alone, so
 * two nodes with the same id match whatever their tags or positions.
 */
package com.quasavia.wibeat.sdk.rtls.map.osm;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

class Node {

    public long id;
    public LatLng coordinates;
    public HashMap<String, String> tags = new HashMap<>();

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Node node = (Node) o;

		return id == node.id;

	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
}
