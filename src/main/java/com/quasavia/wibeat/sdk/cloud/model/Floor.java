/*
 * Describes one floor of a venue. Jackson fills the annotated fields from JSON. VenueConverter
 * later fills the package-private fields that have no annotation: it turns the GeoJSON outline and
 * center into plain coordinates and attaches this floor's zones and passages.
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
public class Floor implements Serializable{

    @JsonProperty("uid")
    private int uid;

    @JsonProperty("name")
    private String name;

    /**
     * Expected to be a Feature with a Polygon geometry. VenueConverter copies its exterior ring
     * into points and then sets this field to null.
     */
    @JsonProperty("geojson")
    GeoJsonObject geojson;
    List<LngLatAlt> points;

    @JsonProperty("imageExtent")
    private double[] imageExtent;

    @JsonProperty("image")
    private String image;

   @JsonProperty("coefficient")
    private double coefficient;

    @JsonProperty("index")
    private String index;

    @JsonProperty("parent")
    private int parent;

    /**
     * Optional Feature with a Point geometry. When it is present, its coordinates become
     * imgCenter, which getCenter returns.
     */
    @JsonProperty("center")
    GeoJsonObject center = null;

    @JsonProperty("access")
    private String access;

    /**
     * Null until VenueConverter assigns the venue zones whose parent equals this floor's uid.
     * Stays null when the response has no zone list.
     */
    List <Zone> zones = null;
    List <Zone> passages = null;

    //getters
    public List<LngLatAlt> getPoints() {
        return points;
    }

    public String getImage() {
        return image;
    }

    public int getUid() {
        return uid;
    }

    LngLatAlt imgCenter ;

    public LngLatAlt getCenter() {return imgCenter; }

    public double getCoefficient() {
        return coefficient;
    }

    public String getName() {
        return name;
    }

    public String getIndex() {
        return index;
    }

    public int getParent() {
        return parent;
    }

    public String getAccess() {
        return access;
    }

    public List<Zone> getZones() { return zones; }

    public List<Zone> getPassages() {
        return passages;
    }

    public double[] getImageExtent() {
        return imageExtent;
    }
}
