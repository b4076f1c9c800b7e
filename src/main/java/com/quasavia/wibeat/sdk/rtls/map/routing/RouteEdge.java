package com.quasavia.wibeat.sdk.rtls.map.routing;

/**
 * Class represented an edge between two nodes of network.
 */
class RouteEdge {

    /**
     * Only the far end of the edge is stored here.
     */
    RouteNode destinationNode;

    /**
     Distance is measured in meters.
     */
    double distance;
}
