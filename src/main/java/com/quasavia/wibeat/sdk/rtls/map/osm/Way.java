/*
 * A parsed OSM way; nodeIDs stays null until its first nd.
 */
package com.quasavia.wibeat.sdk.rtls.map.osm;

import java.util.ArrayList;
import java.util.HashMap;

class Way {

    public long id;
    public ArrayList<Long> nodeIDs;
    public HashMap<String, String> tags = new HashMap<>();
}
