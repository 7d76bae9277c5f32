/*
 * Collects the fragments of one video frame, keeps them sorted by a 16-bit RTP sequence number,
 * records whether a start fragment and an end fragment have arrived, and joins their payloads into
 * one byte array. Callers tag the buffer with a frame timestamp, add fragments as packets arrive,
 * test isComplete, and then call assemble, which also resets the counters for the next frame.
 */
package com.elvalio.itelmobiledialer.video.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.video.encoding.FrameFragment;

public class FrameFragmentBuffer {

    /**
     * Parallel arrays: slot i of fragments and slot i of sequenceNumbers describe the same
     * fragment, so bubbleUp swaps both together.
     */
    private FrameFragment[] fragments;
    private int[] sequenceNumbers;
    private int capacity = -1;
    private boolean hasStart = false;
    private boolean hasEnd = false;
    /**
     * Sum of getLength over the fragments added since the last reset; assemble uses it to size its
     * output array.
     */
    private int totalLength = 0;
    private int fragmentCount = 0;
    /**
     * Not cleared by reset, so it keeps the last value given to setTimestamp.
     */
    private long timestamp = -1;

    public FrameFragmentBuffer(int size) {
        capacity = size;
        fragments = new FrameFragment[capacity];
        sequenceNumbers = new int[capacity];

    }

    private static void swap(Object a[], int i, int j) {
        Object T;
        T = a[i];
        a[i] = a[j];
        a[j] = T;

    }

    public void addFragment(FrameFragment newFragment, int sequenceNo) {
        // A full buffer drops the fragment before its length or start and end flags are counted.
        if (fragmentCount >= capacity) {
            Log.d("FrameFragmentBuffer", "buffer full, dropping fragment " + sequenceNo);
            return;
        }
        totalLength += newFragment.getLength();
        fragments[fragmentCount++] = newFragment;
        sequenceNumbers[fragmentCount - 1] = sequenceNo;
        if (newFragment.isStart()) {
            hasStart = true;
        } else if (newFragment.isEnd()) {
            hasEnd = true;
        }
        bubbleUp();
    }

    // moves the newest fragment back until the sequence numbers are ascending
    private void bubbleUp() {
        // Insertion step: only the newest entry can be out of place, so one backward pass keeps
        // the whole array sorted.
        // The difference is taken as a 16-bit signed value, so 65535 comes before 0 after a wrap.
        for (int i = fragmentCount - 1; i > 0 && (short) (sequenceNumbers[i - 1] - sequenceNumbers[i]) > 0; --i) {
            swap(fragments, i - 1, i);
            // XOR swap of the two sequence numbers, for example 3 and 5: 3^5=6, then 6^5=3 goes
            // right, then 6^3=5 goes left.
            sequenceNumbers[i - 1] ^= sequenceNumbers[i];
            sequenceNumbers[i] = sequenceNumbers[i - 1] ^ sequenceNumbers[i];
            sequenceNumbers[i - 1] ^= sequenceNumbers[i];
        }

    }

    /**
     * Only the two flags are checked, not whether the sequence numbers between start and end are
     * all present.
     */
    public boolean isComplete() {
        return (hasStart && hasEnd);
    }

    public byte[] assemble() {
        byte[] completeFrame = new byte[totalLength];
        int pointer = 0;
        for (int i = 0; i < fragmentCount; ++i) {
            byte[] currentPayload = fragments[i].getPayload();
            System.arraycopy(currentPayload, 0, completeFrame, pointer, currentPayload.length);
            pointer += currentPayload.length;
        }
        // Runs after copying so that the next frame starts empty; the timestamp is kept.
        reset();
        return completeFrame;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long t) {
        timestamp = t;
    }

    public void reset() {
        Log.d("FrameFragmentBuffer", "resetting frameFragment buffer");
        totalLength = 0;
        fragmentCount = 0;
        hasStart = false;
        hasEnd = false;

    }
}
