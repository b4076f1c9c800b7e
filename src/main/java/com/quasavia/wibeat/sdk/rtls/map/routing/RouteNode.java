package com.quasavia.wibeat.sdk.rtls.map.routing;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Class represented node of network.
 */
class RouteNode {

    LatLng coordinate;

    /**
     * Starts empty; RouteGenerator does not use this class.
     */
    ArrayList<RouteEdge> edges = new ArrayList<>();
}
