package com.elvalio.itelmobiledialer.filetransfer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.CallLogEntry;
import com.elvalio.itelmobiledialer.database.CallLogManager;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one receiver per call id and holds a Wi-Fi lock while transfers run.
 */
public class FileReceiverManager {

	private SIPProvider provider;
	private CallLogManager callLogManager;
	private Map<String, FileReceiver> receivers = new ConcurrentHashMap<String, FileReceiver>();
	private boolean receiving = false;
	private WifiManager.WifiLock wifiLock;
	
	public FileReceiverManager(SIPProvider provider) {
		this.provider = provider;
		this.callLogManager = CallLogManager.getInstance(provider
				.getDialerService());
		WifiManager wMgr = (WifiManager) provider.getDialerService().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// A WifiLock is reference-counted by default, so each acquire needs its own release.
		wifiLock = wMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
	}
	
	public boolean hasReceiver(String callId) {
		return receivers.containsKey(callId);
	}

	public void startReceiving(FileSdpDescriptor sdp, int port, 
			final InetSocketAddress remoteAddress, final String peer, final String callId) {
		// A missing remote address or an already-known call id is ignored.
		if (remoteAddress == null || receivers.get(callId) != null)
			return;
		Log.i("FileReceiverQueue", "File receiving started : "+" CallID: "+callId);
		receiving = true;
		try {
			receivers.put(callId, new FileReceiver(sdp,port, remoteAddress, 
					new FileReceiver.Callback() {
			
						@Override
						public void onFailed() {
							onFileTransferFailed(peer, callId);
						}
			
						@Override
						public void onComplete(File destFile) {
							onFileReceived(peer, callId);
						}
					}));
			// start2 returns at once; the socket is bound later on a background thread.
			receivers.get(callId).start2();
			CallLogEntry log = new CallLogEntry();
			log.time = System.currentTimeMillis();
			log.number = peer;
			log.groupId = "";
			try {
			// The log counts as read when the message screen is currently open for this peer; if
			// the check throws, it also counts as read.
			if((SendMessageActivity.isActive && 
					(log.groupId.length() == 0) &&  log.number.equalsIgnoreCase(SendMessageActivity.currentNumber)) ||
					(SendMessageActivity.isActive && log.groupId.equalsIgnoreCase(SendMessageActivity.currentGroupId))){
				log.read = 1;
			} else { 
				log.read = 0;				
			}
			}catch(Exception e){
				log.read = 1;				
			}
			log.content = "[file]:" + receivers.get(callId).getFilePath();
			log.messageType = 1;
			log.callId = callId;
			// Status 1000 while receiving; the callbacks change it to 200 on success and 404 on
			// failure.
			log.status = 1000;
			callLogManager.insertLog(log);
			try {
				// One acquire per started receiver, released in the completion or failure
				// callback.
				wifiLock.acquire();
			} catch(Exception e) {
				Log.e("MobileDialer","WifiLock: ", e);
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs on the receiver thread. Removing the entry makes hasReceiver false for this call id
	 * afterwards.
	 */
	public void onFileReceived(String peerNumber, String callId) {
		Log.i("FileReceiverQueue", "onFileReceived : "+" CallID: "+callId);
		try {
			receiving = false;
			FileReceiver r = receivers.get(callId);
			if(r != null){
				r.stop();
				provider.getDialerService().notifyFileTransfer(peerNumber, "You have received a file.", new File(r.getFilePath()));
				callLogManager.updateStatus(callId, (short)200);
				receivers.remove(callId);
				provider.endSession(callId);
				provider.getDialerService().showMessageNotification(peerNumber, "You have received a file.", "");
			}
			if(wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void onFileTransferFailed(String peerNumber, String callId) {
		
		Log.i("FileReceiverQueue", "onFileTransferFailed : "+" CallID: "+callId);
		try {
			receiving = false;
			com.elvalio.itelmobiledialer.filetransfer.FileReceiver r = receivers.get(callId);
			if(r != null){
				r.stop();
				provider.getDialerService().notifyFileTransfer(peerNumber, "File receiving failed.", new File(r.getFilePath()));
				callLogManager.updateStatus(callId, (short)404);
				callLogManager.updateReadFlag(peerNumber, callId);
				receivers.remove(callId);
				provider.endSession(callId);
			}
			if(wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
