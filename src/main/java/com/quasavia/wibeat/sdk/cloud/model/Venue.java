/*
 * Top-level venue response. It holds the floors plus flat lists of zones and passages that
 * VenueConverter moves onto the matching floors.
 */
package com.quasavia.wibeat.sdk.cloud.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
/**
 * Root class for data model
 * Schema:
 * Venue:
 *          |-> Floor[]
 * Floor:   |-> Zone[]
 *          |-> Passage[]
 */
public class Venue implements Serializable {

    @JsonProperty("floors")
    private List<Floor> floors = null;

    /**
     * Package-private so VenueConverter can read it, then clear it once each zone is attached to
     * its floor.
     */
    @JsonProperty("zones")
    List<Zone> zones = null;

    @JsonProperty("passages")
    List<Zone> passages = null;

    @JsonProperty("floors")
    public List<Floor> getFloors() {
        return floors;
    }

}
