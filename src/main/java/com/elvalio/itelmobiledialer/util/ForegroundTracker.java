package com.elvalio.itelmobiledialer.util;

/**
 * Tells the video stream whether a screen of the app is in front again. savedTimestamp is the
 * start time of the last outgoing stream; when resumable, the next stream carries on from it.
 */
public class ForegroundTracker {

    /**
     * Static and shared by every screen and the stream. start and stop only flip this flag and
     * never change savedTimestamp.
     */
    public static boolean resumable = false;
    public static long savedTimestamp = -1;

    /** A screen is back in front: a stopped stream may resume its timestamps. */
    public static void start() {
        resumable = true;
    }

    /** The app left the front: nothing resumes until a screen is back. */
    public static void stop() {
        resumable = false;
    }
}
