package com.quasavia.wibeat.sdk.rtls.map.routing;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Path points for each floor index are ordered from the start of the route to its end.
 */
public class Route {

    /**
     Map where key is index of floor and value is list of points of path.
     */
    Map<Integer, List<LatLng>> floorsPath;

    /**
     Distance in meters.
     */
    double distance;

    public Map<Integer, List<LatLng>> getFloorsPath() {
        return floorsPath;
    }

    /**
     * This is a key set view of floorsPath; routes from RouteGenerator hold only the destination
     * floor.
     */
    public Set<Integer> getFloorPositions() {
        return floorsPath.keySet();
    }

    public double getDistance() {
        return distance;
    }
}
