package com.elvalio.itelmobiledialer.video.rtp;

import com.elvalio.itelmobiledialer.video.encoding.FrameFragment;
import com.elvalio.itelmobiledialer.video.player.VideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.net.SocketException;

/**
 * Same flow as the H263+ receiver, but with a 16-byte prefix and frame type 2.
 */
public class H263Receiver extends RtpReceiver {

	private VideoFrame playerFrame;
	private FrameFragment fragment;
	private int bufferSize;
	private FrameFragmentBuffer fragmentBuffer;

	public H263Receiver(VideoPlayer player) throws SocketException {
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

		// Packets of one frame share its RTP timestamp: what is left of an earlier frame whose
		// marker was lost is dropped, and fragments that came before their frame's start stay.
		if (fragmentBuffer.getTimestamp() != currentTimestamp) {
			fragmentBuffer.reset();
		}
		fragmentBuffer.setTimestamp(currentTimestamp);
		// Anything shorter than the 16-byte prefix carries no payload and is ignored.
		if (packetLength < 16) {
			return;
		}
		if (((buffer[12] & 4) >> 2) == 1) {
			if (!isMarker()) {
				fragment = new FrameFragment(buffer, 16, packetLength - 16);
				fragment.markStart();
				fragmentBuffer.addFragment(fragment, sequenceNumber);
				return;
			}
			// A start packet with the marker set is a complete frame on its own.
			playerFrame = new VideoFrame(buffer, 16, packetLength - 16, 2);
			playerFrame.setTimestamp(currentTimestamp);
		} else {
			fragment = new FrameFragment(buffer, 16, packetLength - 16);
			if (!isMarker()) {
				fragmentBuffer.addFragment(fragment, sequenceNumber);
				return;
			}
			fragment.markEnd();
			fragmentBuffer.addFragment(fragment, sequenceNumber);
			// The marker packet closes the frame; one whose start fragment was lost is dropped.
			if (fragmentBuffer.isComplete()) {
				playerFrame = new VideoFrame(fragmentBuffer.assemble(), 2);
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
