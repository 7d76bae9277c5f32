package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.nio.ByteBuffer;

public class PacketWriter {
	public static boolean logEnabled = true;

	public static byte[] encodeField(short type, short length, byte[] value) {
		byte[] buffer = new byte[3 + length];
		buffer[0] = (byte) ((type) & 0xff);
		buffer[1] = (byte) ((length >> 8) & 0xff);
		buffer[2] = (byte) ((length) & 0xff);
		System.arraycopy(value, 0, buffer, 3, length);
		return buffer;
	}

	public static byte[] createDataPacket(int sequence, int length,
										  String md5String, byte[] data) {
		int sequenceByte = sequence <= FileTransferConfig.maxShortValue
				? 2
				: 4;
		short packetLength = 0;

		// each field carries a 3-byte header, the packet itself a 3-byte payload header
		if (sequence == 0) {
			packetLength = (short) (sequenceByte + 9
					+ md5String.getBytes().length + length + 3);
		} else {
			packetLength = (short) (sequenceByte + 6 + length + 3);
		}

		ByteBuffer buffer = ByteBuffer.allocate(packetLength);

		buffer.put((byte) 1);
		buffer.putShort(packetLength);

		if (sequenceByte == 2) {
			buffer.put(encodeField(
					(short) 1,
					(short) sequenceByte, shortToBytes((short) sequence)));
		} else if (sequenceByte == 4) {
			buffer.put(encodeField(
					(short) 1,
					(short) sequenceByte, intToBytes(sequence)));
		}

		buffer.put(encodeField((short) 2,
				(short) length, data));
		if (sequence == 0) {
			buffer.put(encodeField((short) 3,
					(short) 32, md5String.getBytes()));
		}

		return buffer.array();
	}

	public static byte[] createAckDataPacket(int[] sequencenceId, int length) {
		if (logEnabled) {
			Log.d("PacketLog", "****************Creating ACK_DATA Packet****************");
		}
		short packetLength = (short) (calculateAckDataLength(sequencenceId,
				length) + 3);
		ByteBuffer buffer = ByteBuffer.allocate(packetLength);

		buffer.put((byte) 2);
		buffer.putShort(packetLength);

		for (int i = 0; i < length; i++) {
			if (sequencenceId[i] > FileTransferConfig.maxShortValue) {
				buffer.put(intToBytes(sequencenceId[i]));
			} else {
				buffer.putShort((short) sequencenceId[i]);
			}

			if (logEnabled) {
				Log.d("PacketLog", "Sequenece Id :" + sequencenceId[i]
						+ " length: " + buffer.array().length);
			}
		}

		return buffer.array();
	}

	public static byte[] createConfirmationPacket(int sequence) {
		int sequenceByte = sequence <= FileTransferConfig.maxShortValue
				? 2
				: 4;
		int packetLength = 0;
		if (sequenceByte == 2) {
			packetLength = 5;
		} else if (sequenceByte == 4) {
			packetLength = 7;
		}

		ByteBuffer buffer = ByteBuffer.allocate(packetLength);

		buffer.put((byte) 5);
		buffer.putShort((short) packetLength);

		if (sequenceByte == 2) {
			buffer.putShort((short) sequence);
		} else if (sequenceByte == 4) {
			if (FileTransferConfig.enabled) {
				buffer.put(intToBytes(sequence));
			} else {
				buffer.putInt(sequence);
			}
		}

		if (logEnabled) {
			Log.d("PacketLog2", "****************Creating CONFIRMATION Packet****************");
			Log.d("PacketLog2", "CONFIRMATION Packet sequence Id :" + sequence);
		}

		return buffer.array();
	}

	public static byte[] createAckConfirmationPacket(int sequence) {
		int sequenceByte = sequence <= FileTransferConfig.maxShortValue
				? 2
				: 4;
		int packetLength = 0;
		if (sequenceByte == 2) {
			packetLength = 5;
		} else if (sequenceByte == 4) {
			packetLength = 7;
		}

		ByteBuffer buffer = ByteBuffer.allocate(packetLength);

		buffer.put((byte) 6);
		buffer.putShort((short) packetLength);

		if (sequenceByte == 2) {
			buffer.putShort((short) sequence);
		} else if (sequenceByte == 4) {
			if (FileTransferConfig.enabled) {
				buffer.put(intToBytes(sequence));
			} else {
				buffer.putInt(sequence);
			}
		}

		if (logEnabled) {
			Log.d("PacketLog2", "****************Creating ACK_CONFIRMATION Packet****************");
			Log.d("PacketLog2", "ACK_CONFIRMATION Packet sequence Id :" + sequence);
		}

		return buffer.array();
	}

	public static byte[] shortToBytes(short x) {
		byte[] b = new byte[2];
		b[1] = (byte) (x & 0xff);
		b[0] = (byte) ((x >>> 8) & 0xff);
		return b;
	}

	public static byte[] intToBytes(int x) {
		byte[] b = new byte[4];
		b[3] = (byte) (x & 0xff);
		b[2] = (byte) ((x >>> 8) & 0xff);
		b[1] = (byte) ((x >>> 16) & 0xff);
		b[0] = (byte) (((x >>> 24) & 0xff) | (1 << 7));
		return b;
	}

	private static short calculateAckDataLength(int[] sequenceNumber,
												int length) {
		short ackDataLength = 0;
		for (int i = 0; i < length; i++) {
			if (sequenceNumber[i] > FileTransferConfig.maxShortValue) {
				ackDataLength += 4;
			} else {
				ackDataLength += 2;
			}
		}
		Log.d("PacketLog", "Calculated ack data length " + ackDataLength);
		return ackDataLength;
	}
}
