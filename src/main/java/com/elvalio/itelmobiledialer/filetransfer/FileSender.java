/*
 * Sends one file over UDP to one remote address in segments of chunks, resending unconfirmed
 * chunks until the peer confirms each segment. startSending binds a socket on a background thread,
 * then starts two threads that share it. SegmentSender reads chunks from the file and sends data
 * packets for the positions the window still lists, while PacketReceiver takes ACK and
 * confirmation packets, marks chunks received and advances currentSegment. The threads coordinate
 * through the volatile finished and segmentAcked flags, the shared window, currentSegment and
 * lastActivity. The listener hears onSent when finished ends the receiver, or onFailed after 30
 * seconds without traffic from the peer.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.RandomSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.MessageDigest;

public class FileSender extends FileProcessor {

    private FileSenderListener listener = null;
    /**
     * Last percentage logged by updateProgress; it only throttles the log output.
     */
    private int lastReportedPercent;
    /**
     * Set by either thread: by the sender when the last segment has nothing missing, or by the
     * receiver when the last segment is confirmed; both loops stop on it.
     */
    public volatile boolean finished = false;
    private byte[] buffer;
    /**
     * Millisecond time of the sender's start or of the last accepted packet from the peer; the
     * sender gives up 30 seconds after it.
     */
    private long lastActivity;
    private Thread receiverThread;
    /**
     * Number of distinct chunks acknowledged across all segments, compared with countChunks of the
     * file length.
     */
    private double progress;
    /**
     * Hex MD5 of a fixed string, not of the file, so every data packet of every sender carries the
     * same value.
     */
    private String digestHex;
    /**
     * Set by the receiver when the current segment is confirmed and cleared by the sender when it
     * moves to the next segment; it cuts the current resend pass short.
     */
    private volatile boolean segmentAcked = false;

    public FileSender(String fileName, int sourcePort, InetSocketAddress address, FileSenderListener listener)
            throws FileNotFoundException {

        // Backs responsePacket, whose data the sending loop replaces for every chunk.
        buffer = new byte[1400];
        lastActivity = 0;
        receiverThread = null;

        this.fileName = fileName;
        this.port = sourcePort;
        this.remoteAddress = address;
        lastReportedPercent = 0;
        progress = 0;
        file = new File(fileName);
        this.listener = listener;
        if(!file.exists()) {
            // Thrown before any segment or window setup, so no sender is built for a missing path.
            throw new FileNotFoundException();
        }

        // The window starts on currentSegment with that segment's chunk count as missing; the
        // sending loop resets it the same way whenever currentSegment moves on.
        segmentSizes = computeSegmentSizes(file.length());
        int missing = segmentSizes[currentSegment];
        window = new ReceiveWindow(currentSegment, missing);

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(("yeah sure data").getBytes("UTF-8"));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        byte[] digest = md.digest();

        Log.d("FileSender", "filesender bound port " + sourcePort + " dest address " + address);
        responsePacket = new DatagramPacket(buffer, buffer.length);
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }
        digestHex = hexString.toString();

    }

    public void startSending(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                int retries = 0;
                try {
                    Log.d("FileSender", "Creating and connecting socket");
                    socket = null;
                    // The random base lies in 30000 to 30999, or as low as 29001 when randomInt is
                    // negative because Java's remainder keeps the sign; each failed bind tries the
                    // next port up until one binds.
                    int startPort = RandomSource.randomInt() % 1000 + 30000;
                    while(socket == null) {
                        try {
                            socket = new DatagramSocket(startPort + retries++);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.i("FileSender", "Socket Created at : "+socket.getLocalSocketAddress().toString());
                    // The one-second timeout makes receive throw regularly, so the receiver loop
                    // keeps rechecking active and finished instead of blocking.
                    socket.setSoTimeout(1000); // set timeout to 1 second
                    // Both threads use the socket without waiting for it, so it must exist before
                    // either starts.
                    Thread senderThread = new Thread(new SegmentSender(file));
                    senderThread.start();

                    receiverThread = new Thread(new PacketReceiver());
                    receiverThread.start();


                } catch (Exception e) {
                    Log.e("FileSender", "Socket exeption inside start sending function");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void updateProgress() {
        // progress is a double, so the division is not truncated: 37 of 100 chunks gives 37.0, and
        // ceil turns 36.2 into 37.
        double percentage = Math.ceil((progress / countChunks(file.length())) * 100);
        // Logs only after a rise of more than 5 points or at 100: with 10 last reported, 15 is
        // skipped and 16 is logged.
        if(percentage - lastReportedPercent > 5 || percentage == 100) {
            Log.d("FileSender", "progress percentage " + percentage);
            lastReportedPercent = (int) percentage;
        }
    }

    /**
     * Send side: each outer pass walks the window from its head and sends one data packet per
     * listed chunk position, repeating until finished, timed out, stopped or past the last
     * segment.
     */
    private class SegmentSender implements Runnable {

        /**
         * A failed open leaves this null; each later seek then throws and is caught per chunk.
         */
        private RandomAccessFile file = null;
        private boolean timedOut = false;

        public SegmentSender(File file) {
            try {
                this.file = new RandomAccessFile(file, "r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void run() {

            // The chunk buffer must stay CHUNK_SIZE bytes because the seek offset is mseek * CHUNK_SIZE.
            byte buffer[] = new byte[CHUNK_SIZE];
            int segmentIndex = 0;
            int mseek;
            lastActivity = System.currentTimeMillis();
            try {
                while (!finished && active && currentSegment <= segmentSizes.length - 1) {
                    // Checked before the pass, so once the last segment has nothing missing the
                    // loop ends after this final pass.
                    if (window.getMissingCount() == 0 && currentSegment == segmentSizes.length - 1) {
                        finished = true;
                    }

                    // After the start, lastActivity is refreshed only by accepted packets from the
                    // peer, so 30 seconds of silence from it ends the transfer as timed out.
                    if (System.currentTimeMillis() - lastActivity > 30000L) {
                        // transfer timed out
                        timedOut = true;
                        break;
                    }

                    // Only the receiver advances currentSegment, on confirmation, so a lower local
                    // index means the previous segment is done and the window must be rebuilt for
                    // the new one.
                    if (segmentIndex < currentSegment) {
                        // reset the window
                        window.reset(currentSegment, segmentSizes[currentSegment]);
                        segmentIndex = currentSegment;
                        segmentAcked = false;
                    }

                    Log.d("FileSender", "Segment index " + segmentIndex + " segment size " + segmentSizes[segmentIndex]);

                    // Each pass restarts from the window head, so chunks still listed after the
                    // previous pass are sent again.
                    window.resetCursor();
                    int position = window.getHead();
                    do {
                        // Absolute chunk number: segment index times SEGMENT_SIZE plus the window
                        // position, so segment 2, position 3 gives 2*SEGMENT_SIZE+3; it sets the
                        // file offset in chunks and is the sequence written into the packet.
                        mseek = (segmentIndex * SEGMENT_SIZE) + position;
                        try {
                            file.seek((long) mseek * CHUNK_SIZE);
                            int readCount = file.read(buffer);
                            // A short read near the end of the file sends only readCount bytes; -1
                            // means the position lies past the end and nothing is sent.
                            if (readCount > 0) {
                                try {
                                    byte[] data = PacketWriter.createDataPacket(mseek, readCount, digestHex, buffer);
                                    responsePacket.setData(data);
                                    responsePacket.setLength(data.length);
                                    responsePacket.setSocketAddress(remoteAddress);
                                    sendPacket(responsePacket);
                                } catch(Exception se) {
                                    se.printStackTrace();
                                }
                            } else {
                                Log.d("FileSender", "the current position which caused read count negative: " + position);
                            }
                            // Spaces packets at least 5 ms apart, which holds a pass to about 200
                            // chunks per second at most.
                            Thread.sleep(5);
                        } catch (IOException ie) {
                            ie.printStackTrace();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        // nextCursor returns -2 when the pass has no more positions; a
                        // confirmation arriving mid-pass also ends the pass through segmentAcked.
                        position = window.nextCursor();
                        Log.d("FileSender", "Current position " + position);
                    } while (position != -2 && !segmentAcked);
                }
            } catch(Exception e) {
                Log.d("FileSender", "Exception inside while loop of send -" + e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    // Only a timeout reports failure here; a stop or an exception in the loop ends
                    // the thread with no listener call.
                    if(timedOut && !finished) {
                        // notify user about timeout
                        listener.onFailed();
                    }
                    if (this.file != null) {
                        this.file.close();
                    }

                    // Closing the shared socket also ends the receiver, whose loop breaks once it
                    // sees the socket closed.
                    if(socket != null) {
                        socket.close();
                        socket = null;
                    }

                    Log.i("FileSender", "File sender thread stopped");

                } catch(Exception e2) {
                    e2.printStackTrace();
                }

            }

        }
    }

    /**
     * Receive side: runs until stopped or finished; ACK packets update the window and progress,
     * and confirmations advance currentSegment and are answered.
     */
    private class PacketReceiver implements Runnable {

        @Override
        public void run() {

            byte buffer[] = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            while (active && !finished) {
                try {
                    if(socket!=null && !socket.isClosed())
                        socket.receive(packet); // wait
                    else {
                        Log.e("FileSender", "File sender PacketReceiver socket closed");
                        break;
                    }
                } catch(Exception ie) {
                    ie.printStackTrace();
                    Log.e("FileSender", "PacketReceiver ACK - "+ie.getMessage());
                    continue;
                }

                // When the remote address is known, packets from any other host are dropped
                // without counting as activity; the port is not compared.
                if (remoteAddress != null && remoteAddress.getAddress() != null
                        && !remoteAddress.getAddress().equals(packet.getAddress())) {
                    Log.w("FileSender", "Ignoring packet from " + packet.getSocketAddress());
                    continue;
                }
                lastActivity = System.currentTimeMillis();

                // check the response
                int payloadIdentifier;
                int payloadLength;
                try {
                    payloadIdentifier = PacketParser.getPayloadType(packet.getData());
                    payloadLength = PacketParser.getPayloadLength(packet.getData());
                } catch(Exception e) {
                    e.printStackTrace();
                    continue;
                }
                // Rejects a length the received packet cannot hold before any payload is parsed.
                if (payloadLength < 0 || payloadLength > packet.getLength()) {
                    Log.w("FileSender", "Ignoring packet with payload length " + payloadLength);
                    continue;
                }
                try {
                switch (payloadIdentifier) {
                    case 2:
                        // Each sequence is counted once, so repeated ACKs for the same chunk do
                        // not inflate progress.
                        int data[] = PacketParser.parseAckData(payloadLength, packet.getData());
                        for(int i=0; i<data.length; i++) {
                            try {
                                if(!window.isReceived(data[i])) {
                                    window.markReceived(data[i]);
                                    progress++;
                                    updateProgress();
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                                Log.e("FileSender","The culprit acksequenceID "+data[i]);
                            }
                        }
                        break;
                    case 3:
                        // The parsed result is not used; the packet has still counted as activity
                        // above.
                        PacketParser.parseAsk(payloadLength, packet.getData());
                        break;
                    case 5:
                        int segIndex = PacketParser.parseConfirmation(payloadLength, packet.getData());
                        // A confirmation for any other segment is still answered below but does
                        // not advance currentSegment.
                        int seid = segmentOf(segIndex);
                        Log.d("FileSender", "Confirmation Segment Index " + seid + " mCurrentSegmentIndex " + currentSegment);
                        if (seid == currentSegment) {
                            segmentAcked = true;
                            currentSegment++;
                            Log.d("FileSender", "mCurrentSegmentIndex after increment " + currentSegment
                                    + " mSegmentSizeArray Length " + segmentSizes.length);
                            if (currentSegment > segmentSizes.length - 1) {
                                Log.i("FileSender", "File sending complete");
                                finished = true;
                            }
                        }
                        try {

                            Log.i("FileSender", "Creating ACK Confirmation");
                            byte data2[] = PacketWriter.createAckConfirmationPacket(segIndex);
                            packet.setData(data2);
                            packet.setLength(data2.length);
                            packet.setSocketAddress(remoteAddress);
                            sendPacket(packet);

                            // finished ends this loop right after, so the reply goes out four
                            // times in all, 20 ms apart, since no later confirmation will be
                            // answered.
                            if (finished) {
                                // sending  3 more packets
                                Thread.sleep(20);
                                sendPacket(packet);
                                Thread.sleep(20);
                                sendPacket(packet);
                                Thread.sleep(20);
                                sendPacket(packet);
                                Log.i("FileSender", "Ack Confirmation sent for 4 time");

                            }

                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        // The next receive takes the whole buffer again, not the reply's length.
                        packet.setData(buffer);
                        break;
                    default:
                        break;
                }
                } catch(Exception e) {
                    e.printStackTrace();
                    Log.e("FileSender", "PacketReceiver parse - " + e.getMessage());
                }
            }

            // finished set by either thread ends the loop and leads here to onSent.
            if(listener != null && finished) {
                listener.onSent();
            }

            Log.i("FileSender", "Packet receiver thread stopped");

        }

    }

    @Override
    public void stop() {
        super.stop();
        active = false;
        if(receiverThread != null)
            receiverThread.interrupt();
    }

    /**
     * Implemented by FileSenderQueue to forward success or failure for one call ID.
     */
    public static interface FileSenderListener {
        public void onSent();
        public void onFailed();
    }

}
