package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The session with the mobile top-up server (SIPProvider's mobileTopUpServerIP and port). Its reader
 * takes the server's status answers into pendingTopUps and announces them with the broadcast
 * "com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS".
 */
public class SessionManager {

    /** A top-up whose status the server reported: id is the row id, requestId the new status. */
    public static class PendingTopUp {
        public String id;
        public String requestId;
    }

    public static ProgressDialog progressDialog;
    public static String serverHost;
    /**
     * A new random key for each process. It goes into the login and into its hash.
     */
    public static String deviceKey = UUID.randomUUID().toString();
    private static SessionManager instance;

    public String username;
    public final List<PendingTopUp> pendingTopUps = new ArrayList<PendingTopUp>();
    private final Context context;
    private Socket socket;

    private SessionManager(Context context) {
        this.context = context;
    }

    public static synchronized SessionManager getInstance(Context context) {
        // A different application context replaces the instance along with its session.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new SessionManager(context.getApplicationContext());
        }
        // Made on every call with the caller's context, not the application context.
        progressDialog = new ProgressDialog(context);
        return instance;
    }

    public synchronized boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public Socket getSocket() {
        return socket;
    }

    /** Opens the session and logs in; on any failure the session stays closed. */
    public synchronized void connect() {
        SIPProvider provider = SIPProvider.getInstance();
        SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        // Needs a SIPProvider created first. getInstance would otherwise return null here.
        serverHost = provider.mobileTopUpServerIP;
        try {
            socket = new Socket();
            // Gives up after 5 seconds.
            socket.connect(new InetSocketAddress(serverHost, provider.mobileTopUpServerPort), 5000);
            TopUpProtocol.sendLogin(socket, username, password, deviceKey);
            Map<Integer, String> answer = TopUpProtocol.readPacket(socket.getInputStream());
            // The first packet after the login must be the login answer.
            if (!"1".equals(answer.get(0x317))) {
                throw new IOException("The top-up server refused the login");
            }
        } catch (IOException e) {
            Log.e("SessionManager", "connect: " + e.getMessage());
            // Every failure closes the socket and nulls it, so isConnected is false afterwards.
            disconnect();
            return;
        }
        // The reader keeps this socket, so a later connect or disconnect does not change it under
        // the loop.
        final Socket session = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                readAnswers(session);
            }
        }, "TopUpSession").start();
    }

    private void readAnswers(Socket session) {
        try {
            while (true) {
                Map<Integer, String> packet = TopUpProtocol.readPacket(session.getInputStream());
                // Packets of any other type are skipped.
                if (!String.valueOf(TopUpProtocol.STATUS_ANSWER).equals(packet.get(-1))) {
                    continue;
                }
                synchronized (pendingTopUps) {
                    // Each answer replaces the whole list. For example "12:2,13:0" gives ids 12
                    // and 13 with statuses 2 and 0.
                    pendingTopUps.clear();
                    for (String entry : packet.get(0x624).split(",")) {
                        PendingTopUp topUp = new PendingTopUp();
                        topUp.id = entry.split(":")[0];
                        topUp.requestId = entry.split(":")[1];
                        pendingTopUps.add(topUp);
                    }
                }
                // A global broadcast on the application context, not a local one.
                context.sendBroadcast(new Intent("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS"));
            }
        } catch (IOException e) {
            // The loop ends only here, when the stream fails or is closed.
            Log.i("SessionManager", "session ended: " + e.getMessage());
        }
    }

    public synchronized void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }
}
