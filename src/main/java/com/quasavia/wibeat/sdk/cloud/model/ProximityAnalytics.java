package com.quasavia.wibeat.sdk.cloud.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

/** Report of WiBeat proximity events */
public class ProximityAnalytics {

    /**
     * Held by reference, not copied; later changes to the caller's collection show up in the
     * report.
     */
    private Collection<ProximityEvent> mEvents;

    /** Create report from proximity events */
    public ProximityAnalytics(Collection<ProximityEvent> events) {
        mEvents = events;
    }

    /** Get container with proximity events*/
    @JsonProperty("events")
    public Collection<ProximityEvent> getEvents() {
        return mEvents;
    }

    /**
    * Class with concrete Proximity events
    */
    public static class ProximityEvent {

        private int mWiBeatID;

        private String mWiBeatMAC;

        private CMSRule.Event mEvent;

        private long mTimestamp;

        /**
         * Create Proximity event
         *
         * @param wiBeatID   WiBeat id
         * @param wiBeatMAC  WiBeat MAC address
         * @param event      Event type
         * @param timestamp  Time of event */
        public ProximityEvent(int wiBeatID, String wiBeatMAC, CMSRule.Event event, long timestamp) {
            mWiBeatID = wiBeatID;
            mWiBeatMAC = wiBeatMAC;
            mEvent = event;
            mTimestamp = timestamp;
        }

        /** Get WiBeat id when Proximity event is fired */
        @JsonProperty("wi_beat_id")
        public int getWiBeatID() {
            return mWiBeatID;
        }

        /** Get WiBeat MAC when Proximity event is fired */
        @JsonProperty("mac")
        public String getWiBeatMAC() {
            return mWiBeatMAC;
        }

        /** Get Event type */
        @JsonProperty("event")
        public CMSRule.Event getEvent() {
            return mEvent;
        }

        /** Get Event time */
        @JsonProperty("timestamp")
        public long getTimestamp() {
            return mTimestamp;
        }
    }
}
