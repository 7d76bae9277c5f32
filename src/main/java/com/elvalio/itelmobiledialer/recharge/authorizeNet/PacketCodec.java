/*
 * Builds and reads binary packets whose bytes 0-1 hold a type and bytes 2-3 a big-endian total
 * length. writeHeader must run first so the length reads 4. Each writeCodedString then uses that
 * length as its write offset and appends an entry.
 */
package com.elvalio.itelmobiledialer.recharge.authorizeNet;

public class PacketCodec {
	public static int version = 1;
	public static int sequence = 0;
	public static boolean flag = false;
	public static long counter = 0;
	public static int tag100 = 100;
	public static int tag101 = 101;
	public static int tag102 = 102;
	public static int tag103 = 103;
	public static int tag104 = 104;
	public static int tag105 = 105;
	public static int tag106 = 106;
	public static int tag108 = 108;
	public static int tag109 = 109;
	public static int tag110 = 110;
	public static int tag111 = 111;
	public static int tag112 = 112;
	public static int tag113 = 113;
	public static int tag114 = 114;
	public static int tag115 = 115;
	public static int tag116 = 116;
	public static int tag117 = 117;
	public static int tag118 = 118;
	public static int tag119 = 119;
	public static int tag120 = 120;
	public static int tag121 = 121;
	public static int tag122 = 122;
	public static int tag123 = 123;
	public static int tag124 = 124;
	public static int tag125 = 125;
	

	// Appends a tag/length/value entry at the current packet end (bytes 2-3) and updates that length.
	public static int writeCodedString(int tag, String str, byte[] data) {
		// For example, after writeHeader, writing tag 101 with "ab" puts 0,101,0,2,'a','b' at
		// offsets 4-9 and stores 10.
		int len = readShort(data, 2);
		int str_len = str.length();
		int i = 0;

		data[len++] = (byte) ((tag >> 8) & 0xff);
		data[len++] = (byte) (tag & 0xff);
		data[len++] = (byte) ((str_len >> 8) & 0xff);
		data[len++] = (byte) (str_len & 0xff);

		while (i < str_len) {
			// Each char keeps only its low 8 bits. If the array is too small, an
			// ArrayIndexOutOfBoundsException is thrown.
			data[len++] = (byte) str.charAt(i++);
		}

		data[2] = (byte) ((len >> 8) & 0xff);
		data[3] = (byte) (len & 0xff);

		return len;
	}

	public static int readShort(byte[] data, int offset) {
		int i = 0;
		int value = 0;
		for (i = 0; i < 2; i++) {
			value <<= 8;
			// The mask stops sign extension, so bytes 0x01,0x2C give 300.
			value |= (0x0000 | (data[offset + i] & 0x00ff));
		}
		return value;
	}
	
	// Writes the packet type and an initial total length of 4 (the header size).
	public static int writeHeader(byte[] data, int type) {
		data[0] = (byte) ((type >> 8) & 0xff);
		data[1] = (byte) (type & 0xff);
		data[2] = 0;
		data[3] = 4;
		
		return 4;
	}
}
