/*
 * Describes a door at one OSM node on one level, shared by up to two rooms. OSMHandler fills its
 * package-private fields while it builds rooms. The rooms are held through weak references, so a
 * door does not keep its rooms alive.
 */
package com.quasavia.wibeat.sdk.rtls.map.osm;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;

public class Door {

    long id;
    LatLng coordinates;

    WeakReference<Room> firstRoom;
    /**
     * Stays null until a second, different room on the same level passes through the same node.
     */
    WeakReference<Room> secondRoom;
    /**
     * The position of the door's point in the first room's points list, counted before the closing
     * point is trimmed.
     */
    int indexInFirstRoom;
    int indexInSecondRoom;

    public long getId() {
        return id;
    }

    public LatLng getCoordinates() {
        return coordinates;
    }

    public WeakReference<Room> getFirstRoom() {
        return firstRoom;
    }

    public WeakReference<Room> getSecondRoom() {
        return secondRoom;
    }

    public int getIndexInFirstRoom() {
        return indexInFirstRoom;
    }

    public int getIndexInSecondRoom() {
        return indexInSecondRoom;
    }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Door door = (Door) o;

		if (id != door.id) return false;
		if (indexInFirstRoom != door.indexInFirstRoom) return false;
		if (indexInSecondRoom != door.indexInSecondRoom) return false;
		// WeakReference does not override equals, so the rooms match only when both doors hold the
		// very same reference objects.
		if (firstRoom != null ? !firstRoom.equals(door.firstRoom) : door.firstRoom != null)
			return false;
		if (secondRoom != null ? !secondRoom.equals(door.secondRoom) : door.secondRoom != null)
			return false;
		return coordinates != null ? coordinates.equals(door.coordinates) : door.coordinates == null;

	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR of its high and low halves, which is the same
		// value Long.hashCode gives.
		int result = (int) (id ^ (id >>> 32));
		result = 31 * result + (firstRoom != null ? firstRoom.hashCode() : 0);
		result = 31 * result + (secondRoom != null ? secondRoom.hashCode() : 0);
		result = 31 * result + indexInFirstRoom;
		result = 31 * result + indexInSecondRoom;
		result = 31 * result + (coordinates != null ? coordinates.hashCode() : 0);
		return result;
	}
}
