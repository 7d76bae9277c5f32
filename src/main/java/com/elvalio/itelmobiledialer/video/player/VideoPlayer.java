package com.elvalio.itelmobiledialer.video.player;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Queues the received video frames in arrival order. Showing them is a renderer's work (a decoder
 * drawing on a surface), which this part of the dialer does not hold: a plain stand-in here, the
 * renderer only takes the frames in order with takeFrame while playback runs.
 */
public class VideoPlayer {

    public static boolean isPlaying = false;
    private final BlockingQueue<VideoFrame> frames = new LinkedBlockingQueue<VideoFrame>();
    private volatile boolean playing;

    public void addFrame(VideoFrame frame) {
        // The queue is unbounded, so offer never drops a frame. Frames also queue while playback
        // is stopped.
        frames.offer(frame);
    }

    public void preparePlayback() {
        // the renderer stand-in needs no decoder or surface
    }

    public void startPlayback() {
        playing = true;
    }

    public void stopPlayback() {
        playing = false;
        // Leftover frames are dropped, so a later start only sees frames added after this call.
        frames.clear();
    }

    /**
     * The next frame for the renderer, or null when playback is not running or no frame comes
     * within the timeout.
     */
    public VideoFrame takeFrame(long timeoutMillis) throws InterruptedException {
        return playing ? frames.poll(timeoutMillis, TimeUnit.MILLISECONDS) : null;
    }
}
