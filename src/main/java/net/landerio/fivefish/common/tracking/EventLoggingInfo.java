package net.landerio.fivefish.common.tracking;

import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Represents meta-data about an event including event start time
 * and current event duration.
 *
 */
public class EventLoggingInfo {

    private ArrayList<Object> timedEventIDs;
    private long creationTime;

    public EventLoggingInfo() {
        timedEventIDs = new ArrayList<Object>();
        creationTime = getCurrentTimeStamp();
    }

    /**
     * Milliseconds since this object was created, measured on the elapsedRealtime clock used for
     * both readings.
     */
    public final long getTimeSinceLogStart() {
        long currentTime = getCurrentTimeStamp();
        return currentTime - creationTime;
    }

    private long getCurrentTimeStamp() {
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
        // durations never jump with a user time change.
        return SystemClock.elapsedRealtime();
    }
}
