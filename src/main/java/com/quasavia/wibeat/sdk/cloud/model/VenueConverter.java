/*
 * Turns a response body into a Venue whose geometry is reduced to coordinate lists and whose zones
 * and passages sit under their floors. Jackson parses the body first. Then bindingCoordinates
 * reads the GeoJSON of floors, zones and passages, and bindingZones spreads the flat lists across
 * the floors. The coordinate step must come first, because bindingZones sets the venue's zone and
 * passage lists to null.
 */
package com.quasavia.wibeat.sdk.cloud.model;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.geojson.Feature;
import org.geojson.Point;
import org.geojson.Polygon;

import retrofit2.Converter;

class VenueConverter implements Converter<ResponseBody, Venue>
{
    private final ObjectMapper mObjectMapper = new ObjectMapper();

    @Override
    public Venue convert(ResponseBody value) throws IOException
    {
        final Venue venueInfoResponse = mObjectMapper.readValue(value.byteStream(), Venue.class);

        //fill floor.points, floor.imgCenter, zone and passage points
        bindingCoordinates(venueInfoResponse);

        //fill floor.zones , floor.passages
        bindingZones(venueInfoResponse);

        return venueInfoResponse;
    }

    private void bindingCoordinates (final Venue venueInfoResponse)
    {
        // Fill non-jackson fields
        if(venueInfoResponse.getFloors() != null)
            for (Floor floor : venueInfoResponse.getFloors()) {

                // Assumes the GeoJSON is a Feature holding a Polygon. Any other shape throws
                // ClassCastException, and a missing geojson throws NullPointerException.
                floor.points = ((Polygon)((Feature)floor.geojson).getGeometry()).getExteriorRing();
                floor.geojson = null; // it just unused data

                // A center is optional; without one, imgCenter stays null.
                if(floor.center != null) {
                    floor.imgCenter = ((Point) ((Feature) floor.center).getGeometry()).getCoordinates();
                }
            }

        if(venueInfoResponse.zones != null)
            for (Zone zone : venueInfoResponse.zones) {
                zone.points = ((Polygon)((Feature)zone.geojson).getGeometry()).getExteriorRing();
                zone.geojson = null; // it just unused data
            }

        if(venueInfoResponse.passages != null)
            for (Zone passage : venueInfoResponse.passages) {
                passage.points = ((Polygon)((Feature)passage.geojson).getGeometry()).getExteriorRing();
                passage.geojson = null; // it just unused data
            }
    }

    private void bindingZones (final Venue venueInfoResponse)
    {
        if(venueInfoResponse.getFloors() != null) {
            for (Floor floor : venueInfoResponse.getFloors()) {

                //bind zones
                ArrayList<Zone> tempZonesList = new ArrayList<Zone>();

                if (venueInfoResponse.zones != null) {
                    for (Zone zone : venueInfoResponse.zones) {
                        // Matches each zone's parent id against the floor uid. With floors 1 and 2
                        // and zone parents 1, 2, 1, floor 1 gets two zones and floor 2 gets one. A
                        // zone whose parent matches no floor's uid is dropped.
                        if (zone.getParent() == floor.getUid()) {
                            tempZonesList.add(zone);
                        }
                    }
                    // Assigned only when the venue has a zone list. Otherwise the floor keeps null
                    // rather than an empty list.
                    floor.zones = tempZonesList;
                }

                //bind passages
                tempZonesList = new ArrayList<Zone>();

                if (venueInfoResponse.passages != null) {
                    for (Zone zone : venueInfoResponse.passages) {
                        if (zone.getParent() == floor.getUid()) {
                            tempZonesList.add(zone);
                        }
                    }
                    floor.passages = tempZonesList;
                }
            }
            //clear zones and passages
            venueInfoResponse.zones = null;
            venueInfoResponse.passages = null;
        }
    }

}
