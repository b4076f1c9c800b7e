/*
 * Holds a room, corridor, stairs or elevator outline built from one OSM way, with the doors on its
 * nodes. OSMHandler fills its fields.
 */
package com.quasavia.wibeat.sdk.rtls.map.osm;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Room {

    long id;
    ArrayList<LatLng> points;
    ArrayList<Door> doors;
    Type type = Type.ROOM;
    /**
     * All the levels named by the way's level tag, not only the level this Room was filed under.
     */
    int[] levels;

    public long getId() {
        return id;
    }

    public ArrayList<LatLng> getPoints() {
        return points;
    }

    public ArrayList<Door> getDoors() {
        return doors;
    }

    public Type getType() {
        return type;
    }

    public int[] getLevels() {
        return levels;
    }

    public enum Type {
        /**
         * UNKNOWN marks ways that are not rooms; OSMHandler never builds Rooms from them.
         */
        UNKNOWN, ROOM, CORRIDOR, STAIRS, ELEVATOR
    }
}
