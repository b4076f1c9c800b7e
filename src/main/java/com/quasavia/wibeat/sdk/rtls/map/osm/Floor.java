/*
 * Holds one level of a venue: the outline from a way tagged indoor=level, plus the rooms and doors
 * that share its level number. Rooms and doors stay null when that level has none.
 */
package com.quasavia.wibeat.sdk.rtls.map.osm;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Floor {

    /**
     * Set to the source way's id, so a way covering several levels yields several Floors with the
     * same id.
     */
    long id;
    ArrayList<LatLng> points;
    int level;

    ArrayList<Room> rooms;
    ArrayList<Door> doors;


    public long getId() {
        return id;
    }

    public ArrayList<LatLng> getPoints() {
        return points;
    }

    public int getLevel() {
        return level;
    }

    public ArrayList<Room> getRooms() {
        return rooms;
    }

    public ArrayList<Door> getDoors() {
        return doors;
    }
}
