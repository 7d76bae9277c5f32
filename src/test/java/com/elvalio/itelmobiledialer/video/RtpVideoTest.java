package com.elvalio.itelmobiledialer.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ForegroundTracker;
import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;
import com.elvalio.itelmobiledialer.video.player.VideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.itelmobiledialer.video.rtp.H263PlusReceiver;
import com.elvalio.itelmobiledialer.video.rtp.H263Receiver;
import com.elvalio.itelmobiledialer.video.rtp.RtpReceiver;
import com.elvalio.itelmobiledialer.video.stream.rtp.H264Packetizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Drives the RTP video receivers and the H.264 packetizer over loopback UDP; peer plays the remote
 * end.
 */
@RunWith(RobolectricTestRunner.class)
public class RtpVideoTest {

    private DatagramSocket peer;

    @Before
    public void sockets() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 takes any free port.
        peer = new DatagramSocket(0, loopback);
        // receive() fails after 5 s instead of hanging when nothing arrives.
        peer.setSoTimeout(5000);
        // The receivers read rtpSocket; the packetizer sends to videoRemoteAddress, which is peer.
        SIPProvider.rtpSocket = new DatagramSocket(0, loopback);
        SIPProvider.videoSocket = new DatagramSocket(0, loopback);
        SIPProvider.videoRemoteAddress = new InetSocketAddress(loopback, peer.getLocalPort());
        // Static fields outlive a test, so each test starts from these values.
        VideoPlayer.isPlaying = false;
        ForegroundTracker.resumable = false;
        ForegroundTracker.savedTimestamp = -1;
    }

    @After
    public void close() {
        peer.close();
        SIPProvider.rtpSocket.close();
        SIPProvider.videoSocket.close();
    }

    /**
     * prefix is the 12-byte RTP header plus the payload header: 14 for H263Plus and 16 for H263
     * receivers; unset bytes stay zero.
     */
    private void sendRtp(int sequence, int timestamp, boolean marker, boolean start, int prefix, byte... payload) throws Exception {
        byte[] packet = new byte[prefix + payload.length];
        // Version 2, with no padding, extension or CSRCs.
        packet[0] = (byte) 0x80;
        // Payload type 34, with the marker bit on top.
        packet[1] = (byte) (marker ? 0x80 | 34 : 34);
        // Sequence is 16 bits and timestamp 32 bits, big-endian, as RTP lays them out.
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        packet[4] = (byte) (timestamp >> 24);
        packet[5] = (byte) (timestamp >> 16);
        packet[6] = (byte) (timestamp >> 8);
        packet[7] = (byte) timestamp;
        // 4 in the first payload-header byte marks a frame's first packet for both receivers.
        packet[12] = (byte) (start ? 4 : 0);
        System.arraycopy(payload, 0, packet, prefix, payload.length);
        peer.send(new DatagramPacket(packet, packet.length, SIPProvider.rtpSocket.getLocalSocketAddress()));
        // Spaces the datagrams so they arrive in the order sent.
        Thread.sleep(30);
    }

    @Test
    public void h263PlusFragmentsBecomeOneFrameInSequenceOrder() throws Exception {
        VideoPlayer player = new VideoPlayer();
        RtpReceiver receiver = new H263PlusReceiver(player);
        receiver.start();
        // Sent as 10, 12, 11, 11, 13; the frame still comes out as 1 to 6, with the repeated 11
        // ignored.
        sendRtp(10, 1800, false, true, 14, (byte) 1, (byte) 2);
        sendRtp(12, 1800, false, false, 14, (byte) 5);
        sendRtp(11, 1800, false, false, 14, (byte) 3, (byte) 4);
        sendRtp(11, 1800, false, false, 14, (byte) 3, (byte) 4);
        sendRtp(13, 1800, true, false, 14, (byte) 6);

        VideoFrame frame = player.takeFrame(5000);
        assertTrue(VideoPlayer.isPlaying);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, frame.data);
        assertEquals(0, frame.type);
        assertEquals(1800, frame.timestamp);
        // The five packets gave only one frame.
        assertNull(player.takeFrame(200));
        receiver.stopReceiving();
    }

    @Test
    public void h263StartPacketWithMarkerIsAWholeFrame() throws Exception {
        VideoPlayer player = new VideoPlayer();
        RtpReceiver receiver = new H263Receiver(player);
        receiver.start();
        sendRtp(1, 3600, true, true, 16, (byte) 7, (byte) 8, (byte) 9);
        VideoFrame frame = player.takeFrame(5000);
        assertArrayEquals(new byte[]{7, 8, 9}, frame.data);
        assertEquals(2, frame.type);
        receiver.stopReceiving();
    }

    @Test
    public void aFrameMissingItsStartOrItsMarkerIsDroppedAndEarlyFragmentsStay() throws Exception {
        for (int prefix : new int[]{14, 16}) {
            VideoPlayer player = new VideoPlayer();
            RtpReceiver receiver = prefix == 14 ? new H263PlusReceiver(player) : new H263Receiver(player);
            receiver.start();
            // The frame at 1800 has no start packet and the one at 3600 no marker, so neither is
            // delivered.
            sendRtp(20, 1800, false, false, prefix, (byte) 1);
            sendRtp(21, 1800, true, false, prefix, (byte) 2);
            sendRtp(30, 3600, false, true, prefix, (byte) 3);
            sendRtp(31, 3600, false, false, prefix, (byte) 4);
            // The middle fragment comes before its frame's start.
            sendRtp(41, 5400, false, false, prefix, (byte) 6);
            sendRtp(40, 5400, false, true, prefix, (byte) 5);
            sendRtp(42, 5400, true, false, prefix, (byte) 7);
            assertArrayEquals(new byte[]{5, 6, 7}, player.takeFrame(5000).data);
            assertNull(player.takeFrame(200));
            receiver.stopReceiving();
            // The receiving flag is shared: the closed socket ends this receiver before the next.
            SIPProvider.rtpSocket.close();
            // Gives the receiving thread time to leave before the new socket is made.
            Thread.sleep(100);
            SIPProvider.rtpSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        }
    }

    private byte[] receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        peer.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private static long rtpTimestamp(byte[] packet) {
        // The first byte goes through a long mask, so timestamps from 2^31 up stay positive.
        return ((packet[4] & 0xffL) << 24) | ((packet[5] & 0xff) << 16) | ((packet[6] & 0xff) << 8) | (packet[7] & 0xff);
    }

    private static EncodedFrame frame(byte[] data, long timestamp) {
        EncodedFrame frame = new EncodedFrame();
        frame.data = data;
        frame.timestamp = timestamp;
        return frame;
    }

    @Test
    public void h264UnitsGoOutWholeOrAsFuAFragments() throws Exception {
        LinkedBlockingQueue<EncodedFrame> queue = new LinkedBlockingQueue<>();
        H264Packetizer packetizer = new H264Packetizer(queue);
        packetizer.start3();
        // Lets the packetizer set ForegroundTracker.savedTimestamp before it is read below.
        Thread.sleep(100);
        long start = ForegroundTracker.savedTimestamp;

        // 0x41 is a NAL header of type 1; a unit this small goes out whole, with the marker, right
        // after the 12-byte header.
        byte[] small = {0x41, 1, 2, 3};
        queue.put(frame(small, start + 40));
        byte[] packet = receive();
        assertTrue("marker", (packet[1] & 0x80) != 0);
        // Frames are stamped in ms from start on a 90 kHz clock: 40 ms gives 3600, 100 ms gives
        // 9000.
        assertEquals(3600, rtpTimestamp(packet));
        assertArrayEquals(small, Arrays.copyOfRange(packet, 12, packet.length));

        byte[] large = new byte[2500];
        for (int i = 0; i < large.length; i++) large[i] = (byte) (i * 13);
        // NAL header 0x61 means NRI 3 and type 1; 2500 bytes take three FU-A packets.
        large[0] = 0x61;
        queue.put(frame(large, start + 100));
        ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            packet = receive();
            // FU indicator: type 28 with the unit's F and NRI bits.
            assertEquals(28, packet[12] & 0x1f);
            assertEquals(0x60, packet[12] & 0xe0);
            // FU header: the start bit is set on the first fragment only, and the end bit and the
            // RTP marker on the last only.
            assertEquals(i == 0, (packet[13] & 0x80) != 0);
            assertEquals(i == 2, (packet[13] & 0x40) != 0);
            assertEquals(i == 2, (packet[1] & 0x80) != 0);
            assertEquals(9000, rtpTimestamp(packet));
            // The NAL header is rebuilt from the indicator's F and NRI and the FU header's type;
            // each fragment's data starts at byte 14.
            if (i == 0) rebuilt.write((packet[12] & 0xe0) | (packet[13] & 0x1f));
            rebuilt.write(packet, 14, packet.length - 14);
        }
        assertArrayEquals(large, rebuilt.toByteArray());
        packetizer.stop();
        // An empty frame after stop lets a packetizer waiting on the queue wake and finish.
        queue.put(new EncodedFrame());

        ForegroundTracker.start();
        queue = new LinkedBlockingQueue<>();
        H264Packetizer resumed = new H264Packetizer(queue);
        resumed.start3();
        queue.put(frame(small, start + 1000));
        // After ForegroundTracker.start, the new packetizer keeps the old start: 1000 ms gives
        // 90000.
        assertEquals(90000, rtpTimestamp(receive()));
        resumed.stop();
        queue.put(new EncodedFrame());

        ForegroundTracker.stop();
        queue = new LinkedBlockingQueue<>();
        H264Packetizer fresh = new H264Packetizer(queue);
        fresh.start3();
        Thread.sleep(100);
        // After ForegroundTracker.stop, a new packetizer takes a new start time.
        assertNotEquals(start, ForegroundTracker.savedTimestamp);
        fresh.stop();
        queue.put(new EncodedFrame());
    }
}
