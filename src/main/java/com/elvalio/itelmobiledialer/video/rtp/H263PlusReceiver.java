package com.elvalio.itelmobiledialer.video.rtp;

import android.util.Log;

import com.elvalio.itelmobiledialer.video.encoding.FrameFragment;
import com.elvalio.itelmobiledialer.video.player.VideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.net.SocketException;

/**
 * Reassembles frames from packets with a 14-byte prefix (12-byte RTP header plus 2 bytes) and
 * hands them to the player.
 */
public class H263PlusReceiver extends RtpReceiver {

	private VideoFrame playerFrame;
	private FrameFragment fragment;
	private int bufferSize;
	private FrameFragmentBuffer fragmentBuffer;

	public H263PlusReceiver(VideoPlayer player) throws SocketException {
		super();
		playerFrame = null;
		fragment = null;
		bufferSize = 400;
		fragmentBuffer = null;
		this.player = player;
		fragmentBuffer = new FrameFragmentBuffer(bufferSize);
	}

	@Override
	protected void processPayload(byte[] buffer) {
		Log.d("ProcessData", "H263+");

		// Packets of one frame share its RTP timestamp: what is left of an earlier frame whose
		// marker was lost is dropped, and fragments that came before their frame's start stay.
		if (fragmentBuffer.getTimestamp() != currentTimestamp) {
			fragmentBuffer.reset();
		}
		// The timestamp is overwritten on every packet, so an assembled frame carries the
		// timestamp of its last packet.
		fragmentBuffer.setTimestamp(currentTimestamp);
		if (packetLength < 14) {
			return;
		}
		// Bit 2 of byte 12 flags a packet that begins a frame.
		if (((buffer[12] & 4) >> 2) == 1) {
			if (!isMarker()) {
				fragment = new FrameFragment(buffer, 14, packetLength - 14);
				fragment.markStart();
				fragmentBuffer.addFragment(fragment, sequenceNumber);
				return;
			}
			// A start packet that also carries the marker is a whole frame and bypasses the
			// fragment buffer.
			playerFrame = new VideoFrame(buffer, 14, packetLength - 14, 0);
			playerFrame.setTimestamp(currentTimestamp);
		} else {
			fragment = new FrameFragment(buffer, 14, packetLength - 14);
			if (!isMarker()) {
				fragmentBuffer.addFragment(fragment, sequenceNumber);
				return;
			}
			fragment.markEnd();
			fragmentBuffer.addFragment(fragment, sequenceNumber);
			// The marker packet closes the frame; one whose start fragment was lost is dropped.
			if (fragmentBuffer.isComplete()) {
				playerFrame = new VideoFrame(fragmentBuffer.assemble(), 0);
				playerFrame.setTimestamp(fragmentBuffer.getTimestamp());
			} else {
				playerFrame = null;
			}
			fragmentBuffer.reset();
		}
		if (playerFrame != null) {
			player.addFrame(playerFrame);
		}
		if (VideoPlayer.isPlaying == false) {
			startPlayback();
		}

	}

}
