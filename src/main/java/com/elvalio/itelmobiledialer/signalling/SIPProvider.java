package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.dialer.DialerService;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.filetransfer.FileReceiverManager;
import com.elvalio.itelmobiledialer.filetransfer.FileSdpDescriptor;
import com.elvalio.itelmobiledialer.filetransfer.FileSenderQueue;
import com.elvalio.itelmobiledialer.signalling.builder.InviteMessageBuilder;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomSource;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The signalling side of the dialer. It registers with the switch over UDP and carries file offers,
 * their answers and their ends. Messages are KEY=VALUE lines, one message per datagram, the first
 * key naming the message. The switch address and the account come from the SharedPreferences
 * "MobileDialer".
 */
public class SIPProvider {

    public static boolean registered = false;
    public static DatagramSocket rtpSocket;
    public static DatagramSocket videoSocket;
    public static InetSocketAddress videoRemoteAddress;
    private static SIPProvider instance;

    public boolean VOIP = true;
    public String mobileTopUpServerIP;
    public int mobileTopUpServerPort;

    private final DialerService service;
    private final String username;
    private final String password;
    private final InetSocketAddress switchAddress;
    private DatagramSocket socket;
    private volatile boolean running = true;
    private final FileSenderQueue fileSenderQueue;
    private final FileReceiverManager fileReceiverManager;
    /**
     * Offers sent and not yet answered: call id to destination and file path.
     */
    private final Map<String, String[]> pendingOffers = new HashMap<String, String[]>();

    public SIPProvider(DialerService service) {
        this.service = service;
        // Set before the socket is made, so getInstance returns this provider even when the socket
        // fails. SessionManager reads the top-up host and port from it.
        instance = this;
        SharedPreferences prefs = service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        switchAddress = new InetSocketAddress(prefs.getString("switch_host", "localhost"),
                prefs.getInt("switch_port", 5060));
        mobileTopUpServerIP = prefs.getString("topup_host", "localhost");
        mobileTopUpServerPort = prefs.getInt("topup_port", 6001);
        fileSenderQueue = new FileSenderQueue(this);
        fileReceiverManager = new FileReceiverManager(this);
        try {
            // Bound to any free local port. File transfers reuse that port number.
            socket = new DatagramSocket();
        } catch (IOException e) {
            Log.e("SIPProvider", "No signalling socket", e);
            // Nothing is received or registered after this, and send() drops every message while
            // socket is null.
            return;
        }
        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveMessages();
            }
        }, "SIPProvider");
        // A daemon, so this thread does not keep the process alive.
        receiver.setDaemon(true);
        receiver.start();
        register();
    }

    public static SIPProvider getInstance() {
        return instance;
    }

    public DialerService getDialerService() {
        return service;
    }

    public FileSenderQueue getFileSenderQueue() {
        return fileSenderQueue;
    }

    public void register() {
        // For example "REGFR=<user>\nP=<password>\n". The first key names the message.
        send("REGFR=" + username + "\nP=" + password + "\n");
    }

    /**
     * Offers a file to a user. The SDP lines go in the message's IM= field, each ended by \r.
     */
    public void sendFileInvite(ByteArray to, FileSdpDescriptor sdp, String callId) {
        String disposition = sdp.getDisposition() == null ? "attachment" : sdp.getDisposition();
        // Lines end in \r, not \n, because parse splits fields on \n, and this keeps the whole SDP
        // in the one IM= field.
        String sdpLines = "a=file-selector:name:\"" + sdp.getName() + "\" type:" + sdp.getType()
                + " size:" + sdp.getSize() + " hash:md5:" + sdp.getHashKey() + "\r"
                + "a=file-disposition:" + disposition + "\r"
                + "a=chunk-size:" + sdp.getChunkSize() + "\r"
                + "a=zipped:" + sdp.isZipped() + "\r";
        InviteMessageBuilder builder = new InviteMessageBuilder().setFromUser(username)
                .setToUser(to.toString()).setPassword(password).setInviteCallId(callId)
                .setInstantMessage(sdpLines);
        // A new random from-tag for each offer.
        builder.setFromTag(String.valueOf(RandomSource.randomInt()));
        try {
            ByteArray message = builder.build();
            // Recorded before sending, so an answer arriving on the receiver thread finds the
            // offer.
            synchronized (pendingOffers) {
                pendingOffers.put(callId, new String[]{to.toString(), sdp.getFilePath()});
            }
            send(message.toString());
        } catch (InviteMessageBuilder.InvalidParameterException e) {
            // A message that cannot be built fails with status 400, through the same path as a
            // refused offer.
            fileSenderQueue.onFileSendingFailedForErrorMessage(400, e.getMessage(), to.toString(), callId);
        }
    }

    public void terminateFileSession(String callId) {
        endSession(callId);
    }

    public void endSession(String callId) {
        send("BYE=" + callId + "\n");
    }

    public void stop() {
        // Cleared before the socket is closed, so the receive failure the close causes is not
        // logged.
        running = false;
        fileSenderQueue.stopThread();
        if (socket != null) {
            socket.close();
        }
    }

    private void send(final String message) {
        if (socket == null) {
            return;
        }
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, switchAddress));
        } catch (IOException e) {
            Log.e("SIPProvider", "send failed", e);
        }
    }

    private void receiveMessages() {
        // One buffer is reused for every datagram. A longer datagram is cut to 4096 bytes.
        byte[] buffer = new byte[4096];
        while (running) {
            // A fresh packet each time, because receive() shrinks a packet's length to the last
            // datagram's size.
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                if (running) {
                    Log.e("SIPProvider", "receive failed", e);
                }
                // Any receive error ends this thread, and the thread is not restarted.
                return;
            }
            try {
                handleMessage(parse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)));
            } catch (RuntimeException e) {
                Log.e("SIPProvider", "bad message", e);
            }
        }
    }

    private static LinkedHashMap<String, String> parse(String text) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            // Lines without "=", or starting with it, are dropped. The value may itself contain
            // "=". With a repeated key the last value wins.
            if (eq > 0) {
                fields.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return fields;
    }

    private static InetSocketAddress parseAddress(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    private void handleMessage(Map<String, String> message) {
        // A message with several of these keys is handled only as the first match in this order.
        if (message.containsKey("REG")) {
            // Any status other than "200", including none, marks the account unregistered. The
            // balance text is then left as it was, but both broadcasts still go out.
            registered = "200".equals(message.get("REG"));
            if (registered) {
                ITelMobileDialerGUI.balanceText = "Balance: " + message.get("BAL");
            }
            Intent status = new Intent("com.elvalio.dialer.dialpad_intent_filter");
            status.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", registered);
            LocalBroadcastManager.getInstance(service).sendBroadcast(status);
            Intent balance = new Intent("com.elvalio.dialer.dialpad_intent_filter");
            balance.putExtra("com.elvalio.itelmobiledialer.message.update_balance", ITelMobileDialerGUI.balanceText);
            LocalBroadcastManager.getInstance(service).sendBroadcast(balance);
        } else if (message.containsKey("INVFR")) {
            String callId = message.get("CI");
            FileSdpDescriptor sdp = new FileSdpDescriptor(new ByteArray(message.get("IM")));
            // The receiver is given the signalling socket's local port.
            fileReceiverManager.startReceiving(sdp, socket.getLocalPort(), parseAddress(message.get("RA")),
                    message.get("INVFR"), callId);
            // The answer depends only on whether startReceiving left a receiver for this call id.
            if (fileReceiverManager.hasReceiver(callId)) {
                send("ANS=" + callId + "\nST=200\n");
            } else {
                send("ANS=" + callId + "\nST=404\nRS=File refused\n");
            }
        } else if (message.containsKey("ANS")) {
            String callId = message.get("ANS");
            String[] offer;
            synchronized (pendingOffers) {
                // Removed before the status is read, so each offer is answered at most once.
                // Unknown or repeated ids are ignored.
                offer = pendingOffers.remove(callId);
            }
            if (offer == null) {
                return;
            }
            // A missing or non-numeric ST throws and is logged by the receive loop. The offer is
            // already gone by then.
            int status = Integer.parseInt(message.get("ST"));
            if (status == 200) {
                fileSenderQueue.startFileSending(socket.getLocalPort(), parseAddress(message.get("RA")), offer[1],
                        offer[0], callId);
            } else {
                fileSenderQueue.onFileSendingFailedForErrorMessage(status, message.get("RS"), offer[0], callId);
            }
        }
    }
}
