/*
 * Base for packetizers that drain a queue of encoded frames on their own thread into one
 * RtpSocket. buffer is the socket's own packet array, so subclasses write payload at
 * buffer[headerSize] and send without copying. stop saves startTime for a later resume and wakes
 * the blocked thread.
 */
package com.elvalio.itelmobiledialer.video.stream.rtp;

import com.elvalio.itelmobiledialer.util.ForegroundTracker;
import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;

import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

public abstract class VideoPacketizer implements Runnable {

    protected BlockingQueue<EncodedFrame> queue;
    protected volatile boolean running;
    protected RtpSocket socket;
    protected byte[] buffer;
    protected int payloadSize;
    private final String tag = "VideoPacketizer";
    protected int headerSize = 12;
    protected long startTime;
    public VideoPacketizer(BlockingQueue<EncodedFrame> queue) throws SocketException {
        // payloadSize bounds the whole packet: H264Packetizer subtracts the header and FU bytes
        // from it, so its fragments total at most 1100 bytes.
        payloadSize = 1100;
        socket = new RtpSocket();
        this.queue = queue;
        buffer  = socket.getPacket();
    }

    public void start3(){
        new Thread(this).start();
    }

    public void stop(){
        ForegroundTracker.savedTimestamp = startTime;
        // The loop checks this flag only after take returns, so an empty frame wakes it.
        running = false;
        queue.offer(new EncodedFrame());
        socket.  close();
    }


}
