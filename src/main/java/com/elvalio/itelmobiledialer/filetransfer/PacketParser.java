package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

public class PacketParser {
	public static boolean logEnabled = true;

	public static int getPayloadType(byte[] data) {
		if (data.length == 0) {
			return -101;
		}
		int payloadType = data[0] & 0x000000FF;

		if (isInvalidPayloadType(payloadType)) {
			if (logEnabled) {
				Log.d("PacketLog", "Payload type not valid");
			}
			return -101;
		}

		if (logEnabled) {
			Log.d("PacketLog", "Payload type :" + payloadTypeName(payloadType));
		}

		return payloadType;
	}

	public static int getPayloadLength(byte[] data) {

		int payloadLength = ((data[1] & 0x000000FF) << 8)
				| ((data[2] & 0x000000FF));

		if (logEnabled) {
			Log.d("PacketLog", "Payload Length : " + payloadLength);
		}

		return payloadLength;
	}

	public static FileReceiver.ChunkData parseDataPacket(int length, byte[] data) {
		FileReceiver.ChunkData receivedData = new FileReceiver.ChunkData();

		if (logEnabled) {
			Log.d("PacketLog", "*******************Parsing DATA Packet********************");
		}
		String fileMD5 = null;
		int sequenceNumber = 0;
		int fieldType = 0;
		int fieldLength = 0;
		byte[] fileData = null;
		int index = 3;
		int end = Math.min(length, data.length);

		while (index + 3 <= end) {
			fieldType = data[index++] & 0x000000ff;
			fieldLength = ((data[index++] & 0x000000FF) << 8)
					| (data[index++] & 0x000000FF);
			if (fieldLength > end - index) {
				if (logEnabled) {
					Log.d("PacketLog", "Data packet field length exceeds packet : "
							+ fieldLength);
				}
				break;
			}
			switch (fieldType) {
				case 1:
					if (fieldLength == 2) {
						sequenceNumber = ((data[index++] & 0x000000FF) << 8)
								| (data[index++] & 0x000000FF);
					} else if (fieldLength == 4) {
						sequenceNumber = readInt32(FileTransferConfig.enabled,
								data, index);
						index = index + 4;
					} else {
						index += fieldLength;
					}

					if (logEnabled) {
						Log.d("PacketLog", "Data packet sequence ID : " + sequenceNumber);
					}
					break;
				case 2:
					fileData = new byte[fieldLength];
					System.arraycopy(data, index, fileData, 0, fieldLength);
					index += fieldLength;
					if (logEnabled) {
						Log.d("PacketLog", "Data packet  Data length : "
								+ fieldLength);
					}
					break;
				case 3:
					fileMD5 = new String(data, index, fieldLength);
					index += fieldLength;
					if (logEnabled) {
						Log.d("PacketLog", "Data packet  MD5 String : " + fileMD5);
					}
					break;
				default:
					index += fieldLength;
					break;
			}
		}

		receivedData.sequence = sequenceNumber;
		receivedData.label = fileMD5;
		receivedData.data = fileData;
		return receivedData;
	}

	public static int[] parseAckData(int length, byte[] data) {
		int index = 3;
		int fieldCounter = countAckEntries(length, data, index);
		int[] sequenceNumber = new int[fieldCounter];

		if (logEnabled) {
			Log.d("PacketLog", "******************Parsing ACK_DATA Packet******************");
			Log.d("PacketLog", "Number of ack data sequenceId received "
					+ fieldCounter);
		}

		int tempIntValue = 0;
		for (int i = 0; i < fieldCounter; i++) {
			tempIntValue = data[index];
			int msb = (tempIntValue >>> 7) & 1;
			if (msb == 1) {
				sequenceNumber[i] = readInt32(true, data, index);
				index = index + 4;
			} else {
				sequenceNumber[i] = ((data[index++] & 0x000000FF) << 8)
						| (data[index++] & 0x000000FF);
			}

			if (logEnabled) {
				Log.d("PacketLog", "Received Ack data sequenceID "
						+ sequenceNumber[i]);
			}
		}

		return sequenceNumber;
	}

	public static void parseAsk(int length, byte[] data) {
		int sequenceNumberLength = length
				- 3;
		int sequenceNumber = 0;

		if (sequenceNumberLength == 2) {
			sequenceNumber = ((data[3] & 0x000000FF) << 8)
					| (data[3 + 1] & 0x000000FF);
		} else if (sequenceNumberLength == 4) {
			sequenceNumber = readInt32(FileTransferConfig.enabled, data,
					3);
		}

		if (logEnabled) {
			Log.d("PacketLog2", "*****************Parsing ASK Packet*******************");
			Log.d("PacketLog2", "Received Ask packet sequenceId length :"
					+ sequenceNumberLength + "\nAsk packet sequenceId :"
					+ sequenceNumber);
		}
	}

	public static int parseConfirmation(int length, byte[] data) {
		int sequenceNumberLength = length
				- 3;
		int sequenceNumber = 0;

		if (sequenceNumberLength == 2) {
			sequenceNumber = ((data[3] & 0x000000FF) << 8)
					| (data[3 + 1] & 0x000000FF);
		} else if (sequenceNumberLength == 4) {

			sequenceNumber = readInt32(FileTransferConfig.enabled, data,
					3);
		}

		if (logEnabled) {
			Log.d("PacketLog2", "**************Parsing CONFIRMATION Packet****************");
			Log.d("PacketLog2", "Confirmation packet sequenceId length :"
					+ sequenceNumberLength + "\nConfirmation packet sequenceId :"
					+ sequenceNumber);
		}

		return sequenceNumber;
	}

	public static int parseAckConfirmation(int length, byte[] data) {
		int sequenceNumberLength = length
				- 3;
		int sequenceNumber = 0;

		if (sequenceNumberLength == 2) {
			sequenceNumber = ((data[3] & 0x000000FF) << 8)
					| (data[3 + 1] & 0x000000FF);
		} else if (sequenceNumberLength == 4) {

			sequenceNumber = readInt32(FileTransferConfig.enabled, data,
					3);
		}

		if (logEnabled) {
			Log.d("PacketLog2", "*************Parsing ACK_CONFIRMATION Packet**************");
			Log.d("PacketLog2",
					"Ack Confirmation packet sequenceId length :"
							+ sequenceNumberLength
							+ "\nAck Confirmation packet sequenceId :"
							+ sequenceNumber);
		}

		return sequenceNumber;
	}

	private static int readInt32(boolean bigEndian, final byte[] buffer,
			final int offset) {
		int returnValue;

		if (bigEndian) {
			int tempShortValue = 0;
			tempShortValue = (buffer[offset] & 0x000000FF);
			tempShortValue = tempShortValue << 8
					^ (buffer[offset + 1] & 0x000000FF);
			tempShortValue = tempShortValue << 8
					^ (buffer[offset + 2] & 0x000000FF);
			tempShortValue = tempShortValue << 8
					^ (buffer[offset + 3] & 0x000000FF);
			// the top bit only marks a 4-byte sequence, it is not part of the value
			tempShortValue = tempShortValue & 0x7FFFFFFF;
			returnValue = tempShortValue;
		} else {
			int tempShortValue = 0;
			tempShortValue = (buffer[offset] & 0x000000FF);
			tempShortValue = tempShortValue << 8
					^ (buffer[offset + 1] & 0x000000FF);
			tempShortValue = tempShortValue << 8
					^ (buffer[offset + 2] & 0x000000FF);
			tempShortValue = tempShortValue << 8
					^ (buffer[offset + 3] & 0x000000FF);
			returnValue = tempShortValue;
		}

		return returnValue;
	}

	private static int countAckEntries(int length, byte[] data, int offset) {
		int fieldCounter = 0;
		int end = Math.min(length, data.length);
		while (offset < end) {
			int tempIntValue = data[offset];
			int msb = (tempIntValue >>> 7) & 1;
			int entrySize = msb == 1 ? 4 : 2;

			if (entrySize > end - offset) {
				break;
			}
			offset += entrySize;

			fieldCounter++;
		}
		return fieldCounter;
	}

	private static boolean isInvalidPayloadType(int payloadType) {
		return payloadType != 1
				&& payloadType != 2
				&& payloadType != 3
				&& payloadType != 4
				&& payloadType != 5
				&& payloadType != 6;
	}

	private static String payloadTypeName(int payloadType) {
		String payloadName = null;
		switch (payloadType) {
			case 1:
				payloadName = "PAYLOAD_TYPE_DATA";
				break;
			case 2:
				payloadName = "PAYLOAD_TYPE_ACK_DATA";
				break;
			case 3:
				payloadName = "PAYLOAD_TYPE_ASK";
				break;
			case 4:
				payloadName = "PAYLOAD_TYPE_ECHO";
				break;
			case 5:
				payloadName = "PAYLOAD_TYPE_CONFIRMATION";
				break;
			case 6:
				payloadName = "PAYLOAD_TYPE_ACK_CONFIRMAIION";
				break;
		}
		return payloadName;
	}
}
