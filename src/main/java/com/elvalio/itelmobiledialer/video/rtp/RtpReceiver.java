/*
 * Runs a background loop that reads UDP datagrams from the shared RTP socket and parses the fixed
 * RTP header (marker bit, sequence number, timestamp, SSRC) into protected fields. It logs gaps in
 * the sequence numbers, skips sequence numbers it has recently seen, and hands each remaining
 * packet to the subclass's processPayload. The subclass reads the parsed fields and calls
 * startPlayback. Call start to begin receiving and stopReceiving to end it.
 */
package com.elvalio.itelmobiledialer.video.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public abstract class RtpReceiver extends Thread {

    protected DatagramPacket packet;
    protected VideoPlayer player;
    /**
     * startPlayback compares this against "PAUSED" to hold back playback.
     */
    public String state = "INITIAL";
    protected int ssrc;
    /**
     * The header fields are filled in by run for each packet before processPayload is called, so
     * subclasses read the current packet's values.
     */
    protected long currentTimestamp;
    protected int sequenceNumber;
    protected int packetLength;
    /**
     * Datagrams larger than 2048 bytes are cut to that length by DatagramPacket.
     */
    protected byte[] buffer;
    protected int historySize;
    protected int[] seenSequence;
    /**
     * Static, so one flag is shared by every receiver; each constructor call sets it to false.
     */
    protected static volatile boolean running;

    public RtpReceiver() throws SocketException {
        player = null;
        ssrc = -1;
        currentTimestamp = -1;
        sequenceNumber = -1;
        packetLength = -1;
        buffer = new byte[2048];
        running = false;
        ssrc = -1;
        currentTimestamp = -1;
        sequenceNumber = -1;
        packetLength = -1;
        historySize = 50;
        // A ring of recently handled sequence numbers indexed by sequence % 50; -1 marks a free
        // slot, because parsed sequence numbers are 0 to 65535.
        seenSequence = new int[historySize];
        Arrays.fill(seenSequence, -1);
    }

    protected int getSequenceNumber() {
        // Bytes 2 and 3 in big-endian order, giving a value from 0 to 65535.
        return (((buffer[2] & 0xFF) << 8) | ((buffer[3] & 0xFF)));
    }

    protected boolean isMarker() {
        return ((buffer[1] & 0x80) != 0);
    }

    protected long getTimestamp() {
        // The top byte is shifted as a long, so values of 2^31 and above stay positive.
        return (((buffer[4] & 0xffL) << 24) | ((buffer[5] & 0xff) << 16)
                | ((buffer[6] & 0xff) << 8) | (buffer[7] & 0xff));
    }

    protected int getSsrc() {
        return ((((int) buffer[8] & 0xff) << 24) | (((int) buffer[9] & 0xff) << 16)
                | (((int) buffer[10] & 0xff) << 8) | (((int) buffer[11] & 0xff)));
    }

    /**
     * Sets the flag before starting, so the loop in run sees it as true; run executes on a new
     * Thread that wraps this object.
     */
    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stopReceiving() {
        running = false;
        interrupt();
        VideoPlayer.isPlaying = false;
        player.stopPlayback();
    }

    protected abstract void processPayload(byte[] data);

    /**
     * Sets the static isPlaying first, so packets that come later do not prepare and start the
     * player a second time.
     */
    protected void startPlayback() {
        if (!VideoPlayer.isPlaying && !(state.equals("PAUSED"))) {
            VideoPlayer.isPlaying = true;
            player.preparePlayback();
            player.startPlayback();
        }
    }

    @Override
    public void run() {
        packet = new DatagramPacket(buffer, buffer.length);
        try {
            if (SIPProvider.rtpSocket == null || SIPProvider.rtpSocket.isClosed()) {
                this.stopReceiving();
                return;
            }
            // 200 * 1000 ms is a 200-second receive timeout; a timeout only restarts the loop.
            SIPProvider.rtpSocket.setSoTimeout(200 * 1000);
        } catch (SocketException e1) {
            e1.printStackTrace();
        }
        // The packet is pointed at this new array on every pass, so the header getters and
        // processPayload read the same bytes.
        buffer = new byte[2048];
        while (running) {
            try {
                packet.setData(buffer);
                packet.setLength(buffer.length);
                if (SIPProvider.rtpSocket == null || SIPProvider.rtpSocket.isClosed()) {
                    running = false;
                    return;
                }
                try {
                    SIPProvider.rtpSocket.receive(packet);
                } catch (SocketException e) {
                    e.printStackTrace();
                    running = false;
                    return;
                }
                if (!running) {
                    break;
                }
            } catch (SocketTimeoutException ste) {
                ste.printStackTrace();
                continue;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            byte[] data = packet.getData();

            packetLength = packet.getLength();
            if (packetLength == 0) {
                continue;
            }
            currentTimestamp = getTimestamp();
            if (ssrc == -1) {
                ssrc = getSsrc();
            }
            int lastSeq = sequenceNumber;
            sequenceNumber = getSequenceNumber();
            Log.d("RtpReceiver", "Last Sequence No: " + lastSeq + " current Seq no: " + sequenceNumber);
            // Logs each number strictly between the previous and current sequence number: last 10
            // and current 13 logs 11 and 12. Nothing is logged for the first packet or when the
            // number goes down.
            for (int i = lastSeq + 1; i < sequenceNumber && lastSeq!=-1; ++i) {
                Log.e("RtpReceiver", "Packet Missing! Sequence No: " + i);
            }
            if (running) {
                // skip packets whose sequence number was already handled
                if (seenSequence[sequenceNumber % historySize] != sequenceNumber) {
                    processPayload(data);
                    seenSequence[sequenceNumber % historySize] = sequenceNumber;
                }
            } else {
                break;
            }
        }
    }
}
