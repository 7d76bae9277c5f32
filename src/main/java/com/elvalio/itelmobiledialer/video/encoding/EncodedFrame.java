package com.elvalio.itelmobiledialer.video.encoding;

/**
 * One encoded NAL unit waiting to be sent: its bytes, its capture time in milliseconds, whether the
 * ffmpeg encoder made it, and whether its packet carries the RTP marker.
 */
public class EncodedFrame {
    /**
     * A plain holder: callers fill the public fields, and data is kept as given, not copied.
     */
    public byte[] data;
    public long timestamp;
    public boolean fromFfmpeg;
    public boolean marked;
}
