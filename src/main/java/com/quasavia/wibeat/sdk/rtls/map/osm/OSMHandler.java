/*
 * SAX handler that collects OSM nodes by id and ways with their node references and tags as
 * elements open and close. At endDocument it turns ways tagged indoor=level into floors, and
 * room-like ways into rooms and doors grouped by level number. It then attaches those groups to
 * floors and sorts the floors by level. lastNode and lastWay track the element that is currently
 * open. getResult is only meaningful after the parse has finished.
 */
package com.quasavia.wibeat.sdk.rtls.map.osm;

import android.util.LongSparseArray;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class OSMHandler extends DefaultHandler {

    private final String NODE_KEY = "node";
    private final String TAG_KEY = "tag";
    private final String WAY_KEY = "way";
    private final String WAY_NODE_KEY = "nd";
    private final String ID_ATTR_KEY = "id";
    private final String INDOOR_TAG = "indoor";

    /**
     * Nodes are looked up by id only at the end, so a way may reference nodes that appear later in
     * the document.
     */
    private LongSparseArray<Node> nodes;
    private ArrayList<Way> ways;
    /**
     * Null between elements, which is how a tag element decides whether it belongs to a node or to
     * a way.
     */
    private Node lastNode;
    private Way lastWay;

    private Venue venue;
    /**
     * Keyed by level number, filled by fillRoomData and fillDoorData, then copied onto floors of
     * the same level.
     */
    private SparseArray<ArrayList<Room>> rooms = new SparseArray<>();
    private SparseArray<ArrayList<Door>> doors = new SparseArray<>();

    // External entities are never loaded; they resolve to empty content.
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startDocument() throws SAXException {
        // Fresh containers per document, so a reused handler does not mix the results of two
        // parses.
        venue = new Venue();
        nodes = new LongSparseArray<>();
        ways = new ArrayList<>();
    }

    @Override
    public void endDocument() throws SAXException {
        rooms = new SparseArray<>();
        doors = new SparseArray<>();
        // findFloors must run first because findRooms walks venue.floors to attach rooms and
        // doors.
        findFloors();
        findRooms();
        // Ascending by level; for example, levels 2, -1 and 0 end up ordered -1, 0, 2.
        Collections.sort(venue.floors, new Comparator<Floor>() {
            @Override
            public int compare(Floor o1, Floor o2) {
                return Integer.compare(o1.level, o2.level);
            }
        });
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (NODE_KEY.equals(qName)) {
            lastNode = new Node();
            // A missing or malformed id, lat or lon throws here, which ends the whole parse.
            lastNode.id = Long.parseLong(attributes.getValue(ID_ATTR_KEY));
            lastNode.coordinates = new LatLng(Double.valueOf(attributes.getValue("lat")), Double.valueOf(attributes.getValue("lon")));
        } else if (WAY_NODE_KEY.equals(qName)) {
            // An nd outside a way is ignored, and an nd with a non-numeric ref is skipped without
            // failing the parse.
            if (lastWay != null) {
                if(lastWay.nodeIDs == null) {
                    lastWay.nodeIDs = new ArrayList<>();
                }
                try {
                    lastWay.nodeIDs.add(Long.parseLong(attributes.getValue("ref")));
                } catch (NumberFormatException ignore) {}
            }
        } else if (TAG_KEY.equals(qName)) {
            // An open node takes the tag first; a way only gets it when no node is open.
            if (lastNode != null) {
                lastNode.tags.put(attributes.getValue("k"), attributes.getValue("v"));
            } else if (lastWay != null) {
                lastWay.tags.put(attributes.getValue("k"), attributes.getValue("v"));
            }
        } else if (WAY_KEY.equals(qName)) {
            lastWay = new Way();
            lastWay.id = Long.parseLong(attributes.getValue(ID_ATTR_KEY));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (NODE_KEY.equals(qName)) {
            // The node is stored on close, so it already carries all of its nested tags.
            nodes.put(lastNode.id, lastNode);
            lastNode = null;
        } else if (WAY_KEY.equals(qName)) {
            ways.add(lastWay);
            lastWay = null;
        }
    }

    public Venue getResult() {
        return venue;
    }

    /**
     * For each indoor=level way, creates one Floor per level from parseLevel, all sharing the
     * way's id and outline. Ways with fewer than three node references give no floor, and
     * references to unknown nodes are skipped.
     */
    private void findFloors() {
        for(Way way : ways) {
            String level = way.tags.get(INDOOR_TAG);
            if (level != null && level.equals("level")) {
                if(venue.floors == null) {
                    venue.floors = new ArrayList<>();
                }

                int levelArray[] = parseLevel(way);

                for(int l : levelArray) {
                    Floor floor = new Floor();
                    floor.id = way.id;
                    floor.level = l;

                    if(way.nodeIDs != null && way.nodeIDs.size() > 2) {
                        floor.points = new ArrayList<>();

                        for(long nodeId : way.nodeIDs) {
                            Node node = nodes.get(nodeId);
                            if(node != null) {
                                floor.points.add(node.coordinates);
                            }
                        }
                        // A closed way repeats its first node at the end, so A,B,C,A becomes A,B,C
                        // and each corner appears once.
                        int size = floor.points.size()-1;
                        if(floor.points.get(0).equals(floor.points.get(size))) {
                            floor.points.remove(size);
                        }

                        venue.floors.add(floor);
                    }

                }
            }
        }

    }

    private void findRooms() {
        for(Way way : ways) {
            Room.Type type = parseRoomType(way);
            if(type != Room.Type.UNKNOWN) {
                int levels[] = parseLevel(way);
                // Each level gets its own Room object, but all of them share the same levels
                // array.
                for(int level : levels) {
                    Room room = new Room();
                    room.id = way.id;
                    room.levels = levels;
                    room.type = type;
                    // Only ways with at least three node references reach fillRoomData, which is
                    // where rooms get stored.
                    if(way.nodeIDs != null && way.nodeIDs.size() > 2) {
                        fillRoomData(way, room, level);
                    }
                }
            }
        }

        // Floors with the same level number receive the same list objects.
        for(Floor floor : venue.floors) {
            ArrayList<Room> rooms = this.rooms.get(floor.level);
            if(rooms != null) {
                floor.rooms = rooms;
            }

            ArrayList<Door> doors = this.doors.get(floor.level);
            if(doors != null) {
                floor.doors = doors;
            }
        }
    }



    /**
     * The highway tag wins, so a way tagged highway=steps and indoor=corridor becomes STAIRS.
     */
    private Room.Type parseRoomType(Way way) {
        String value = way.tags.get("highway");
        if(value != null) {
            if(value.equals("elevator")) return Room.Type.ELEVATOR;
            if(value.equals("steps")) return Room.Type.STAIRS;
        }
        value = way.tags.get(INDOOR_TAG);
        if(value != null) {
            if(value.equals("room")) return Room.Type.ROOM;
            if(value.equals("corridor")) return Room.Type.CORRIDOR;
        }

        return Room.Type.UNKNOWN;
    }

    /**
     * Missing or empty gives {0}; "0;2" gives {0,2}; "1;x" gives {1,0} because the unparsable
     * entry keeps its default; "1-3" gives {1,2,3}; "-1" gives {-1}; a non-number such as "G"
     * gives {0}.
     */
    private int[] parseLevel(Way way) {
        int[] levelArray;

        String levelTag = way.tags.get("level");
        if(levelTag == null || levelTag.length() == 0) {
            levelArray = new int[]{0};
        } else {
            String splitedLevelTag[] = levelTag.split(";");
            if(splitedLevelTag.length > 1) {
                levelArray = new int[splitedLevelTag.length];
                for (int i = 0; i < splitedLevelTag.length; i++) {
                    try {
                        levelArray[i] = Integer.valueOf(splitedLevelTag[i]);
                    } catch (NumberFormatException er) {}
                }
            } else {
                try {
                    // A range such as "1-3" splits into start, dash and end
                    splitedLevelTag = splitedLevelTag[0].split("(?<=\\d)(?=\\D)|(?<=\\d-)");
                    if (splitedLevelTag.length == 3) {
                        int firstLevel = Integer.valueOf(splitedLevelTag[0]);
                        int lastLevel = Integer.valueOf(splitedLevelTag[2]);
                        levelArray = new int[lastLevel - firstLevel + 1];
                        for (int i = firstLevel, j = 0; i <= lastLevel; i++, j++) {
                            levelArray[j] = i;
                        }
                    } else {
                        levelArray = new int[]{Integer.valueOf(splitedLevelTag[0])};
                    }
                } catch (NumberFormatException e) {
                    levelArray = new int[]{0};
                }
            }
        }
        return levelArray;
    }

    /**
     * Collects coordinates in the way's node order. Each door node is registered with the index
     * its point has at that moment, so a door on the first node gets index 0.
     */
    private void fillRoomData(Way way, Room room, int level) {
        room.points = new ArrayList<>();
        for(long nodeId : way.nodeIDs) {
            Node node = nodes.get(nodeId);
            if(node != null) {
                room.points.add(node.coordinates);
                if(node.tags != null && node.tags.containsKey("door")) {
                    fillDoorData(room, level, node, room.points.size()-1);
                }
            }
        }

        // Same trimming of the repeated closing point as for floors.
        int size = room.points.size()-1;
        if(room.points.get(0).equals(room.points.get(size))) {
            room.points.remove(size);
        }

        // The room is filed under the level being processed, one call per level from findRooms.
        ArrayList<Room> rooms = this.rooms.get(level);
        if(rooms == null) {
            rooms = new ArrayList<>();
            this.rooms.put(level, rooms);
        }
        rooms.add(room);
    }

    /**
     * Doors are matched by node id within one level. The first room to reach a node creates the
     * door and lists it; a different room becomes its second room and lists it too.
     */
    private void fillDoorData(Room room, int level, Node node, int indexInRoom) {

        Door door = findDoor(node.id, level);
        if(door == null) {
            door = new Door();
            door.id = node.id;
            door.coordinates = node.coordinates;
            door.firstRoom = new WeakReference<>(room);
            door.indexInFirstRoom = indexInRoom;

            ArrayList<Door> doors = this.doors.get(level);
            if(doors == null) {
                doors = new ArrayList<>();
                this.doors.put(level, doors);
            }
            doors.add(door);
        } else if (room.doors != null && room.doors.contains(door)) {
            // the node that closes the room repeats its first one, whose door is already added
            return;
        } else {
            door.secondRoom = new WeakReference<>(room);
            door.indexInSecondRoom = indexInRoom;
        }
        if(room.doors == null) {
            room.doors = new ArrayList<>();
        }
        room.doors.add(door);
    }

    /**
     * A linear scan of that level's doors; returns null when the level has no door list yet.
     */
    private Door findDoor(long id, int level) {
        List<Door> doors = this.doors.get(level);
        if(doors == null) return null;
        for(Door door: doors) {
            if(door.id == id) {
                return door;
            }
        }

        return null;
    }
}
