package com.elvalio.itelmobiledialer.dialer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;

/**
 * The dialer's background service: it creates the SIPProvider, which registers with the switch
 * and carries file transfers, and posts their notifications.
 */
public class DialerService extends Service {

    private SIPProvider provider;
    private int notificationId = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        provider = new SIPProvider(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        provider.stop();
        super.onDestroy();
    }

    public void notifyFileTransfer(String peer, String text, File file) {
        postNotification(peer, text + " " + file.getName());
    }

    public void showMessageNotification(String peer, String text, String extra) {
        postNotification(peer, text + extra);
    }

    public void notifyFileSendFailed(String destination) {
        postNotification(destination, "File sending failed.");
    }

    public void notifyFileSendError(int status, String detail, String text, String callId) {
        postNotification(text, "Error " + status + ": " + detail);
    }

    private synchronized void postNotification(String title, String text) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("messages", "Messages",
                NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(notificationId++, new Notification.Builder(this, "messages")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .build());
    }
}
