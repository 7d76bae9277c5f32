package com.elvalio.itelmobiledialer.filetransfer;

import android.os.Environment;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.RandomSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives one file over UDP as chunks grouped into segments and writes each chunk at offset
 * sequence * CHUNK_SIZE. Results reach the Callback once, from the receiver thread's finally
 * block.
 */
public class FileReceiver extends FileProcessor {

	public boolean complete = false;
	private Callback listener;
	private long fileSize;
	private double receivedChunks = 0;
	private int lastProgress = 0;
	private Thread receiverThread = null;
	private byte[] headerBuffer = new byte[] { (byte) 0, (byte) 0 };
	private byte[] receiveBuffer = new byte[1400];
	private int timeoutCount = 0;
	private volatile boolean keepAliveActive = true;
	private Timer keepAliveTimer = null;
	/**
	 * Sends the two-byte header packet every 50 ms until keepAliveActive is cleared, either by the
	 * first received packet or by the 5 s timer. A Thread can be started only once, so
	 * startKeepAlive must run at most once per instance.
	 */
	private Thread keepAliveThread = new Thread(new Runnable() {
		@Override
		public void run() {
			while (keepAliveActive) {
				try {
					sendPacket(keepAlivePacket);					
					Thread.sleep(50);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	});

	public static class ChunkData {

		public byte[] data;
		public int sequence = 0;
		public String label = null;
	}

	public interface Callback {
		public void onComplete(File destFile);

		public void onFailed();
	}

	private class PacketReceiver implements Runnable {

		private File file;
		private RandomAccessFile RandomAccessFile;
		private int slotIndex = 0;
		/**
		 * Holds the last ten sequence ids so they can be acknowledged as one batch.
		 */
		private int[] segmentBuffer = new int[10];

		public PacketReceiver(File destFile) {
			this.file = destFile;
			try {
				RandomAccessFile = new RandomAccessFile(destFile, "rw");
				// Truncates any existing file of the same name so no bytes from it remain past the
				// new data.
				RandomAccessFile.setLength(0);
			} catch (Exception rae) {
				Log.w("FileReceiver",
						"Could not create destination file : "
								+ rae.getMessage());
				rae.printStackTrace();
			}
		}

		@Override
		public void run() {
			// Sized by maxPacketSize; this local buffer shadows the receiveBuffer field that backs
			// responsePacket.
			byte[] receiveBuffer = new byte[maxPacketSize];
			DatagramPacket receivedPacket = new DatagramPacket(receiveBuffer,
					receiveBuffer.length);
			int lastProcessedSegmentNumber = 0;
			try {
				// Stops after 30 receive timeouts in a row; with the 1 s socket timeout that is
				// about 30 s of silence.
				while (active && !complete && timeoutCount < 30) {
					// Returning here still runs the finally block, which reports failure.
					if (RandomAccessFile == null) {
						if (complete) {
							listener.onComplete(file);
						}
						stopKeepAlive();
						Log.d("FileReceiver",
								"mRandDestFile is null. Stopping file receiving.");
						return;
					}
					// currentSegment moves forward only when a confirmation arrives, so the window
					// is re-initialised once per new segment.
					if (lastProcessedSegmentNumber < currentSegment) {
						if (currentSegment < segmentSizes.length) {
							window.reset(currentSegment,
									segmentSizes[currentSegment]);
							lastProcessedSegmentNumber = currentSegment;
						}
					}

					try {
						Log.d("FileReceiver", "Waiting for receiving data");						
						socket.receive(receivedPacket);
						stopKeepAlive();
						timeoutCount = 0;
					} catch (SocketTimeoutException se) {
						try{
							timeoutCount++;
							sendPacket(keepAlivePacket);
						} catch(Exception e) {
							e.printStackTrace();
						}
						Log.e("FileReceiver",
								"FileReceiver sending dummy data - "
										+ se.getMessage());
						continue;
					} catch (IOException ioe) {
						ioe.printStackTrace();
						Log.e("FileReceiver",
								"FileReceiver PacketReceiver Socket receive function - "
										+ ioe.getMessage());
						continue;
					}
					// Type 1 is a data chunk and type 6 is a segment confirmation; every other
					// type is ignored.
					int messageType = PacketParser.getPayloadType(receivedPacket.getData());
					int payloadLength = PacketParser.getPayloadLength(receivedPacket.getData());
					switch(messageType) {
					
						case 1: // data chunk
							if ((currentSegment < segmentSizes.length)) {
								ChunkData chunk = PacketParser.parseDataPacket(payloadLength,receivedPacket.getData());
								// Send the ackDataPacket
								if (currentSegment == segmentOf(chunk.sequence)) {
									
									segmentBuffer[slotIndex] = chunk.sequence;
		
									// An acknowledgement goes out every tenth chunk of the current
									// segment. A partial batch goes out early once the remaining
									// missing count can no longer fill ten slots.
									if (slotIndex == 9) {									
										try {
											byte[] b = PacketWriter.createAckDataPacket(segmentBuffer, 10);
											responsePacket.setData(b);
											responsePacket.setLength(b.length);
											responsePacket.setSocketAddress(remoteAddress);
											sendPacket(responsePacket);
										} catch (Exception ex) {
											ex.printStackTrace();
										}

									} else if (window.getMissingCount() <= slotIndex + 1) {
										try {
											byte[] b = PacketWriter.createAckDataPacket(segmentBuffer, slotIndex + 1);
											responsePacket.setData(b);
											responsePacket.setLength(b.length);
											responsePacket.setSocketAddress(remoteAddress);
											sendPacket(responsePacket);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
		
									slotIndex = (slotIndex + 1) % 10;
		
									// A duplicate chunk is written again but counted only once
									// toward progress.
									if (!window.isReceived(chunk.sequence)) {
										window.markReceived(chunk.sequence);
										receivedChunks++;
		
										updateProgress();
									}
									try {
										if (RandomAccessFile != null) {
											// Global sequence id times CHUNK_SIZE gives the file
											// offset, e.g. sequence 3 is written at byte 3072.
											RandomAccessFile.seek(chunk.sequence
													* CHUNK_SIZE);
											RandomAccessFile.write(chunk.data);
										}
									} catch (Exception ex) {
										ex.printStackTrace();
										Log.e("FileReceiver",
												"Unable to write file "
														+ ex.getMessage());
									}
								}
								// The confirmation carries the last global sequence id of the
								// segment, e.g. segment 1 holding 4464 chunks gives 32768 + 4464 -
								// 1 = 37231.
								if (window.getMissingCount() == 0) {
									int finalPoint = (currentSegment * SEGMENT_SIZE)
											+ segmentSizes[currentSegment] - 1;
									try {
										
										byte[] b = PacketWriter.createConfirmationPacket(finalPoint);
										responsePacket.setData(b);
										responsePacket.setLength(b.length);
										responsePacket.setSocketAddress(remoteAddress);
										sendPacket(responsePacket);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									// After the last segment, the same confirmation is resent
									// three more times, 20, 40 and 80 ms apart, because any UDP
									// datagram may be lost. Setting complete ends the loop.
									if (currentSegment == segmentSizes.length -1) {
										try {
											complete = true;
											Thread.sleep(20);
											sendPacket(responsePacket);
											Thread.sleep(40);
											sendPacket(responsePacket);
											Thread.sleep(80);
											sendPacket(responsePacket);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}

								}
							}
							
							break;
							
						case 6: { // segment confirmation
							int confirmedValue = PacketParser.parseAckConfirmation(payloadLength, receivedPacket.getData());
							// Only a confirmation for the current segment advances it;
							// confirmations for any other segment are ignored.
							if (segmentOf(confirmedValue) == currentSegment) {
								currentSegment++;
								if (currentSegment > segmentSizes.length - 1) {
									Log.d("FileReceiver", "File receive complete");
									complete = true;
									active = false;
									// Continue re-tests the loop condition, which now fails, so
									// the finally block reports completion.
									continue;
								}
							}
							break;
							}
					}
				}
			} catch (Exception e) {
				Log.e("FileReceiver",
						"Exception inside while loop of receive : "
								+ e.getMessage());
				e.printStackTrace();
			} finally {
				// Runs on every exit path. It reports success or failure exactly once, then closes
				// the file and the socket.
				try {
					if (complete) {
						listener.onComplete(file);
					} else {
						listener.onFailed();
					}
					if (RandomAccessFile != null)
						RandomAccessFile.close();
					if (socket!=null) {
						socket.close();
						socket = null;
					}
					Log.i("FileReceiver", "File receiver thread stopped");
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public String getFilePath() {
		if (file != null)
			return file.getAbsolutePath();
		else
			return null;
	}

	public void updateProgress() {
		// Percentage is rounded up, e.g. 1 of 3 chunks gives ceil(33.3) = 34.
		double percentage = countChunks(fileSize);
		percentage = receivedChunks / percentage;
		percentage = Math.ceil(percentage * 100);
		Log.d("FileReceiver", "progress percentage " + percentage);
		if ((percentage - lastProgress) > 5 || percentage == 100) {
			lastProgress = (int) percentage;
		}
	}

	/*
	 * maximum size of a received packet
	 */
	private static int maxPacketSize = 1280;

	/**
	 * The size comes from the SDP text; a non-numeric value makes Long.parseLong throw
	 * NumberFormatException. If the storage subdirectory cannot be made, the file goes to the
	 * storage root.
	 */
	public FileReceiver(FileSdpDescriptor sdp, int localPort,
			InetSocketAddress remoteAddress, Callback listener) {
		this.listener = listener;
		this.fileSize = Long.parseLong(sdp.getSize());
		this.fileName = sdp.getName();

		String destDir = "ItelMobileDialer" + File.separator + "files";
		
		File parent = new File(Environment.getExternalStorageDirectory(), destDir);
		if (!parent.exists()) {
			parent.mkdirs();
		}
		// Only the last path element of the peer-supplied name is kept, so the file stays inside
		// the chosen directory.
		String localName = baseName(sdp.getName());
		if (parent.isDirectory()) {
			this.file = new File(parent, localName);
		} else {
			this.file = new File(Environment.getExternalStorageDirectory(),
					localName);
		}
		Log.d("FileReceiver",
				"Receiving file path: " + file.getAbsolutePath());
		this.port = localPort;

		this.remoteAddress = remoteAddress;
		keepAlivePacket = new DatagramPacket(headerBuffer,headerBuffer.length);
		keepAlivePacket.setSocketAddress(this.remoteAddress);

		responsePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
		segmentSizes = computeSegmentSizes(fileSize);
		// The window is sized for the first segment. Every later segment is equal or smaller,
		// which reset requires.
		window = new ReceiveWindow(currentSegment,
				segmentSizes[currentSegment]);

		Log.d("FileReceiver", "filereceiver bound port " + localPort
				+ " dest address " + remoteAddress);
	}

	/**
	 * Rejects an empty name, "." or ".." with IllegalArgumentException.
	 */
	private static String baseName(String name) {
		String base = new File(name).getName();
		if (base.length() == 0 || base.equals(".") || base.equals("..")) {
			throw new IllegalArgumentException("Invalid file name: " + name);
		}
		return base;
	}

	public void start2() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Log.d("FileReceiver", "Creating and connecting socket");

					/*
					 * start at a port derived from a random value and move to
					 * the next one while binding fails
					 */
					socket = null;					
					// Bind attempts start at a base within 999 of port 30000.
					int targetPort = RandomSource.randomInt() % 1000 + 30000;
					int portOffset = 0;
					// Tries each following port until a bind succeeds; there is no upper limit on
					// the number of attempts.
					while (socket == null) {
						try {
							socket = new DatagramSocket(targetPort + portOffset);
							// The 1 s timeout drives both the keep-alive resend and the failure
							// count.
							socket.setSoTimeout(1000);
							break;
						} catch (Exception e) {
							portOffset++;
							e.printStackTrace();
						}
					}
					Log.i("FileReceiver", "Socket Created at : "+ socket.getLocalSocketAddress().toString());					
					startKeepAlive();
					receiverThread = new Thread(new PacketReceiver(file));
					receiverThread.start();
				} catch (Exception e) {
					Log.e("FileReceiver", "Socket exeption inside Start receiving function");
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	@Override
	public void stop() {
		super.stop();
		active = false;
		if (receiverThread != null) {
			receiverThread.interrupt();
		}
	}

	private void startKeepAlive() {
		keepAliveActive = true;
		keepAliveThread.start();
		keepAliveTimer = new Timer();
		// Keep-alive stops after 5 s even if nothing has been received.
		keepAliveTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				stopKeepAlive();
			}
		}, 5000);
	}

	/**
	 * Called from both the receiver thread and the timer thread.
	 */
	private void stopKeepAlive() {
		keepAliveActive = false;
		if (keepAliveTimer != null) {
			keepAliveTimer.cancel();
			keepAliveTimer = null;
		}
	}
	
}
