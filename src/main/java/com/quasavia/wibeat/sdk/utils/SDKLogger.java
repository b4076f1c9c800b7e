/*
 * Writes SDK log messages to rotating files in the app's private files directory through an
 * anonymous java.util.logging Logger with one FileHandler. Each line is compacted to epoch millis,
 * a one-letter level and the message, and each file starts with a header describing the device,
 * SDK settings and server. getLogFiles lists the written files; release detaches and closes the
 * handler, after which messages no longer reach the files.
 */
package com.quasavia.wibeat.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.quasavia.wibeat.sdk.QuasaviaSDK;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class SDKLogger {

    private static final String FILES_NAME = "syslog";

    private final Logger mLogger = Logger.getAnonymousLogger();

    private File mFileDir;

    private FileHandler mFileHandler;

    public SDKLogger(@NonNull Context context) throws IOException {
        // Defaults: 2 MiB per file, three rotating files, appending to existing logs.
        this(context, 2 * 1024 * 1024, 3, true);
    }

    public SDKLogger(@NonNull Context context, int limit, int count, boolean append) throws IOException {
        // Messages below FINE are discarded, which includes those sent through debug(), logged at
        // FINER.
        mLogger.setLevel(Level.FINE);
        mFileDir = context.getFilesDir();
        // %g is replaced with the rotation generation, giving syslog0.log, syslog1.log and so on;
        // FileHandler also keeps a ".lck" lock file next to them.
        mFileHandler = new FileHandler(mFileDir.getAbsolutePath() + "/" + FILES_NAME + "%g.log", limit, count, append);
        mFileHandler.setFormatter(new LogFormatter());
        mLogger.addHandler(mFileHandler);
    }

    public File[] getLogFiles() {
        return mFileDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Skips the handler's lock file, whose name also contains the base name.
                return filename.contains(FILES_NAME) && !filename.contains("lck");
            }
        });
    }

    public void release() {
        if (mFileHandler != null) {
            mLogger.removeHandler(mFileHandler);
            mFileHandler.close();
            mFileHandler = null;
        }
    }

    public void error(String msg) {
        mLogger.severe(msg);
    }

    public void warning(String msg) {
        mLogger.warning(msg);
    }

    public void info(String msg) {
        mLogger.info(msg);
    }

    public void config(String msg) {
        mLogger.config(msg);
    }

    public void fine(String msg) {
        mLogger.fine(msg);
    }

    public void debug(String msg) {
        mLogger.finer(msg);
    }

    private static class LogFormatter extends Formatter {

        @Override
        public String format(LogRecord record) {
            char logLevel;
            // Matches standard Level values: SEVERE 1000, WARNING 900, INFO 800, CONFIG 700, FINE
            // 500, FINER 400; anything else, such as FINEST, prints as D.
            switch (record.getLevel().intValue()) {
                case 700:
                    logLevel = 'C';
                    break;
                case 1000:
                    logLevel = 'E';
                    break;
                case 900:
                    logLevel = 'W';
                    break;
                case 800:
                    logLevel = 'I';
                    break;
                case 500:
                    logLevel = 'F';
                    break;
                case 400:
                    logLevel = 'D';
                    break;
                default:
                    logLevel = 'D';
            }
            // Produces lines such as "42/W:low battery", with Locale.US keeping the digits ASCII.
            return String.format(Locale.US, "%d/%c:%s\n", record.getMillis(), logLevel, record.getMessage());
        }

        @Override
        public String getHead(Handler h) {
            // Written by the handler at the top of each log file it opens, so every rotated file
            // carries this context.
            return "Vendor: " + Build.BRAND +
                    ", Model: " + Build.MODEL +
                    ", OS: " + Build.VERSION.RELEASE +
                    ", SDK version: " + QuasaviaSDK.SDK_VERSION +
                    ", App version: " + QuasaviaSDK.getAppVersion() +
                    ", Birthday: " + QuasaviaSDK.getBirthDay() +
                    ", Gender: " + QuasaviaSDK.getGenderPolicy() +
                    ", ThirdPartyId: " + QuasaviaSDK.getThirdPartyId() +
                    ", Segments: " + QuasaviaSDK.getSegments() +
                    ", Server: " + QuasaviaSDK.getServerAddress() +
                    "\n";
        }
    }
}
