package com.elvalio.itelmobiledialer.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class SocketConnectionTest {

    /**
     * Port 0 takes any free loopback port, with a backlog of one connection.
     */
    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private final List<byte[]> received = new ArrayList<>();

    /**
     * Declared to throw because the field's ServerSocket can throw IOException.
     */
    public SocketConnectionTest() throws Exception {
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    /** Reads one record, checks that its header frames it, and returns its type and payload. */
    private byte[] readRecord(DataInputStream in) throws Exception {
        byte[] header = new byte[5];
        in.readFully(header);
        // Every record's header is five bytes: the type, two version bytes of 3, and a big-endian
        // payload length.
        assertEquals(3, header[1]);
        // The returned array is the type byte followed by the payload. A length of 0x00, 0x05
        // gives a 6-byte array.
        byte[] record = new byte[1 + ((header[3] & 0xff) << 8 | header[4] & 0xff)];
        record[0] = header[0];
        in.readFully(record, 1, record.length - 1);
        return record;
    }

    private static byte[] record(int type, byte... payload) {
        // A payload of 300 bytes gives length bytes 0x01 and 0x2C. Payloads above 65535 bytes do
        // not fit.
        byte[] record = new byte[5 + payload.length];
        record[0] = (byte) type;
        record[1] = 3;
        record[2] = 3;
        record[3] = (byte) (payload.length >> 8);
        record[4] = (byte) payload.length;
        System.arraycopy(payload, 0, record, 5, payload.length);
        return record;
    }

    /** Plays the server side of the handshake, then keeps the socket for the test. */
    private CompletableFuture<Socket> serveHandshake() {
        // Runs on another thread, because connect does not return until the handshake is over.
        return CompletableFuture.supplyAsync(() -> {
            try {
                Socket socket = server.accept();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                // The order is fixed: one record from the client, three from the server, three
                // from the client, then two closing records from the server.
                received.add(readRecord(in));
                out.write(record(0x16, (byte) 0x02, (byte) 0, (byte) 0, (byte) 2, (byte) 3, (byte) 3));
                out.write(record(0x16, (byte) 0x0b, (byte) 0, (byte) 0, (byte) 1, (byte) 0));
                out.write(record(0x16, (byte) 0x0e, (byte) 0, (byte) 0, (byte) 0));
                for (int i = 0; i < 3; i++) {
                    received.add(readRecord(in));
                }
                out.write(record(0x14, (byte) 1));
                // A 40-byte payload, the same length the client's own last handshake record must
                // have (41 with its type byte).
                out.write(record(0x16, new byte[40]));
                return socket;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private SocketConnection connect() throws Exception {
        SocketConnection connection = new SocketConnection();
        connection.connect((InetSocketAddress) server.getLocalSocketAddress(), 2000);
        return connection;
    }

    @Test
    public void handshakeSendsWellFramedRecords() throws Exception {
        CompletableFuture<Socket> serverSide = serveHandshake();
        SocketConnection connection = connect();
        serverSide.get(5, TimeUnit.SECONDS);
        assertEquals(4, received.size());
        byte[] hello = received.get(0);
        assertEquals(0x16, hello[0]);
        assertEquals(1, hello[1]);
        // The first payload's bytes 1 to 3 hold a 3-byte length. It counts all bytes after that
        // four-byte message header.
        assertEquals(hello.length - 5, (hello[2] & 0xff) << 16 | (hello[3] & 0xff) << 8 | hello[4] & 0xff);
        assertEquals(0x16, received.get(1)[0]);
        assertEquals(0x10, received.get(1)[1]);
        assertArrayEquals(new byte[]{0x14, 1}, received.get(2));
        assertEquals(0x16, received.get(3)[0]);
        assertEquals(41, received.get(3).length);
        connection.close();
    }

    @Test
    public void applicationDataTravelsInRecords() throws Exception {
        CompletableFuture<Socket> serverSide = serveHandshake();
        SocketConnection connection = connect();
        Socket socket = serverSide.get(5, TimeUnit.SECONDS);

        // Offset 1 and count 3 send only 8, 7, 6, in one record.
        connection.send(new byte[]{9, 8, 7, 6, 5}, 1, 3);
        assertArrayEquals(new byte[]{0x17, 8, 7, 6}, readRecord(new DataInputStream(socket.getInputStream())));

        socket.getOutputStream().write(record(0x17, (byte) 'h', (byte) 'e', (byte) 'y'));
        byte[] buffer = new byte[64];
        assertEquals(3, connection.receive(buffer));
        assertEquals("hey", new String(Arrays.copyOf(buffer, 3), "US-ASCII"));

        byte[] split = record(0x17, (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd');
        // The header is split over two writes 100 ms apart. receive must wait for the whole record
        // rather than return part of it.
        socket.getOutputStream().write(split, 0, 2);
        socket.getOutputStream().flush();
        CompletableFuture.runAsync(() -> {
            try {
                Thread.sleep(100);
                socket.getOutputStream().write(split, 2, split.length - 2);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(4, connection.receive(buffer));
        assertEquals("abcd", new String(Arrays.copyOf(buffer, 4), "US-ASCII"));
        connection.close();
        socket.close();
    }

    @Test(timeout = 10000)
    public void aRecordCutShortByTheServerFailsTheRead() throws Exception {
        CompletableFuture<Socket> serverSide = serveHandshake();
        SocketConnection connection = connect();
        try (Socket socket = serverSide.get(5, TimeUnit.SECONDS)) {
            // Writes 6 of the 7 bytes, so the header promises 2 payload bytes but only 1 arrives
            // before the close. receive must throw, not return a short count. The timeout fails
            // the test if it hangs instead.
            socket.getOutputStream().write(record(0x17, (byte) 'a', (byte) 'b'), 0, 6);
        }
        try {
            connection.receive(new byte[64]);
            fail("a cut record was read");
        } catch (IOException expected) {
        }
    }

    @Test
    public void silentServerFailsTheHandshake() throws Exception {
        try {
            // No server side is run: the connection is queued but never answered, and connect must
            // end in a SocketException.
            connect();
            fail("connected without a handshake");
        } catch (SocketException expected) {
        }
    }
}
