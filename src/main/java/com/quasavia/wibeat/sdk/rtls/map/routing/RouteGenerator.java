package com.quasavia.wibeat.sdk.rtls.map.routing;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.quasavia.wibeat.sdk.rtls.map.osm.Door;
import com.quasavia.wibeat.sdk.rtls.map.osm.Floor;
import com.quasavia.wibeat.sdk.rtls.map.osm.Room;
import com.quasavia.wibeat.sdk.rtls.map.osm.Venue;
import com.quasavia.wibeat.sdk.utils.Geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * This class generates route on single floor in venue.
 */
public class RouteGenerator {

    /**
     * May be null, in which case generateRoute returns null.
     */
    private final Venue venue;

    /**
     Constructor for {@link RouteGenerator} class.
     @param venue - venue of route
     */
    public RouteGenerator(Venue venue) {
        this.venue = venue;
    }

    /**
     Generate a route on single floor in venue. Route generates on the single floor between two points.
     Route can't be created between two points which are in rooms without connecting doors.
     @param fromFloorLevelIndex - index of floor to start or end route.
     @param fromPoint - start point of floor.
     @param toFloorLevelIndex - index of floor to end or start route.
     @param toPoint - end point of floor.
     @return Route - route between two point on a single floor in venue. If rooms with points are not connected by doors, method return null.
     */
    public Route generateRoute(int fromFloorLevelIndex, @NonNull LatLng fromPoint, int toFloorLevelIndex, @NonNull LatLng toPoint) {

        // Return null if venue missing
        if (venue == null)
            return null;

        // A floor index equal to or past the floor count yields null.
        ArrayList<Floor> allFloors = venue.getFloors();

        // Return null if index of floor is wrong
        if (fromFloorLevelIndex >= allFloors.size())
            return null;
        // Returns reference to current floor
        Floor fromFloor = allFloors.get(fromFloorLevelIndex);

        // Return null if index of floor is wrong
        if (toFloorLevelIndex >= allFloors.size())
            return null;
        // Returns reference to current floor
        Floor toFloor = allFloors.get(toFloorLevelIndex);

        // Finds room where start point located
        Room fromRoom = findRoom(fromPoint, fromFloor);
        // A start point that lies in no room on its floor gives no route.
        if (fromRoom == null) return null;

        // Find room where end point located
        Room toRoom = null;
        // Same search as findRoom, but on toFloor; if rooms overlap, the first in list order wins.
        for (Room room : toFloor.getRooms()) {
            if (Geometry.pointInPolygon(toPoint, room.getPoints())) {
                toRoom = room;
                break;
            }
        }
        if (toRoom == null) return null;

        Route result = null;

        // Is start and end in same room
        if (fromRoom == toRoom) {
            // Same room (compared by identity): a straight segment is tried first. If a wall
            // blocks it, findLineRoute returns null and the graph search below runs.
            result = findLineRoute(fromPoint, toPoint, fromRoom, toFloorLevelIndex);
            if (result != null) return result;
        }

        result = generateFullRoute(fromFloorLevelIndex, fromPoint, toFloorLevelIndex, toPoint, fromRoom, toRoom);

        return result;
    }

    /**
     Main method. Generate a route on single floor in venue. Route generates on the single floor between two points.
     Route can't be created between two points which are in rooms without connecting doors.
     */
    private Route generateFullRoute(int fromFloorLevelIndex, @NonNull LatLng fromPoint, int toFloorLevelIndex, @NonNull LatLng toPoint, Room fromRoom, Room toRoom) {

        // Builds one weighted graph over the room vertices and searches it. Index 0 is fromPoint
        // and the last matrix index is toPoint. Each room's vertices fill one block of slots
        // between them.
        ArrayList<Floor> allFloors = venue.getFloors();

        // Calculate count of nodes in future array of routes
        int countOfPoint = 2;
        // Example: one floor with rooms of 4 and 5 vertices gives countOfPoint = 2 + 9 = 11. The
        // first room uses slots 1 to 4, the second uses 5 to 9, and toPoint is at 10.
        Floor fromFloor = allFloors.get(fromFloorLevelIndex);
        for (Room room : fromFloor.getRooms())
            countOfPoint += room.getPoints().size();
        // Vertices of the destination floor are counted only when it differs from the start floor.
        if (toFloorLevelIndex != fromFloorLevelIndex) {
            Floor toFloor = allFloors.get(toFloorLevelIndex);
            for (Room room : toFloor.getRooms())
                countOfPoint += room.getPoints().size();
        }

        // Create map (key - door, value - first index in adjacency matrix of first room and second index of second room)
        HashMap<Door, Pair<Integer, Integer>> doorsIndex = new HashMap<>();

        // Create array of all points, where first point is start point of route and last point is end point of route
        ArrayList<LatLng> coordinates = new ArrayList<>(countOfPoint);
        // fromPoint must take index 0 because dijkstra starts there. toPoint is appended after all
        // rooms so it lands on the last index.
        coordinates.add(fromPoint);

        // Create adjacency matrix and fill it with special value - 'no way'
        float[][] adjacency = new float[countOfPoint][countOfPoint];
        // -1 means no edge. dijkstra treats any weight >= 0 as an edge, so zero-cost door links
        // remain usable.
        for (float[] path : adjacency)
            Arrays.fill(path, -1);

        // Save next index of points array for future array of new point
        int nextIndexOfPoints = 1;

        // Auxiliary variable
        float[] distance = new float[1];

        // Iterate all rooms in floor
        for (Room curRoom : fromFloor.getRooms()) {
            // Shows that the current room is starting point of route
            boolean isFromRoom = fromRoom.equals(curRoom);
            // Shows that the current room is ending point of route
            boolean isToRoom = toRoom.equals(curRoom);

            // Array of points of room polygon
            ArrayList<LatLng> roomsPoints = curRoom.getPoints();

            // Add first point of room to array of all points
            coordinates.add(roomsPoints.get(0));

            // Iterate all edges of current room
            for (int i = 0; i < roomsPoints.size() - 1; i++) {

                // Save start and end point of current edge
                LatLng fromCurRoomPoint = roomsPoints.get(i);
                // fromCurRoomPoint is vertex i. The start and end points are linked only to room
                // vertices, never directly to doors or to each other.
                LatLng toCurRoomPoint = roomsPoints.get(i + 1);

                // Add end point of current edge to array of points
                coordinates.add(toCurRoomPoint);

                // Populate adjacency matrix with distance between start and end point to right position [i, i+1]
                Location.distanceBetween(fromCurRoomPoint.latitude, fromCurRoomPoint.longitude, toCurRoomPoint.latitude, toCurRoomPoint.longitude, distance);
                // The matrix slot of vertex i is nextIndexOfPoints + i. Consecutive vertices are
                // joined both ways by their distance in meters.
                adjacency[nextIndexOfPoints + i][nextIndexOfPoints + i + 1] = distance[0];
                adjacency[nextIndexOfPoints + i + 1][nextIndexOfPoints + i] = distance[0];

                // Add start point, if current room is starting room
                if (isFromRoom)
                    addWayFromInnerPointToPointInRoom(fromPoint, fromCurRoomPoint, adjacency, 0, nextIndexOfPoints, i, roomsPoints, true);

                // Add end point, if current room is ending room
                if (isToRoom)
                    addWayFromInnerPointToPointInRoom(toPoint, fromCurRoomPoint, adjacency, adjacency.length - 1, nextIndexOfPoints, i, roomsPoints, false);
            }

            // Fill last edge of current room (last point and first point)

            // Save start and end point of current edge
            LatLng fromCurRoomPoint = roomsPoints.get(roomsPoints.size() - 1);
            LatLng toCurRoomPoint = roomsPoints.get(0);

            // Populate adjacency matrix with distance between start and end point to right position
            Location.distanceBetween(fromCurRoomPoint.latitude, fromCurRoomPoint.longitude, toCurRoomPoint.latitude, toCurRoomPoint.longitude, distance);
            // The loop above joins only consecutive vertices, so the closing edge from the last
            // vertex to the first is added here.
            adjacency[nextIndexOfPoints + roomsPoints.size() - 1][nextIndexOfPoints] = distance[0];
            adjacency[nextIndexOfPoints][nextIndexOfPoints + roomsPoints.size() - 1] = distance[0];

            // Add start point, if current room is starting room
            if (isFromRoom)
                addWayFromInnerPointToPointInRoom(fromPoint, fromCurRoomPoint, adjacency, 0, nextIndexOfPoints, roomsPoints.size() - 1, roomsPoints, true);

            // Add end point, if current room is ending room
            if (isToRoom)
                addWayFromInnerPointToPointInRoom(toPoint, fromCurRoomPoint, adjacency, adjacency.length - 1, nextIndexOfPoints, roomsPoints.size() - 1, roomsPoints, false);

            // Get all doors for current room
            ArrayList<Door> doors = curRoom.getDoors();
            // A room whose door list is null gets no links to other rooms.
            if (doors != null)
                // Iterate all doors
                for (Door door : doors) {
                    // Save index of door for future manipulations in adjacency matrix
                    int doorIndex = nextIndexOfPoints;
                    // Door indices are vertex positions in each room's point list, so the door
                    // shares that vertex's matrix slot. A room that is not the first room is taken
                    // as the second.
                    if (curRoom.equals(door.getFirstRoom().get()))
                        doorIndex += door.getIndexInFirstRoom();
                    else
                        doorIndex += door.getIndexInSecondRoom();

                    // Both rooms must yield an equal Door key. The first room seen stores (slot,
                    // -1), and the second fills in its own slot.
                    Pair<Integer, Integer> indexesOfDoor = doorsIndex.get(door);
                    if (indexesOfDoor != null) {
                        doorsIndex.put(door, new Pair<>(indexesOfDoor.first, doorIndex));
                    } else {
                        doorsIndex.put(door, new Pair<>(doorIndex, -1));
                    }

                    // Iterate all points of current room
                    for (int i = 0; i < roomsPoints.size(); i++) {

                        // Determine direct way from door to angular in current room
                        addWayFromDoorPointToPointInRoom(door.getCoordinates(), roomsPoints.get(i), adjacency,
                                doorIndex, nextIndexOfPoints, i, roomsPoints);
                    }
                }

            // Shift for next index of new array of polygons
            nextIndexOfPoints += roomsPoints.size();
        }

        // Add end point of route
        coordinates.add(toPoint);

        // Cycle by doors in doors array
        for (Pair<Integer, Integer> doorIndex : doorsIndex.values()) {
            // Check, is door used in other room in floor
            if (doorIndex.second != -1) {
                // A door shared by two rooms on this floor links its two slots at zero cost, so
                // passing through it adds no distance. Doors seen in only one room stay unlinked.
                adjacency[doorIndex.first][doorIndex.second] = 0;
                adjacency[doorIndex.second][doorIndex.first] = 0;
            }
        }

        // Find cheapest path in graph
        return dijkstra(coordinates, adjacency, toFloorLevelIndex);
    }

    /**
     Method finds route, if start and end point located in same room.
     */
    @Nullable
    private Route findLineRoute(@NonNull LatLng fromPoint, @NonNull LatLng toPoint, Room room, int toFloorLevelIndex) {
        // Collection of points of room polygon
        ArrayList<LatLng> roomsPoints = room.getPoints();

        // The segment is tested against every polygon edge, including the closing one. Any
        // crossing returns null, so the caller falls back to the graph.
        boolean findWayToPoint = true;
        // Check intersections line and edges of polygon. Without start and end polygon edge
        for (int i = 0; i < roomsPoints.size() - 1; i++) {
            LatLng fromPointOfRoom = roomsPoints.get(i);
            LatLng toPointOfRoom = roomsPoints.get(i + 1);

            if (Geometry.segmentIntersect(fromPoint, toPoint, fromPointOfRoom, toPointOfRoom)) {
                findWayToPoint = false;
                break;
            }
        }

        LatLng fromPointOfRoom = roomsPoints.get(0);
        LatLng toPointOfRoom = roomsPoints.get(roomsPoints.size() - 1);

        // Check intersections line and start edge of polygon
        if (findWayToPoint && Geometry.segmentIntersect(fromPoint, toPoint, fromPointOfRoom, toPointOfRoom))
            findWayToPoint = false;

        Route route = null;
        if (findWayToPoint) {
            ArrayList<LatLng> pointsOfRoute = new ArrayList<>(2);
            pointsOfRoute.add(fromPoint);
            pointsOfRoute.add(toPoint);

            route = new Route();
            route.floorsPath = new HashMap<>();
            // The straight route is stored under the destination floor index.
            route.floorsPath.put(toFloorLevelIndex, pointsOfRoute);

            float[] fDistance = new float[1];
            Location.distanceBetween(fromPoint.latitude, fromPoint.longitude, toPoint.latitude, toPoint.longitude, fDistance);
            route.distance = fDistance[0];
        }

        return route;
    }

    /**
     Finds the shortest path in network using Dijkstra algorithm (with matrix, memory = O(n^2))
     */
    @Nullable
    private Route dijkstra(ArrayList<LatLng> coordinates, float[][] adjacency, int toFloorLevelIndex) {

        // Matrix-scan Dijkstra that takes O(n^2) time. Index 0 is the source and the last index is
        // the target.
        int countOfPoints = coordinates.size();

        double[] shortestDistance = new double[countOfPoints];
        Arrays.fill(shortestDistance, Double.MAX_VALUE);
        // Start point located on index 0
        shortestDistance[0] = 0;

        int[] shortestPath = new int[countOfPoints];
        Arrays.fill(shortestPath, -1);

        boolean[] visitedPoints = new boolean[countOfPoints];

        int currentPoint = 0;
        while (currentPoint != -1) {

            int nearestPoint = -1;
            // This starts at Float.MAX_VALUE, which is below the Double.MAX_VALUE fill, so
            // unreached points are never picked. When nothing reachable is left, nearestPoint
            // stays -1 and the loop ends.
            double nearestPointWeight = Float.MAX_VALUE;

            for (int i = 0; i < countOfPoints; i++) {
                if (i == currentPoint || visitedPoints[i])
                    continue;

                // The test uses >= 0 so that zero-cost door links relax like any other edge.
                if (adjacency[currentPoint][i] >= 0) {
                    if (shortestDistance[i] > shortestDistance[currentPoint] + adjacency[currentPoint][i]) {
                        shortestDistance[i] = shortestDistance[currentPoint] + adjacency[currentPoint][i];
                        shortestPath[i] = currentPoint;
                    }
                }

                if (shortestDistance[i] < nearestPointWeight) {
                    nearestPoint = i;
                    nearestPointWeight = shortestDistance[i];
                }
            }

            visitedPoints[currentPoint] = true;
            currentPoint = nearestPoint;
        }

        Route result = null;
        // The predecessor of the last index stays -1 if the target was never reached, and then
        // null is returned.
        int currentIndex = countOfPoints - 1;
        // Path existed
        if (shortestPath[currentIndex] != -1) {
            double length = 0;
            LinkedList<Integer> indexes = new LinkedList<>();
            indexes.add(currentIndex);
            // Follows predecessors back to index 0, summing the stored edge weights to get the
            // length in meters.
            while (currentIndex != 0) {
                length += adjacency[shortestPath[currentIndex]][currentIndex];
                currentIndex = shortestPath[currentIndex];
                indexes.addFirst(currentIndex);
            }

            ArrayList<LatLng> points = new ArrayList<>(indexes.size());
            for (int i = 0; i < indexes.size(); i++) {
                points.add(coordinates.get(indexes.get(i)));
            }

            result = new Route();
            result.floorsPath = new HashMap<>();
            // The whole path is stored under the destination floor index.
            result.floorsPath.put(toFloorLevelIndex, points);
            result.distance = length;
        }
        return result;
    }

    /**
     Method that adds a direct way from point in polygon to another point in polygon in adjacency matrix.
     */
    private void addWayFromInnerPointToPointInRoom(LatLng startPoint, LatLng endPoint, float[][] adjacency,
                                                   int indexOfStartPoint, int indexOfPoint, int fIndexOfPoint, ArrayList<LatLng> points, boolean fromInnerPoint) {

        // Edges that contain endPoint are skipped because the segment always meets them at that
        // vertex. The check uses identity, so it depends on endPoint being the object taken from
        // points.
        boolean findWayToPoint = true;
        // Check intersections line and edges of polygon. Without start and end polygon edge
        for (int i = 0; i < points.size() - 1; i++) {
            LatLng p = points.get(i);
            LatLng f = points.get(i + 1);

            if (endPoint == p || endPoint == f)
                continue;

            if (Geometry.segmentIntersect(startPoint, endPoint, p, f)) {
                findWayToPoint = false;
                break;
            }
        }

        LatLng p = points.get(0);
        LatLng f = points.get(points.size() - 1);

        // Check intersections line and start edge of polygon
        if (findWayToPoint && endPoint != p && endPoint != f && Geometry.segmentIntersect(startPoint, endPoint, p, f))
            findWayToPoint = false;

        // With fromInnerPoint true, a one-way edge from indexOfStartPoint to the vertex is added; with
        // false, an edge from the vertex to indexOfStartPoint. One direction is enough because the
        // search only leaves index 0 and only arrives at the last index.
        if (findWayToPoint) {
            float[] distance = new float[1];
            Location.distanceBetween(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude, distance);
            if (fromInnerPoint) {
                adjacency[indexOfStartPoint][indexOfPoint + fIndexOfPoint] = distance[0];
            } else {
                adjacency[indexOfPoint + fIndexOfPoint][indexOfStartPoint] = distance[0];
            }
        }
    }

    /**
     Method for adding direct way from door of room to another her angular.
     */
    private void addWayFromDoorPointToPointInRoom(LatLng startPoint, LatLng endPoint, float[][] adjacency,
                                                  int indexOfStartPoint, int indexOfPoint, int fIndexOfEndPoint, ArrayList<LatLng> points) {

        // startPoint is compared by identity as well, so edges at the door are skipped only when
        // the door's coordinate object is the one held in points.
        boolean findWayToPoint = true;
        // Check intersections line and edges of polygon. Without start and end polygon edge
        for (int i = 0; i < points.size() - 1; i++) {
            LatLng p = points.get(i);
            LatLng f = points.get(i + 1);

            if (endPoint == p || endPoint == f || startPoint == p || startPoint == f)
                continue;

            if (Geometry.segmentIntersect(startPoint, endPoint, p, f)) {
                findWayToPoint = false;
                break;
            }
        }

        LatLng p = points.get(0);
        LatLng f = points.get(points.size() - 1);

        // Check intersections line and start edge of polygon
        if (findWayToPoint && endPoint != p && endPoint != f && startPoint != p && startPoint != f &&
                Geometry.segmentIntersect(startPoint, endPoint, p, f))
            findWayToPoint = false;

        if (findWayToPoint) {
            // A segment between two vertices can cross no edge yet still lie outside a concave
            // room; the midpoint test rejects such segments. Accepted links are added in both
            // directions.
            LatLng pointM = new LatLng((startPoint.latitude + endPoint.latitude) / 2, (startPoint.longitude + endPoint.longitude) / 2);
            if (Geometry.pointInPolygon(pointM, points)) {
                float[] distance = new float[1];
                Location.distanceBetween(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude, distance);

                adjacency[indexOfStartPoint][indexOfPoint + fIndexOfEndPoint] = distance[0];
                adjacency[indexOfPoint + fIndexOfEndPoint][indexOfStartPoint] = distance[0];
            }
        }
    }

    /**
     Method for finding room where point is located.
     @param point - target point
     @param level - floor that contain a room
     @return Room - room of floor, that contain target point.
     */
    private Room findRoom(@NonNull LatLng point, Floor level) {
        // Returns the first room in list order whose polygon contains the point, or null if the
        // point lies in no room.
        for (Room room : level.getRooms()) {
            if (Geometry.pointInPolygon(point, room.getPoints())) {
                // Room find
                return room;
            }
        }
        return null;
    }
}
