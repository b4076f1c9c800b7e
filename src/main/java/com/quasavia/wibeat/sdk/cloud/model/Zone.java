/*
 * Holds one zone or passage of a floor. Jackson fills the annotated fields. VenueConverter later
 * fills points from geojson and attaches the zone to the floor whose uid equals parent.
 */
package com.quasavia.wibeat.sdk.cloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.geojson.GeoJsonObject;
import org.geojson.LngLatAlt;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Zone implements Serializable {

    @JsonProperty("uid")
    private int uid;

    @JsonProperty("name")
    private String name;

    @JsonProperty("geojson")
    GeoJsonObject geojson;
    /**
     * Exterior ring of the Polygon in geojson. VenueConverter sets it and then sets geojson to
     * null.
     */
    List <LngLatAlt> points;

    @JsonProperty("parent")
    private int parent;

    @JsonProperty("access")
    private String access;

    //getters
    public List<LngLatAlt> getPoints() {
        return points;
    }

    public int getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public int getParent() {
        return parent;
    }

    public String getAccess() {
        return access;
    }

}
