/*
 * Represents a WiBeat built either from JSON fields or directly from values. Its identity is the
 * base model's equality plus the MAC address. The geojson field holds raw GeoJSON until
 * WiBeatConverter replaces it with the point coordinates in coordinates.
 */
package com.quasavia.wibeat.sdk.cloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.quasavia.wibeat.sdk.database.model.BaseModel;

import java.io.Serializable;

import org.geojson.GeoJsonObject;
import org.geojson.LngLatAlt;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WiBeat extends BaseModel implements Serializable {

    @JsonProperty("uid")
    private int uId = -1;

    @JsonProperty("name")
    private String name;

    @JsonProperty("major")
    private int major;

    @JsonProperty("minor")
    private int minor;

    @JsonProperty("uuid")
    private String uuid;

    @JsonProperty("mac")
    private String mac;

    /**
     * Receives the JSON parent key, which getFloorId exposes.
     */
    @JsonProperty("parent")
    private int floorId;

    @JsonProperty("geojson")
    GeoJsonObject geojson;

    LngLatAlt coordinates;

    public WiBeat(){}

    /**
     * Takes coordinates directly instead of GeoJSON, so objects built here leave geojson null.
     */
    public WiBeat(int uId, LngLatAlt coordinates, String name, int floorId, int major, int minor, String uuid, String mac){

        this.coordinates = coordinates;
        this.name = name;
        this.floorId =floorId;
        this.uId = uId;
        this.minor = minor;
        this.major = major;
        this.uuid = uuid;
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public int getFloorId() {
        return floorId;
    }

    public int getUId() {
        return uId;
    }

    public int getMinor() {
        return minor;
    }

    public int getMajor() {
        return major;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMac() {
        return mac;
    }

    public LngLatAlt getCoordinates() {
        return coordinates;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Checks the base model's equality first, then requires equal MAC addresses, with two null
        // MACs counting as equal. Name, ids and coordinates are not compared.
        if (!super.equals(o)) return false;

        WiBeat wiBeat = (WiBeat) o;

        return mac != null ? mac.equals(wiBeat.mac) : wiBeat.mac == null;

    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Combines the base hash with the MAC hash, where a null MAC adds 0. This covers the same
        // fields equals compares.
        result = 31 * result + (mac != null ? mac.hashCode() : 0);
        return result;
    }
}
