/*
 * Turns H.264 NAL units taken from a shared queue into RTP packets on a worker thread, writing
 * each payload straight into the RtpSocket's packet array after its 12-byte header and sending it.
 * run picks a path for each frame. FFmpeg frames go out whole with their own marker flag. Other
 * frames go out whole when shorter than maxFragmentPayload, otherwise as FU-A fragments, and an
 * IDR unit (type 5) is preceded by SPS and PPS when both are held. Every send method reads
 * naluLength, which run sets before the call, and stamps packets with the offset from startTime
 * times 90.
 */
package com.elvalio.itelmobiledialer.video.stream.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ForegroundTracker;
import com.elvalio.itelmobiledialer.video.encoding.EncodedFrame;

import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

public class H264Packetizer extends VideoPacketizer {
    private final String tag = "H264Packetizer";
    private byte[] sps = null, pps = null, startCode = {0,0,0,1};
    private int naluLength;
    private int maxFragmentPayload;

    public H264Packetizer (BlockingQueue<EncodedFrame> queue) throws SocketException {
        super(queue);
        // Room left for fragment data: with the 1100-byte payloadSize and 12-byte header this is
        // 1086, since each FU-A packet also carries a one-byte indicator and a one-byte FU header.
        maxFragmentPayload = payloadSize-headerSize-2; // 2 for FU
    }

    private void sendSpsPps (long timestamp) throws IOException {
        if (sps != null && pps != null) {
            // The offset from startTime is scaled by 90 into 90 kHz RTP ticks, so a frame
            // timestamp 40 after startTime gives 3600; SPS and PPS share the IDR frame's
            // timestamp.
            socket.setTimestamp((timestamp-startTime)*90);
            // The stored units begin with a 4-byte start code, which is skipped; each unit goes
            // out as its own packet without the marker bit.
            System.arraycopy(sps, 4, buffer, headerSize, sps.length-4);
            socket.writeSequenceNumber();
            socket.send(headerSize+sps.length-4);
            System.arraycopy(pps, 4, buffer, headerSize, pps.length-4);
            socket.writeSequenceNumber();
            socket.send(headerSize+pps.length-4);
            Log.d(tag, "SPS-PPS sending SPS: " + (String.format("%02X ", sps[0])) + " PPS: " + String.format("%02X ", pps[0]));
        }
    }

    // Used if NALU length < maxFragmentPayload
    private void sendSingleNalu(byte[] nalu, long timestamp) throws IOException  {
        Log.d(tag, "Sending single NALU " + (String.format("%02X ", nalu[0])) + " length: " + (nalu.length));
        // Copies naluLength bytes, not nalu.length, so run must have set the field for this unit;
        // the marker is set because the whole unit fits in this one packet.
        System.arraycopy(nalu, 0, buffer, headerSize, naluLength);
        socket.setMarker();
        socket.setTimestamp((timestamp-startTime)*90);
        socket.writeSequenceNumber();
        socket.send(headerSize+naluLength);
    }




    private void sendFragmentedNalu(byte[] nalu, long timestamp) throws IOException  {
        Log.d(tag, "Sending single FragmentedNALU " + (String.format("%02X ", nalu[0])) + " length: " + (nalu.length));
        byte indicator, header;
        int inputLeft;
        indicator = nalu[0];
        // The FU indicator keeps the top three bits (F and NRI) of the original NAL header and
        // takes type 28; the original header byte is not sent itself, so fragment data starts at
        // nalu[1].
        header = (byte) (indicator&0xe0); // 3 MSB bits
        inputLeft = naluLength -1; // counting afterward indicator
        // Ceiling division: a 3000-byte unit leaves 2999 bytes, giving (2999+1085)/1086 = 3
        // fragments.
        int maxIndex = (inputLeft+ maxFragmentPayload -1) / maxFragmentPayload ;
        socket.setTimestamp((timestamp-startTime)*90);



        header |= 28; // FU-A type
        buffer[headerSize] = header;

        for (int i=0; i<maxIndex; i++) {
            int dataLength = maxFragmentPayload;
            // Every fragment but the last is full; the last takes what remains, so the 2999-byte
            // example splits into 1086, 1086 and 2999 - 2*1086 = 827.
            if (inputLeft-(dataLength*i)>dataLength){
                ;
            }else{
                dataLength = inputLeft - dataLength*i;
            }
            // FU header: start bit, end bit, original NAL type
            header = (byte) (indicator & 0x1f);
            if(i==0){
                header |= (1<<7);
            }else{
                header &=~(1<<7);
            }

            if(i==maxIndex-1){
                header |=(1<<6);

            }else
                header &=~ (1<<6);

            buffer[headerSize + 1] = header;


            // The source offset adds 1 to skip the NAL header byte, which travels folded into the
            // indicator and FU header.
            System.arraycopy(nalu, maxFragmentPayload*i + 1, buffer,headerSize+2, dataLength);

            // Only the last fragment carries the marker; all fragments share the timestamp set
            // before the loop.
            if(i==maxIndex-1)
                socket.setMarker();
            socket.writeSequenceNumber();
            socket.send(headerSize+2+dataLength);

        }

    }

    private void sendFfmpegNalu(byte[] nalu, long timestamp, boolean marked) throws IOException  {
        Log.d(tag, "Sending single FFMPEGSingleNALU " + (String.format("%02X ", nalu[0])) + " length: " + (nalu.length));
        // FFmpeg output is copied from its first byte and never fragmented, and the marker follows
        // the frame's own flag instead of being forced.
        System.arraycopy(nalu, 0, buffer, headerSize, naluLength);
        if(marked)
            socket.setMarker();
        socket.setTimestamp((timestamp-startTime)*90);
        socket.writeSequenceNumber();
        socket.send(headerSize+naluLength);
    }

    @Override
    public synchronized void run() {
        try {
            int bufferLength = headerSize;
            // When resuming, the saved startTime is reused so RTP timestamps continue instead of
            // restarting near zero; clearing the resume flag makes it apply once.
            if(ForegroundTracker.resumable && ForegroundTracker.savedTimestamp!=-1)
            {
                android.util.Log.i(tag, "resuming packetizer with old timetamp");
                startTime = ForegroundTracker.savedTimestamp;
                ForegroundTracker.resumable = false;
            }
            else
            {
                android.util.Log.i(tag, "starting packetizer with new timetamp");
                startTime = System.currentTimeMillis();
                ForegroundTracker.savedTimestamp = startTime;
            }


            running = true;
            while (running) {
                EncodedFrame ennu = queue.take();
                // Frames with null data are skipped, and running is checked again before the next
                // take.
                if(ennu.data == null)
                    continue;
                naluLength = ennu.data.length;

                if(naluLength<0){
                    return;
                }

                if(ennu.fromFfmpeg)
                {
                    android.util.Log.i("FFMPEG_ENCODER", "sending frame type: "+(ennu.data[0] &0x1F)+" isPacketMarked: "+ennu.marked);
                    sendFfmpegNalu( ennu.data, ennu.timestamp, ennu.marked);
                }
                else
                {
                    // Type 5 is an IDR slice, so SPS and PPS go out just before it so that a
                    // receiver can start decoding at this frame.
                    if ((ennu.data[0] & 0x1F) == 5)
                        sendSpsPps(ennu.timestamp);

                    if (naluLength < maxFragmentPayload)
                        sendSingleNalu(ennu.data, ennu.timestamp);
                    else
                        sendFragmentedNalu(ennu.data, ennu.timestamp);

                }
            }
        } catch (Exception e){
            // Any exception, such as an interrupt while waiting in take, is only printed and ends
            // the loop and the thread.
            e.printStackTrace();
        }
    }





}
