/*
 * Root of a parsed map, whose floors are sorted by level ascending.
 */
package com.quasavia.wibeat.sdk.rtls.map.osm;

import java.util.ArrayList;

public class Venue {

    ArrayList<Floor> floors;

    public ArrayList<Floor> getFloors() {
        return floors;
    }
}
