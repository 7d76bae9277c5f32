package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;


import com.elvalio.itelmobiledialer.Await;
import com.elvalio.itelmobiledialer.database.CallLogManager;
import com.elvalio.itelmobiledialer.dialer.DialerService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.SwitchServer;

@RunWith(RobolectricTestRunner.class)
public class FileTransferThroughSwitchTest {

    @Rule
    public SwitchServer switchServer = new SwitchServer();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so every service started in a test is destroyed after it.
     */
    private final List<ServiceController<DialerService>> services = new ArrayList<>();

    public FileTransferThroughSwitchTest() throws Exception {
    }

    @After
    public void stopServices() {
        for (ServiceController<DialerService> service : services) {
            service.destroy();
        }
    }

    private SIPProvider startService(String user, String password) {
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", user).putString("password", password)
                .putString("switch_host", "127.0.0.1").putInt("switch_port", switchServer.getPort()).commit();
        // Cleared before each start, so the following Await sees this service's registration, not
        // the previous one's.
        SIPProvider.registered = false;
        services.add(Robolectric.buildService(DialerService.class).create());
        return SIPProvider.getInstance();
    }

    private int status(String number) {
        try (Cursor c = CallLogManager.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT status FROM message_log WHERE number = ?", new String[]{number})) {
            // -2 means the number has no message_log row yet.
            return c.moveToFirst() ? c.getInt(0) : -2;
        }
    }

    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Joined as "title: text", the form the assertions compare against.
            texts.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    @Test
    public void aliceSendsBobAFile() throws Exception {
        startService("bob", "bob-pass");
        Await.until("bob registered", () -> SIPProvider.registered);
        SIPProvider alice = startService("alice", "alice-pass");
        Await.until("alice registered", () -> SIPProvider.registered);

        byte[] bytes = new byte[5000];
        // A non-repeating pattern, e.g. i = 7 gives 217 + 1 = 218, so swapped or repeated chunks
        // fail the byte comparison.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31 + i / 7);
        File file = folder.newFile("holiday.bin");
        Files.write(file.toPath(), bytes);
        File received = new File(Environment.getExternalStorageDirectory(), "ItelMobileDialer/files/holiday.bin");
        received.getParentFile().mkdirs();
        // A longer 9000-byte file already sits at the target. The received file must replace it
        // and leave no stale tail.
        Files.write(received.toPath(), new byte[9000]);
        alice.getFileSenderQueue().enqueueFileByPath("bob", file.getPath());

        // Both ends must record status 200 in message_log before the content is compared.
        Await.until("both ends at 200", () -> status("bob") == 200 && status("alice") == 200);
        assertArrayEquals(bytes, Files.readAllBytes(received.toPath()));
        assertTrue(notificationTexts().toString(), notificationTexts().contains("alice: You have received a file."));
    }

    @Test
    public void refusedOffersFailAtTheSender() throws Exception {
        startService("bob", "bob-pass");
        Await.until("bob registered", () -> SIPProvider.registered);
        SIPProvider alice = startService("alice", "alice-pass");
        Await.until("alice registered", () -> SIPProvider.registered);
        // carol never registered, so the switch must answer 404 "User not registered".
        alice.getFileSenderQueue().enqueueFileByPath("carol", new File("pom.xml").getAbsolutePath());
        // The path resolves to a directory, not a file, and bob must refuse it with 404 "File
        // refused".
        alice.getFileSenderQueue().enqueueFileByPath("bob", folder.newFolder("up").getPath() + "/..");
        Await.until("the offers refused", () -> status("carol") == 404 && status("bob") == 404);
        Await.until("the errors notified", () -> notificationTexts().containsAll(Arrays.asList(
                "carol: Error 404: User not registered", "bob: Error 404: File refused")));
    }

    @Test
    public void refusedRegistrationIsBroadcast() {
        final List<Intent> broadcasts = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        try {
            startService("bob", "wrong");
            // A refused login must give exactly two broadcasts, and registered must stay false.
            Await.until("the refusal", () -> broadcasts.size() == 2);
            assertFalse(SIPProvider.registered);
            // The default true makes the check fail if the extra is missing.
            assertFalse(broadcasts.get(0).getBooleanExtra("com.elvalio.itelmobiledialer.message.update_registration_image", true));
        } finally {
            // Unregistered in finally, so the receiver does not leak into later tests.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
    }
}
