package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Growable byte text for signalling messages and SDP bodies. Characters are stored as UTF-8.
 */
public class ByteArray {

    private byte[] data;
    private int length;

    public ByteArray() {
        this(256);
    }

    public ByteArray(int capacity) {
        // Never smaller than 16 bytes.
        data = new byte[Math.max(capacity, 16)];
    }

    public ByteArray(String text) {
        // Sized by characters. Multi-byte UTF-8 text grows the buffer on append.
        this(text.length());
        append(text);
    }

    public ByteArray append(String text) {
        // valueOf turns a null argument into the text "null".
        byte[] bytes = String.valueOf(text).getBytes(StandardCharsets.UTF_8);
        if (length + bytes.length > data.length) {
            // Grows to double the size, or to exactly what is needed when that is more.
            data = Arrays.copyOf(data, Math.max(data.length * 2, length + bytes.length));
        }
        System.arraycopy(bytes, 0, data, length, bytes.length);
        length += bytes.length;
        return this;
    }

    public ByteArray append(int value) {
        return append(String.valueOf(value));
    }

    public void reset() {
        // Keeps the allocated buffer for reuse.
        length = 0;
    }

    /**
     * Appends to out what follows the first occurrence of key, up to the next \r or the end, but
     * no more than max bytes. Nothing is appended when key is absent.
     */
    public void getStrValueUptoSlashR(String key, ByteArray out, int max) {
        String text = toString();
        // Matches the first occurrence anywhere, including inside an earlier value.
        int start = text.indexOf(key);
        if (start < 0) {
            return;
        }
        start += key.length();
        int end = text.indexOf('\r', start);
        if (end < 0) {
            end = text.length();
        }
        byte[] value = text.substring(start, end).getBytes(StandardCharsets.UTF_8);
        // Cutting at max bytes can split a multi-byte character, which then decodes as a
        // replacement character.
        out.append(new String(value, 0, Math.min(value.length, max), StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }
}
