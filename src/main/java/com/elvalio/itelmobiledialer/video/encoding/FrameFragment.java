package com.elvalio.itelmobiledialer.video.encoding;

/**
 * One received piece of an encoded video frame, copied out of the packet buffer.
 */
public class FrameFragment {

    private final byte[] payload;
    /**
     * Both flags stay false until marked, and one fragment may be both start and end.
     */
    private boolean start;
    private boolean end;

    public FrameFragment(byte[] buffer, int offset, int length) {
        // The copy lets the packet buffer be reused for the next receive without changing this
        // fragment.
        payload = new byte[length];
        System.arraycopy(buffer, offset, payload, 0, length);
    }

    public int getLength() {
        return payload.length;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void markStart() {
        start = true;
    }

    public void markEnd() {
        end = true;
    }

    public boolean isStart() {
        return start;
    }

    public boolean isEnd() {
        return end;
    }
}
