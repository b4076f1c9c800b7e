/*
 * Checks OSMParser.parse on the plan file stubs/cms/osm/1.osm and on inline OSM text. parse
 * answers through mCallback, which stores the venue or the error; each test idles until one of
 * them is set and then checks it. rooms and doors turn a floor into id-sorted TreeMaps, so a whole
 * floor is compared as one string.
 */
package com.quasavia.wibeat.sdk.rtls.map.osm;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import com.quasavia.app.pilot.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OSMParserTest {

    /**
     * Set by mCallback; JUnit makes a new instance for each test, so both start null.
     */
    private Venue mVenue;
    private Throwable mError;

    private final OSMParser.OSMParserCallback mCallback = new OSMParser.OSMParserCallback() {
        @Override
        public void successfully(Venue venue) {
            mVenue = venue;
        }

        @Override
        public void fail(Throwable ex) {
            mError = ex;
        }
    };

    @Test
    public void planGivesFloorsRoomsAndDoors() throws Exception {
        OSMParser.parse(new File("stubs/cms/osm/1.osm"), mCallback);
        // Waits for either callback, so a failure also ends the wait and shows in the assertion
        // below.
        TestSupport.idleUntil(() -> mVenue != null || mError != null);
        assertNull(mError);

        List<Floor> floors = mVenue.getFloors();
        assertEquals(2, floors.size());
        // Floors come ordered by level, ground first, each with the id of its level outline.
        assertEquals(0, floors.get(0).getLevel());
        assertEquals(101, floors.get(0).getId());
        assertEquals(4, floors.get(0).getPoints().size());
        assertEquals(1, floors.get(1).getLevel());
        assertEquals(102, floors.get(1).getId());

        // Hall, Electronics, Fashion, the main corridor and the stairs, which reach both levels
        assertEquals("{1101=ROOM, 1102=ROOM, 1103=CORRIDOR, 1104=ROOM, 1105=STAIRS}", rooms(floors.get(0)).toString());
        assertEquals("{1105=STAIRS, 1201=ROOM, 1202=CORRIDOR, 1203=ROOM}", rooms(floors.get(1)).toString());

        // each door joins the two ways that share its node, at the node's place in each outline
        assertEquals("{1006=[1101, 1103], 1008=[1102, 1103], 1011=[1103, 1105], 1013=[1103, 1104]}",
                doors(floors.get(0)).toString());
        assertEquals("{1011=[1105, 1202], 2001=[1201, 1202], 2002=[1202, 1203]}", doors(floors.get(1)).toString());
    }

    @Test
    public void doorOnTheNodeThatClosesARoomIsAddedOnce() throws Exception {
        // a corridor, then a room whose outline starts and ends at the door between them
        String osm = "<osm><node id=\"1\" lat=\"50.45\" lon=\"30.5\"/><node id=\"2\" lat=\"50.45\" lon=\"30.501\"/>"
                + "<node id=\"3\" lat=\"50.451\" lon=\"30.501\"/><node id=\"4\" lat=\"50.451\" lon=\"30.5\"/>"
                + "<node id=\"5\" lat=\"50.4505\" lon=\"30.5005\"><tag k=\"door\" v=\"yes\"/></node>"
                + "<way id=\"100\"><nd ref=\"1\"/><nd ref=\"2\"/><nd ref=\"3\"/><nd ref=\"1\"/><tag k=\"indoor\" v=\"level\"/></way>"
                + "<way id=\"200\"><nd ref=\"1\"/><nd ref=\"5\"/><nd ref=\"4\"/><nd ref=\"1\"/><tag k=\"indoor\" v=\"corridor\"/></way>"
                + "<way id=\"300\"><nd ref=\"5\"/><nd ref=\"2\"/><nd ref=\"3\"/><nd ref=\"5\"/><tag k=\"indoor\" v=\"room\"/></way></osm>";
        OSMParser.parse(new ByteArrayInputStream(osm.getBytes(StandardCharsets.UTF_8)), mCallback);
        TestSupport.idleUntil(() -> mVenue != null || mError != null);
        assertNull(mError);

        Floor floor = mVenue.getFloors().get(0);
        // Node 5 lies on corridor 200 and on room 300, so it makes the only door.
        assertEquals("{5=[200, 300]}", doors(floor).toString());
        // getRooms().get(1) is taken as room 300, which lists node 5 first and last yet holds the
        // door once.
        assertEquals(1, floor.getRooms().get(1).getDoors().size());
    }

    @Test
    public void brokenFileFails() throws Exception {
        // The text stops inside an attribute value, so parsing fails: the error callback runs and
        // no venue is given.
        OSMParser.parse(new ByteArrayInputStream("<osm><node id=\"1\" lat=\"50".getBytes(StandardCharsets.UTF_8)), mCallback);
        TestSupport.idleUntil(() -> mVenue != null || mError != null);
        assertNull(mVenue);
        assertTrue(mError != null);
    }

    private static TreeMap<Long, Room.Type> rooms(Floor floor) {
        TreeMap<Long, Room.Type> rooms = new TreeMap<>();
        // A TreeMap sorts by id, so the string does not depend on the order the parser returns
        // rooms in.
        for (Room room : floor.getRooms()) {
            rooms.put(room.getId(), room.getType());
        }
        return rooms;
    }

    /** Door id to the ids of its first and second room, each checked to hold the door's node. */
    private static TreeMap<Long, List<Long>> doors(Floor floor) {
        TreeMap<Long, List<Long>> doors = new TreeMap<>();
        for (Door door : floor.getDoors()) {
            Room first = door.getFirstRoom().get();
            Room second = door.getSecondRoom().get();
            // The door's coordinates must equal the point at its stored index in each room's
            // outline, which checks both indices.
            assertEquals(door.getCoordinates(), first.getPoints().get(door.getIndexInFirstRoom()));
            assertEquals(door.getCoordinates(), second.getPoints().get(door.getIndexInSecondRoom()));
            List<Long> ids = new ArrayList<>();
            ids.add(first.getId());
            ids.add(second.getId());
            doors.put(door.getId(), ids);
        }
        return doors;
    }
}
