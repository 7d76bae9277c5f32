package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

abstract public class FileProcessor {

	static final int SEGMENT_SIZE = 32768; // number of chunks in one segment
	static final int CHUNK_SIZE = 1024; // maximum chunk payload size in bytes
	protected File file;
	protected String fileName;
	protected int port;
	protected InetSocketAddress remoteAddress;
	protected int[] segmentSizes;
	protected int currentSegment = 0;
	protected ReceiveWindow window;
	protected DatagramPacket keepAlivePacket;
	protected DatagramPacket responsePacket;
	protected DatagramSocket socket;
	public boolean active = true;

	protected double countChunks(long fileSize) {
		double count = Math.ceil(fileSize / (double) CHUNK_SIZE);
		return count==0?1:count;
	}

	protected int[] computeSegmentSizes(long fileSize) {
		Log.d("FileProcessor", "Length " + fileSize);
		double count = countChunks(fileSize);
		Log.d("FileProcessor", "Number of total chunks " + count);
		double seg = Math.ceil(count / (double) SEGMENT_SIZE);
		int[] sizes = new int[(int) (seg==0?1:seg)];
		for(int i = 0; i < sizes.length; i++) {
			if(i == sizes.length - 1) {
				sizes[i] = (int) (count - (double) SEGMENT_SIZE * i);
			} else {
				sizes[i] = SEGMENT_SIZE;
			}
			Log.d("FileProcessor", "segment number : "+i+"  segment size : "+sizes[i]);
		}
		return sizes;
	}
	
	protected int segmentOf(int sequenceId) {
		return (sequenceId /SEGMENT_SIZE);
	}

	protected void sendPacket(final DatagramPacket packet) {
				if(packet != null && socket!=null) {
					try {
						Log.i("FileProcessor", "Local Socket:"+socket.getLocalSocketAddress()+" & Remote Address: " + packet.getSocketAddress().toString() + " PacketLength: "+packet.getLength());
						if (socket != null) {
							socket.send(packet);
						} else {
							Log.e("FileProcessor","Socket  null");
						}
					} catch (IOException ex) {
						Log.e("FileProcessor","Exeption in sendData "+ex);
						ex.printStackTrace();
					}
				} else {
					Log.w("FileProcessor", "sendData: packet is null " +
							"|| mSocket is null");
				}
	}
	
	public void stop() {
		this.active = false;
	}
}
