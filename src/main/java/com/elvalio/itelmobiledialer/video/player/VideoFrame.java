package com.elvalio.itelmobiledialer.video.player;

/**
 * A whole received video frame for the player; type 0 is H.263+, 2 is H.263.
 */
public class VideoFrame {

    public final byte[] data;
    public final int type;
    public long timestamp = -1;

    public VideoFrame(byte[] buffer, int offset, int length, int type) {
        // The frame keeps its own copy of the bytes, apart from the receive buffer.
        data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, length);
        this.type = type;
    }

    /**
     * The given array is kept as is, so the caller must not reuse it.
     */
    public VideoFrame(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
