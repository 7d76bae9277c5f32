package com.elvalio.itelmobiledialer.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * TLS record framing for the handshake that SocketConnection performs: a ClientHello, the
 * client's key exchange, ChangeCipherSpec and a Finished-sized encrypted handshake record, then
 * application data records. Each record is a type byte, the version and a 2-byte length.
 */
public class ClientHelloBuilder {

    static final int HANDSHAKE = 0x16;
    static final int CHANGE_CIPHER_SPEC = 0x14;
    static final int APPLICATION_DATA = 0x17;
    private static final SecureRandom random = new SecureRandom();

    private static byte[] record(int type, byte[] body, int offset, int length) {
        byte[] record = new byte[5 + length];
        record[0] = (byte) type;
        record[1] = 3;
        record[2] = 3;
        record[3] = (byte) (length >> 8);
        record[4] = (byte) length;
        System.arraycopy(body, offset, record, 5, length);
        return record;
    }

    private static byte[] handshake(int type, byte[] body) {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(type);
        message.write(body.length >> 16);
        message.write(body.length >> 8);
        message.write(body.length);
        message.write(body, 0, body.length);
        byte[] bytes = message.toByteArray();
        return record(HANDSHAKE, bytes, 0, bytes.length);
    }

    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    public static void writeClientHello(OutputStream out) throws IOException {
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        hello.write(3);
        hello.write(3);
        hello.write(randomBytes(32));
        hello.write(0);                                  // no session id
        hello.write(new byte[]{0, 4, 0, 0x2f, 0, 0x35}); // two RSA AES-CBC suites
        hello.write(new byte[]{1, 0});                   // no compression
        out.write(handshake(0x01, hello.toByteArray()));
        out.flush();
    }

    /** The client key exchange: a 2-byte length and the encrypted pre-master secret. */
    public static byte[] createRandomHandshakeRecord(OutputStream out) {
        byte[] secret = randomBytes(130);
        secret[0] = 0;
        secret[1] = (byte) 128;
        return handshake(0x10, secret);
    }

    public static byte[] createChangeCipherSpec(OutputStream out) {
        return record(CHANGE_CIPHER_SPEC, new byte[]{1}, 0, 1);
    }

    /** The encrypted Finished message: 40 bytes, as the server's own. */
    public static byte[] createEncryptedHandshake(OutputStream out) {
        return record(HANDSHAKE, randomBytes(40), 0, 40);
    }

    public static void writeApplicationData(byte[] data, int offset, int length, OutputStream out) throws IOException {
        out.write(record(APPLICATION_DATA, data, offset, length));
        out.flush();
    }
}
