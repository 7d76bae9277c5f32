package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in helper: the frames of the payment and top-up servers, a 2-byte type, a 2-byte total
 * length and entries of a 2-byte tag, a 2-byte length and the value.
 */
class Packets {

    /** Reads one packet: its type under the key -1, then its entries by tag. */
    static Map<Integer, String> read(DataInputStream in) throws IOException {
        Map<Integer, String> fields = new HashMap<Integer, String>();
        fields.put(-1, String.valueOf(in.readUnsignedShort()));
        byte[] body = new byte[in.readUnsignedShort() - 4];
        in.readFully(body);
        for (int i = 0; i + 4 <= body.length; ) {
            int length = (body[i + 2] & 0xff) << 8 | body[i + 3] & 0xff;
            fields.put((body[i] & 0xff) << 8 | body[i + 1] & 0xff,
                    new String(body, i + 4, length, StandardCharsets.ISO_8859_1));
            i += 4 + length;
        }
        return fields;
    }

    /** A packet of the type with the entries given as tag, value, tag, value... */
    static byte[] packet(int type, Object... entries) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(type >> 8);
        packet.write(type);
        packet.write(0);
        packet.write(0);
        for (int i = 0; i < entries.length; i += 2) {
            byte[] value = ((String) entries[i + 1]).getBytes(StandardCharsets.ISO_8859_1);
            int tag = (Integer) entries[i];
            packet.write(tag >> 8);
            packet.write(tag);
            packet.write(value.length >> 8);
            packet.write(value.length);
            packet.write(value, 0, value.length);
        }
        byte[] bytes = packet.toByteArray();
        bytes[2] = (byte) (bytes.length >> 8);
        bytes[3] = (byte) bytes.length;
        return bytes;
    }
}
