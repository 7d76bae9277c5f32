/*
 * Holds NAL units sorted by sequence number, along with a caller-set marker flag and a frame
 * timestamp. It can check that the stored sequence numbers run without gaps and can return the
 * stored units as a new array. A full buffer silently ignores further units.
 */
package com.elvalio.itelmobiledialer.video.rtp;

import com.elvalio.itelmobiledialer.video.encoding.NalUnit;

public class NalUnitBuffer {

    private NalUnit[] units;
    private int[] sequenceNumbers;
    private int capacity = -1;
    private boolean marked = false;
    private int count = 0;
    private long timestamp = -1;

    public NalUnitBuffer(int size) {
        capacity = size;
        units = new NalUnit[capacity];
        sequenceNumbers = new int[capacity];

    }

    private static void swap(Object a[], int i, int j) {
        Object T;
        T = a[i];
        a[i] = a[j];
        a[j] = T;

    }
    
    public void addUnit(NalUnit newUnit, int sequenceNo) {
        if (count >= capacity) {
            return;
        }
        units[count++] = newUnit;
        sequenceNumbers[count-1] = sequenceNo;
        bubbleUp();
    }

    // moves the newest unit back until the sequence numbers are ascending
    private void bubbleUp() {
        // Same insertion step as in FrameFragmentBuffer, but the sequence numbers are compared as
        // plain int values.
        for (int i = count - 1; i > 0 && sequenceNumbers[i - 1] > sequenceNumbers[i]; --i) {
            swap(units, i - 1, i);
            sequenceNumbers[i - 1] ^= sequenceNumbers[i];
            sequenceNumbers[i] = sequenceNumbers[i - 1] ^ sequenceNumbers[i];
            sequenceNumbers[i - 1] ^= sequenceNumbers[i];

        }

    }

    public void setTimestamp(long t) {
        timestamp = t;
    }

    public void markComplete() {
        marked = true;
    }

    public boolean isMarked() {
        return marked;
    }

    /**
     * Returns true for zero or one stored unit; for example 7,8,9 gives true and 7,9 gives false.
     */
    public boolean isConsecutive() {
        for (int i = 1; i < count; ++i) {
            if (sequenceNumbers[i] != sequenceNumbers[i - 1] + 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a new array exactly count long, so it contains no stale slots left over from earlier
     * frames.
     */
    public NalUnit[] getUnits() {
        NalUnit[] result = new NalUnit[count];
        System.arraycopy(units, 0, result, 0, count);
        return result;
    }

    /**
     * Only the count and the flag are cleared; the timestamp and old array slots remain until they
     * are overwritten.
     */
    public void reset() {
        count = 0;
        marked = false;
    }
}
