package com.elvalio.itelmobiledialer.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileTransferFormatsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dataPacketsRoundTripWithShortAndLongSequences() {
        byte[] payload = {1, 2, 3, 4, 5};
        String md5 = "0123456789abcdef0123456789abcdef";
        // Sequence 0 carries the md5 label. Later sequences do not, as the second packet shows.
        byte[] first = PacketWriter.createDataPacket(0, payload.length, md5, payload);
        assertEquals(1, PacketParser.getPayloadType(first));
        // The reported length covers the whole packet, header included, so it equals the array
        // length.
        assertEquals(first.length, PacketParser.getPayloadLength(first));
        FileReceiver.ChunkData chunk = PacketParser.parseDataPacket(first.length, first);
        assertEquals(0, chunk.sequence);
        assertEquals(md5, chunk.label);
        assertArrayEquals(payload, chunk.data);

        byte[] later = PacketWriter.createDataPacket(40000, payload.length, md5, payload);
        chunk = PacketParser.parseDataPacket(PacketParser.getPayloadLength(later), later);
        assertEquals(40000, chunk.sequence);
        // A packet past sequence 0 carries no label, so the parse gives null.
        assertEquals(null, chunk.label);
        assertArrayEquals(payload, chunk.data);
    }

    @Test
    public void acksAndConfirmationsRoundTrip() {
        int[] ids = {5, 40000, 32767, 32768};
        byte[] ack = PacketWriter.createAckDataPacket(ids, ids.length);
        assertEquals(2, PacketParser.getPayloadType(ack));
        // A 3-byte header, then 2 bytes for each id up to 32767 and 4 for larger ones: 3+2+4+2+4 =
        // 15.
        assertEquals(3 + 2 + 4 + 2 + 4, PacketParser.getPayloadLength(ack));
        assertArrayEquals(ids, PacketParser.parseAckData(ack.length, ack));

        byte[] confirmation = PacketWriter.createConfirmationPacket(70000);
        assertEquals(5, PacketParser.getPayloadType(confirmation));
        assertEquals(70000, PacketParser.parseConfirmation(confirmation.length, confirmation));
        byte[] ackConfirmation = PacketWriter.createAckConfirmationPacket(1023);
        assertEquals(6, PacketParser.getPayloadType(ackConfirmation));
        assertEquals(1023, PacketParser.parseAckConfirmation(ackConfirmation.length, ackConfirmation));
        // A packet of an unknown type yields -101 rather than an exception.
        assertEquals(-101, PacketParser.getPayloadType(new byte[]{9, 0, 3}));
    }

    @Test
    public void windowWalksOnlyMissingSlotsAndResets() {
        // Six slots for segment 0. Ids are absolute, so segment n starts at n * SEGMENT_SIZE.
        ReceiveWindow window = new ReceiveWindow(0, 6);
        window.markReceived(0);
        window.markReceived(5);
        window.markReceived(3);
        assertEquals(3, window.getMissingCount());
        assertTrue(window.isReceived(3));
        assertFalse(window.isReceived(2));

        // With 0, 3 and 5 received, the head is the first gap, 1. nextCursor then gives 2, then 4,
        // then -2 when no gap is left.
        window.resetCursor();
        assertEquals(1, window.getHead());
        assertEquals(2, window.nextCursor());
        assertEquals(4, window.nextCursor());
        assertEquals(-2, window.nextCursor());

        // Moving on to a later segment makes every id below it count as received, even chunk 4,
        // which never came.
        window.reset(1, 2);
        assertEquals(2, window.getMissingCount());
        assertTrue("a chunk of the old segment", window.isReceived(4));
        // Slot 0 of segment 1 is filled, so slot 1 is both the head and the only gap, and the walk
        // ends at once.
        window.markReceived(FileProcessor.SEGMENT_SIZE);
        window.resetCursor();
        assertEquals(1, window.getHead());
        assertEquals(-2, window.nextCursor());

        // With a single slot the walk ends at once.
        window.reset(2, 1);
        window.resetCursor();
        assertEquals(-2, window.nextCursor());
    }

    /**
     * setLength gives the file its size without writing bytes, so large test files cost little.
     */
    private File sparse(String name, long length) throws Exception {
        File file = folder.newFile(name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
        return file;
    }

    @Test
    public void aSegmentEndsOnItsConfirmationAndTheLastOnItsAck() throws Exception {
        int segment = FileProcessor.SEGMENT_SIZE;
        // Exactly SEGMENT_SIZE * 1024 bytes gives one segment size, with no trailing empty
        // segment.
        assertArrayEquals(new int[]{segment},
                new FileSender(sparse("whole.bin", segment * 1024L).getPath(), 0, null, null).segmentSizes);

        CountDownLatch sent = new CountDownLatch(1);
        // A loopback peer with a 5 s receive timeout, so a stalled sender fails the test instead
        // of hanging it.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(5000);
            // One segment plus 1024 bytes, so the second and last segment holds a single chunk, id
            // SEGMENT_SIZE.
            FileSender sender = new FileSender(sparse("two.bin", segment * 1024L + 1024).getPath(), 0,
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), peer.getLocalPort()),
                    new FileSender.FileSenderListener() {
                        @Override
                        public void onSent() {
                            sent.countDown();
                        }

                        @Override
                        public void onFailed() {
                        }
                    });
            sender.startSending();
            DatagramPacket packet = new DatagramPacket(new byte[1400], 1400);
            peer.receive(packet);
            // Confirming segment 0 moves the sender on to segment 1.
            byte[] confirmation = PacketWriter.createConfirmationPacket(0);
            peer.send(new DatagramPacket(confirmation, confirmation.length, packet.getSocketAddress()));
            // Other packets are skipped until the data packet with id SEGMENT_SIZE arrives, so the
            // ack below answers it.
            do {
                peer.receive(packet);
            } while (PacketParser.getPayloadType(packet.getData()) != 1 || PacketParser.parseDataPacket(
                    PacketParser.getPayloadLength(packet.getData()), packet.getData()).sequence != segment);
            byte[] ack = PacketWriter.createAckDataPacket(new int[]{segment, segment, segment}, 3);
            peer.send(new DatagramPacket(ack, ack.length, packet.getSocketAddress()));
            // The last segment gets no confirmation: its ack alone must end the send and call
            // onSent.
            assertTrue("the last segment's ack ends the send", sent.await(5, TimeUnit.SECONDS));
            sender.stop();
        }
    }

    @Test
    public void descriptorFromFileAndFromSdpBody() throws Exception {
        File file = folder.newFile("photo.bin");
        byte[] bytes = new byte[3000];
        // Varied bytes, so the md5 check compares a real digest.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        Files.write(file.toPath(), bytes);
        FileSdpDescriptor local = new FileSdpDescriptor(file.getPath());
        assertEquals("photo.bin", local.getName());
        assertEquals("3000", local.getSize());
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), local.getHashKey());
        assertEquals("application/octet-stream", local.getType());

        // Lines end in a bare \r. The trailing "zipped:" is completed per case to test "true"
        // against another value.
        String body = "a=file-selector:name:\"my report.pdf\" type:application/pdf size:2048 hash:md5:"
                + hex + "\ra=file-disposition:attachment\ra=chunk-size:1024\ra=zipped:";
        FileSdpDescriptor parsed = new FileSdpDescriptor(new ByteArray(body + "true\r"));
        assertEquals("my report.pdf", parsed.getName());
        assertEquals("application/pdf", parsed.getType());
        assertEquals("2048", parsed.getSize());
        assertEquals(hex.toString(), parsed.getHashKey());
        assertEquals("attachment", parsed.getDisposition());
        assertEquals(1024, parsed.getChunkSize());
        assertTrue(parsed.isZipped());
        // Only "true" counts as zipped; "yes" does not.
        assertFalse(new FileSdpDescriptor(new ByteArray(body + "yes\r")).isZipped());
        assertTrue(parsed.toString().contains("File Chunk Size : 1024"));

        // When size comes before name it is not picked up. A missing chunk-size line reads as 0.
        FileSdpDescriptor bare = new FileSdpDescriptor(new ByteArray(
                "a=file-selector:size:2048 name:\"x.pdf\" hash:md5:" + hex + "\r"));
        assertEquals(null, bare.getSize());
        assertEquals(0, bare.getChunkSize());
    }
}
