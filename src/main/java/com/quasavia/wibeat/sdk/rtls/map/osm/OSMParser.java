/*
 * Static entry points that parse an OSM file or stream on a new ParserThread and report back
 * through the callback. The callback runs on the calling thread, which needs a Looper because
 * ParserThread creates a Handler there.
 */
package com.quasavia.wibeat.sdk.rtls.map.osm;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.InputStream;

public final class OSMParser {

    private OSMParser() {
    }

    public static void parse(@NonNull File file, @NonNull OSMParserCallback callback) {
        new ParserThread(file, callback).start();
    }

    public static void parse(@NonNull InputStream inputStream, @NonNull OSMParserCallback callback) {
        new ParserThread(inputStream, callback).start();
    }

    public interface OSMParserCallback {
        /**
         * Receives the venue built by OSMHandler; fail receives any exception raised during
         * parsing.
         */
        void successfully(Venue venue);

        void fail(Throwable ex);
    }

}
