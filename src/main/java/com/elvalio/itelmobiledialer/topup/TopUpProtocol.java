package com.elvalio.itelmobiledialer.topup;

import com.elvalio.itelmobiledialer.recharge.authorizeNet.Md5Hash;
import com.elvalio.itelmobiledialer.recharge.authorizeNet.PacketCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Packets of the top-up session, framed like PacketCodec's: a 2-byte type, a 2-byte total length
 * and entries of a 2-byte tag, a 2-byte length and the value. The client sends LOGIN, TOPUP,
 * STATUS (the pending ids, comma separated) and CLOSE; the server answers the login (0x317 "1"
 * accepted) and STATUS_ANSWER (0x624 "id:status,id:status").
 */
public class TopUpProtocol {

    static final int LOGIN = 0x301;
    static final int TOPUP = 0x302;
    static final int STATUS = 0x303;
    static final int CLOSE = 0x304;
    static final int STATUS_ANSWER = 0x403;

    /**
     * Errors are printed and not thrown, so callers cannot tell that a send failed.
     */
    private static void send(Socket socket, byte[] packet, int length) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(packet, 0, length);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void sendLogin(Socket socket, String username, String password, String deviceKey) {
        // The fields must fit in 1024 bytes. The length sent is what the last writeCodedString
        // returns, so that call must come last.
        byte[] packet = new byte[1024];
        PacketCodec.writeHeader(packet, LOGIN);
        PacketCodec.writeCodedString(0x600, username, packet);
        PacketCodec.writeCodedString(0x601, deviceKey, packet);
        send(socket, packet, PacketCodec.writeCodedString(0x607, Md5Hash.md5Hex(username, password, deviceKey), packet));
    }

    static void sendTopUp(Socket socket, String host, String id, String number, String amount) {
        byte[] packet = new byte[1024];
        PacketCodec.writeHeader(packet, TOPUP);
        PacketCodec.writeCodedString(0x625, host, packet);
        PacketCodec.writeCodedString(0x620, id, packet);
        PacketCodec.writeCodedString(0x621, number, packet);
        send(socket, packet, PacketCodec.writeCodedString(0x609, amount, packet));
    }

    public static void sendPendingIds(Socket socket, String[] ids, String host) {
        // Larger than the other packets because the id list grows with the number of pending
        // top-ups.
        byte[] packet = new byte[4096];
        PacketCodec.writeHeader(packet, STATUS);
        PacketCodec.writeCodedString(0x625, host, packet);
        send(socket, packet, PacketCodec.writeCodedString(0x622, String.join(",", ids), packet));
    }

    public static void sendCommand(Socket socket, String host, String message) {
        byte[] packet = new byte[1024];
        PacketCodec.writeHeader(packet, CLOSE);
        PacketCodec.writeCodedString(0x625, host, packet);
        send(socket, packet, PacketCodec.writeCodedString(0x623, message, packet));
    }

    /** The closing command for a session: the md5 of the user, the server host and the device key. */
    public static String buildMessage(String sessionText) {
        return Md5Hash.md5Hex(sessionText, "", "");
    }

    /** Reads one packet: its type under key -1, then its entries by tag. */
    static Map<Integer, String> readPacket(InputStream in) throws IOException {
        byte[] header = readFully(in, 4);
        Map<Integer, String> packet = new HashMap<Integer, String>();
        // The type is stored as decimal text. For example STATUS_ANSWER 0x403 is "1027".
        packet.put(-1, String.valueOf(PacketCodec.readShort(header, 0)));
        // The total length includes the 4 header bytes, so a length of 20 leaves a 16-byte body.
        byte[] body = readFully(in, PacketCodec.readShort(header, 2) - 4);
        // Each entry takes 4 bytes plus its value. A 3-byte value puts the next tag 7 bytes on.
        // Fewer than 4 trailing bytes are ignored.
        for (int i = 0; i + 4 <= body.length; i += 4 + PacketCodec.readShort(body, i + 2)) {
            // Decoded with the platform's default charset. A repeated tag keeps its last value.
            packet.put(PacketCodec.readShort(body, i), new String(body, i + 4, PacketCodec.readShort(body, i + 2)));
        }
        return packet;
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        for (int read = 0; read < length; ) {
            int count = in.read(bytes, read, length - read);
            // -1 means the stream ended. Ending in the middle of a packet is treated as a closed
            // session.
            if (count < 0) {
                throw new IOException("The top-up server closed the session");
            }
            read += count;
        }
        return bytes;
    }
}
