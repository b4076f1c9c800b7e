package com.quasavia.wibeat.sdk.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Geometry {

    /**
     * Check if two segments have intersection point
     *
     * @param p1 start point of first segment
     * @param p2 end point of first segment
     * @param p3 start point of second segment
     * @param p4 end point of second segment
     *
     * @return true if segment have intersection
     */
    public static boolean segmentIntersect(LatLng p1, LatLng p2, LatLng p3, LatLng p4) {
        // d1 and d2 give the sides of p1 and p2 relative to line p3-p4, and d3 and d4 the sides of
        // p3 and p4 relative to p1-p2. Zero means collinear.
        double d1 = direction(p3, p4, p1);
        double d2 = direction(p3, p4, p2);
        double d3 = direction(p1, p2, p3);
        double d4 = direction(p1, p2, p4);

        // A proper crossing needs each segment's ends strictly on opposite sides of the other's
        // line. The remaining terms accept collinear endpoints that lie within the other segment,
        // so touching counts as intersecting.
        return  ( ( (d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0) ) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0)) ) ||
                (d1 == 0 && onSegment(p3, p4, p1)) ||
                (d2 == 0 && onSegment(p3, p4, p2)) ||
                (d3 == 0 && onSegment(p1, p2, p3)) ||
                (d4 == 0 && onSegment(p1, p2, p4));
    }

    /**
     * Cross product of (p2 - p1) and (p3 - p1), with latitude as x and longitude as y; the sign
     * gives the side. Example: p1=(0,0), p2=(1,0), p3=(0,1) gives 1.
     */
    private static double direction(LatLng p1, LatLng p2, LatLng p3){
        return (p2.latitude - p1.latitude) * (p3.longitude - p1.longitude) - (p3.latitude - p1.latitude) * (p2.longitude - p1.longitude);
    }

    /**
     * Check the min and max of the point
     * where p1 and p2 are segment points and p3 is intersect point for two line
     *
     * @return true if intersection point is in segment
     */
    private static boolean onSegment(LatLng p1, LatLng p2, LatLng p3) {
        // Only a bounding-box test. It is enough because callers use it only when the point is
        // already collinear (direction == 0).
        if (p3.latitude < Math.min(p1.latitude, p2.latitude) || p3.latitude > Math.max(p1.latitude, p2.latitude) ||
                p3.longitude < Math.min(p1.longitude, p2.longitude) || p3.longitude > Math.max(p1.longitude, p2.longitude))
            return false;
        return true;
    }

    /**
     * Winding number test.
     *
     * Return: false = point is outside the polygon;</br>
     * Return: true = point is inside the polygon;</br>
     */
    static public boolean pointInPolygon(LatLng point, List<LatLng> polygon) {
        // Indexed [y < 0][x < 0] around the query point, this numbers the quadrants 0..3
        // counterclockwise: 0 is x>=0,y>=0, 1 is x<0,y>=0, 2 is x<0,y<0, 3 is x>=0,y<0.
        int[][] quadrantPattern = {
                {0, 1},
                {3, 2}
        };
        // Fewer than three vertices enclose no area.
        if (polygon.size() < 3) return false;
        // Starting from the last vertex includes the closing edge, so the list need not repeat its
        // first point.
        LatLng predPt = polygon.get(polygon.size() - 1);
        double predPtX = predPt.latitude - point.latitude;
        double predPtY = predPt.longitude - point.longitude;
        int predQuadrant = quadrantPattern[toInt(predPtY < 0)][toInt(predPtX < 0)];
        int windingNumber = 0;
        for (LatLng currentPoint : polygon) {
            double curPtX = currentPoint.latitude;
            double curPtY = currentPoint.longitude;
            curPtX -= point.latitude;
            curPtY -= point.longitude;
            int quadrant = quadrantPattern[toInt(curPtY < 0)][toInt(curPtX < 0)];
            // Only passing between quadrants 3 and 0 changes the count. A jump of 3 does so
            // directly. For a jump of 2, the sign of the cross product tells whether the edge went
            // through that boundary.
            switch (quadrant - predQuadrant) {
                case 2:
                    if (!(predPtX * curPtY >= predPtY * curPtX)) windingNumber--;
                    break;
                case 3:
                    --windingNumber;
                    break;
                case -2:
                    if (predPtX * curPtY >= predPtY * curPtX) ++windingNumber;
                    break;
                case -3:
                    ++windingNumber;
                    break;
                default:
                    break;
            }
            predPtX = curPtX;
            predPtY = curPtY;
            predQuadrant = quadrant;
        }
        // Any nonzero winding counts as inside, in either vertex orientation.
        if (windingNumber == 0) {
            return false;
        } else {
            return true;
        }
    }

    private static int toInt(boolean b) {
        return b ? 1 : 0;
    }

}
