/*
 * Tracks outgoing file messages from enqueue to a final stored status. Enqueueing stores the entry
 * with status -1 and wakes the worker. startFileSending creates a FileSender per call ID, stores
 * 100 and holds a Wi-Fi lock, and the callbacks stop that sender, store 200 or 404, remove the
 * entry and free the worker through resetSendState. lock carries the worker's waits and wakeups,
 * sessions maps call IDs to live senders, and activeCallId names the entry whose invite is out.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.data.MessageEntry;
import com.elvalio.itelmobiledialer.data.MessageStore;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomSource;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends queued files one at a time. The worker sends the SIP invite for the head entry, then waits
 * until a callback, through resetSendState, clears sending.
 */
public class FileSenderQueue {

    private volatile boolean sending = false;
    private volatile boolean running = false;
    /**
     * Entries stay here while in flight; only removeFromQueue takes them out, so the head stays
     * the next one sent until a callback removes it by call ID.
     */
    private final CopyOnWriteArrayList<MessageEntry> queue;
    private SIPProvider sipProvider;
    private Object lock;
    private QueueWorker queueWorker;
    private HashMap<String, FileSender> sessions;
    private MessageStore sessionManager;
    /**
     * Empty while no invite is outstanding; set by the worker and cleared by resetSendState.
     */
    private String activeCallId = "";
    private WifiManager.WifiLock wifiLock;

    public FileSenderQueue(SIPProvider sipProvider) {
        super();
        this.sipProvider = sipProvider;
        lock = new Object ();
        this.queue = new CopyOnWriteArrayList<MessageEntry>();
        sessions = new HashMap<String, FileSender>();
        sessionManager = MessageStore.getInstance(sipProvider.getDialerService());
        running = true;
        this.queueWorker = new QueueWorker();
        queueWorker.start();

        WifiManager wm = (WifiManager) sipProvider.getDialerService().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Held from startFileSending until resetSendState releases it.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
    }

    public void enqueueFile (MessageEntry dataByteCallId)
    {
        //add to local queue
        dataByteCallId.deliveryStatus = -1;
        sessionManager.insertMessage (dataByteCallId);
        queue.add(dataByteCallId);
        // substring(7) drops the 7-character [file]: prefix that enqueueFileByPath writes, leaving
        // the path.
        Log.i("FileSenderQueue", "file added: "+dataByteCallId.number+" "+dataByteCallId.content.substring(7)+" "+dataByteCallId.callId);
        try {
            // A dead or missing worker is replaced before the wakeup, so the new entry is still
            // picked up.
            if (queueWorker == null || !queueWorker.isAlive()) {
                queueWorker = new QueueWorker();
                queueWorker.start();
            }

            synchronized (lock) {
                lock.notify();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void enqueueFileByPath(String to, String path) {
        MessageEntry entry = new MessageEntry();
        entry.time = System.currentTimeMillis();
        entry.number = to;
        entry.message = "";
        entry.type = 1;
        entry.content = "[file]:"+path;
        entry.readFlag = 0;
        //uniqId
        entry.callId = to+System.currentTimeMillis()+RandomSource.randomInt()+path.hashCode();
        entry.deliveryStatus = -1;
        sessionManager.insertMessage (entry);
        queue.add(entry);
        Log.i("FileSenderQueue", "file added: "+entry.number+" "+entry.content.substring(7)+" "+entry.callId);

        try {
            if (queueWorker == null || !queueWorker.isAlive()) {
                queueWorker = new QueueWorker();
                queueWorker.start();
            }

            synchronized (lock) {
                lock.notify();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /*remove the entry with the given call id from the queue*/
    private void removeFromQueue (String callID)
    {
        // The queue is a CopyOnWriteArrayList, so the worker, the callbacks and the enqueuers can
        // read and change it at once.
        synchronized (this) {
            MessageEntry tmp = null;
            Log.i("FileSenderQueue", "removeFromFileQueue: "+callID);
			/* find the entry */
            for (MessageEntry t: queue) {
                if (t.callId.equals (callID)) {
                    tmp = t;
                    break;
                }
            }

			/* now remove it */
            if (null != tmp) {
                queue.remove(tmp);
            }
        }
    }

    public String getActiveCallId(){
        Log.i("FileSenderQueue", "activeCallID : "+activeCallId);
        return activeCallId;
    }

    /**
     * Called by every completion path; clearing sending before the notify lets the worker's wait
     * loop exit and take the next head.
     */
    public void resetSendState() {
        Log.i("FileSenderQueue", "processNextFile : ");
        sending = false;
        activeCallId = "";
        try {
            synchronized (lock) {
                lock.notify();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Released only if held, so a failure before acquire does not throw here.
        if(wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    public void sendStatus(String callid, int sstatus) {
        // The int is narrowed to short, so values outside -32768..32767 wrap, as 40000 becomes
        // -25536.
        sessionManager.updateStatus(callid, (short)sstatus);
    }

    public void startFileSending(int localport, InetSocketAddress remoteAddress, String filePath, final String destination, final String callID) {
        try {
            Log.i("FileSenderQueue", "startFileSending : callID: " + callID + " path: " + filePath);
            if (remoteAddress == null) {
                return;
            }

            // A call ID already in sessions is ignored, so a repeated start for the same call
            // creates no second sender.
            if (sessions.get(callID) == null) {
                sessions.put(callID, new FileSender(filePath, localport, remoteAddress, new FileSender.FileSenderListener() {
                    @Override
                    public void onSent() {
                        onFileSent(destination, callID);
                    }

                    @Override
                    public void onFailed() {
                        onFileSendingFailed(destination, callID);
                    }

                }));
                sessions.get(callID).startSending();
                // Status 100 is stored once sending has begun; a failed lock acquire is logged and
                // does not stop the transfer.
                sessionManager.updateStatus(callID, (short) 100);
                try {
                    wifiLock.acquire();   //prohibit sleep
                }catch(Exception e) {
                    Log.e("MobileDialer", "WifiLock: ", e);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            // Any exception, including FileNotFoundException from FileSender for a missing path,
            // is reported as a failed send.
            onFileSendingFailed(destination, callID);
        }
    }

    public void onFileSent(String destination, String callID) {
        Log.i("FileSenderQueue", "onFileSent : callID: "+callID);
        try {
            FileSender session = sessions.get(callID);
            if (session != null) {
                session.stop();
                sessions.remove(callID);
            }
            sessionManager.updateStatus(callID, (short) 200);
            removeFromQueue (callID);
            resetSendState();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void onFileSendingFailed(String destination, String callID) {
        Log.e("FileSenderQueue", "onFileSendingFailed : callID: "+callID);
        try {
            FileSender session = sessions.get(callID);
            if (session != null) {
                session.stop();
                sessions.remove(callID);
                // The SIP session is terminated only when a sender existed; a failure before the
                // sender was created skips it.
                sipProvider.terminateFileSession(callID);
            }
            sessionManager.updateStatus(callID, (short) 404);
            removeFromQueue(callID);
            resetSendState();
            sipProvider.getDialerService().notifyFileSendFailed(destination);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void onFileSendingFailedForErrorMessage(int si, String detail, String msg, String callID) {
        Log.e("FileSenderQueue", "onFileSendingFailedForErrorMessage : callID: "+callID+" reason: "+msg);
        // The sessions map and SIP session are left as they are; only the queue, stored status,
        // user notice and worker state change.
        removeFromQueue(callID);
        sessionManager.updateStatus(callID, (short) 404);
        sipProvider.getDialerService().notifyFileSendError(si, detail, msg, callID);
        resetSendState();
    }

    public void stopThread(){
        Log.i("FileSenderQueue", "stopThread");
        // Both worker wait loops check running, and the interrupt cuts a current wait short.
        running = false;
        queueWorker.interrupt();
    }

    class QueueWorker extends Thread {

        @Override
        public void run() {
            while(running) {
                synchronized (lock) {
                    // The 5-second timeout rechecks the queue without a notify, so a notify sent
                    // before this wait began is not missed for long.
                    while (queue.size() == 0 && running) {
                        try {
                            lock.wait(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(queue.size() > 0) {
                    MessageEntry m = queue.get(0);
                    sending = true;
                    activeCallId = m.callId;
                    Log.i("FileSenderQueue", "Sending invite message to: "+m.number+" "+m.content.substring(7)+" "+m.callId);
                    // The descriptor is built from the local path, so the whole file is hashed on
                    // this thread before the invite goes out.
                    sipProvider.sendFileInvite(new ByteArray(m.number),new FileSdpDescriptor(m.content.substring(7)), m.callId);
                    synchronized (lock) {
                        // Waits in one-second steps until a callback clears sending or stopThread
                        // clears running; the entry is not removed here.
                        while (sending && running) {
                            try {
                                lock.wait(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

}
