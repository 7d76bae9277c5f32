/*
 * Holds one reusable RTP packet whose 12-byte header it maintains: version byte, marker and
 * payload type, sequence number, timestamp and a random SSRC. Packetizers write payload into the
 * array from getPacket, call setTimestamp, setMarker and writeSequenceNumber as needed, then call
 * send with the total length.
 */
package com.elvalio.itelmobiledialer.video.stream.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Random;

public class RtpSocket {


    private final byte[] magic = {'e','o','p'};
    private String tag = "RTPSocket";
    private DatagramSocket socket;
    private short sequence;
    private byte[] packet;
    private byte payloadType;
    private int ssrc;
    int timestamp;

    public RtpSocket() throws SocketException {
        socket = new DatagramSocket();
        // Sized above the 1100-byte packet limit that VideoPacketizer's payloadSize sets.
        packet = new byte[1120];
        sequence = 0;

        // 0x80 is RTP version 2 with no padding, extension or CSRCs; byte 1 starts clear so
        // payload type 99 can be ORed in.
        packet[0] = (byte) 0x80;
        packet[1] = 0x00;
        setPayloadType((byte)99);

        ssrc = new Random().nextInt();
        writeSsrc();
    }

    public byte[] getPacket() {
        return packet;
    }

    public void setPayloadType(byte type) {
        payloadType = type;
        packet[1] |= (type&0x7F);
    }

    public void setMarker() {
        packet[1] |= ((byte) 0x80);
    }

    public void writeSequenceNumber() {
        packet[2] = (byte) ((sequence>>8)&0xff);
        packet[3] = (byte) (sequence&0xff);
        // The short wraps past 32767 to negative values, but its low 16 bits still run from 65535
        // back to 0, as a 16-bit RTP sequence does.
        sequence++;
    }

    private void writeSsrc() {
        packet[8] = (byte) ((ssrc>>24)&0xff);
        packet[9] = (byte) ((ssrc>>16)&0xff);
        packet[10] = (byte) ((ssrc>>8)&0xff);
        packet[11] = (byte) (ssrc&0xff);
    }


    public void setTimestamp(long timestamp) {
        // The cast keeps only the low 32 bits, matching RTP's wrapping 32-bit timestamp.
        this.timestamp = (int) timestamp;
        packet[4] = (byte) ((this.timestamp>>24)&0xff);
        packet[5]= (byte) ((this.timestamp>>16)&0xff);
        packet[6]= (byte) ((this.timestamp>>8)&0xff);
        packet[7]= (byte) (this.timestamp&0xff);
    }

    public void send(int length) throws IOException {

        DatagramPacket datagram = new DatagramPacket(packet, length);
        // Packets go out through SIPProvider's video socket to its remote video address; if that
        // socket is null or closed the packet is dropped without notice, and send errors are only
        // printed.
        datagram.setSocketAddress(SIPProvider.videoRemoteAddress);
        try {
            if (SIPProvider.videoSocket != null && !SIPProvider.videoSocket.isClosed()) {
                SIPProvider.videoSocket.send(datagram);
                Log.d(tag, "LocalVideoSocket: "+SIPProvider.videoSocket.getLocalSocketAddress());
            }
        } catch ( Exception e)
        {
            e.printStackTrace();
        }

        // clear the marker bit for the next packet
        packet[1] &= ~(0x80);
    }

    public void close() {
        socket.close();
    }

}
