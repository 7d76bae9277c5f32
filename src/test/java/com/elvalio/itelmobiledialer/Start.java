package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.dialer.DialerService;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.BillingServer;
import standin.ContactsProvider;
import standin.PaymentServer;
import standin.SwitchServer;
import standin.TopUpServer;

/**
 * The start command (`mvn -B -q test -Dtest=Start`): runs the launcher in Robolectric, the app's
 * host here, with every stand-in of stubs/ running and the settings pointing at them; prints the
 * launcher's buttons and the registration and balance that it shows, and saves the screen as
 * target/launcher.png.
 */
@RunWith(HttpClientTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The servers start before the preferences are written, because the ports they picked go
        // into the settings.
        SwitchServer switchServer = new SwitchServer().start();
        BillingServer billing = new BillingServer().start();
        PaymentServer payments = new PaymentServer().start();
        TopUpServer topUps = new TopUpServer().start();
        // Registered under the system contacts authority, so the app's contact queries reach this
        // provider.
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        contacts.addContact("Bola Ade", "+234 803 555 0102", "bola@example.com");
        contacts.addContact("Zola Bello", "+1 555-0100", null);
        Context app = RuntimeEnvironment.getApplication();
        // As an install does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // commit writes synchronously, so the values are in place before the launcher reads them
        // during setup.
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", "alice").putString("password", "alice-pass")
                .putString("switch_host", "127.0.0.1").putInt("switch_port", switchServer.getPort())
                .putString("topup_host", "127.0.0.1").putInt("topup_port", topUps.getPort())
                .putString("payment_host", "127.0.0.1").commit();
        try {
            ITelMobileDialerGUI launcher = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
            // The host starts the service that the launcher asks for.
            Robolectric.buildService(DialerService.class, shadowOf(launcher).getNextStartedService()).create();
            TextView info = launcher.findViewById(R.id.info);
            // Both conditions must hold, so the lines printed below show a filled info text.
            Await.until("the registration", () -> SIPProvider.registered && info.getText().length() > 0);

            System.out.println("Launcher: " + app.getString(R.string.app_name));
            System.out.println("Registered: " + SIPProvider.registered + ", " + info.getText());
            // The parent of one known button holds them all, so every Button sibling gets listed.
            ViewGroup buttons = (ViewGroup) launcher.findViewById(R.id.open_profile).getParent();
            for (int i = 0; i < buttons.getChildCount(); i++) {
                if (buttons.getChildAt(i) instanceof Button) {
                    System.out.println("[" + ((Button) buttons.getChildAt(i)).getText() + "]");
                }
            }
            View screen = launcher.getWindow().getDecorView();
            // Sized from the laid-out decor view. NATIVE graphics mode makes draw produce real
            // pixels for the PNG.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream("target/launcher.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Screen saved: target/launcher.png");
        } finally {
            // Closed in finally so the ports are freed even when a wait times out or the drawing
            // fails.
            switchServer.close();
            billing.close();
            payments.close();
            topUps.close();
        }
    }
}
