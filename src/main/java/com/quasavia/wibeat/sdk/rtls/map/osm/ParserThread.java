/*
 * Parses OSM XML from a file or a stream with SAX and OSMHandler, away from the caller's thread.
 * The outcome is posted back through a Handler made in the constructor. Each run posts either the
 * venue or the caught exception to the callback.
 */
package com.quasavia.wibeat.sdk.rtls.map.osm;

import android.os.Handler;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

class ParserThread extends Thread {

    private File file;
    private InputStream inputStream;
    private final Handler handler;
    private final OSMParser.OSMParserCallback callback;

    public ParserThread(File file, OSMParser.OSMParserCallback callback) {
        this.file = file;
        this.callback = callback;
        // A Handler made here binds to the constructing thread's Looper, and construction fails on
        // a thread without one.
        this.handler = new Handler();
    }

    public ParserThread(InputStream inputStream, OSMParser.OSMParserCallback callback) {
        this.inputStream = inputStream;
        this.callback = callback;
        this.handler = new Handler();
    }

    @Override
    public void run() {
        try {
            OSMHandler handler = new OSMHandler();

            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            // Each constructor sets only one source; the file is used when present, otherwise the
            // stream.
            if(file != null) {
                parser.parse(file, handler);
            } else {
                parser.parse(inputStream, handler);
            }
            // Read only after parse returns, once endDocument has built and sorted the venue.
            sendResult(handler.getResult());
        } catch (Exception ex) {
            sendFail(ex);
        }
    }

    private void sendResult(final Venue venue) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                callback.successfully(venue);
            }
        });
    }

    private void sendFail(final Throwable error) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                callback.fail(error);
            }
        });
    }
}
