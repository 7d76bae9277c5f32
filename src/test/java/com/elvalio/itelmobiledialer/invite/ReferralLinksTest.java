package com.elvalio.itelmobiledialer.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;
import android.widget.EditText;

import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.Await;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.branch.referral.Branch;
import standin.BillingServer;

@RunWith(RobolectricTestRunner.class)
public class ReferralLinksTest {

    /**
     * The billing rule answers the nonce, referral and link requests and records them in
     * billing.referrals and billing.links.made.
     */
    @Rule
    public BillingServer billing = new BillingServer();
    private final Context app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void open() throws ReflectiveOperationException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        startBranchAfresh();
        // The credentials the screen signs its referral requests with. "alice" shows up in each
        // request the billing rule records.
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", "alice").putString("password", "alice-pass").commit();
        ReferralActivity.useBranch = true;
        activity = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        // The SDK waits 1.5 s for the Play install referrer before it opens its session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /**
     * A new process starts the Branch SDK afresh, but Robolectric keeps its statics from the tests
     * before, bound to their applications and their sessions: start it again on this test's
     * application, as the manifest's BranchApp does.
     */
    private void startBranchAfresh() throws ReflectiveOperationException {
        // Private statics of the Branch SDK, named as the SDK declares them. If one is renamed,
        // this throws NoSuchFieldException. Nulling them makes getInstance build fresh ones.
        String[][] statics = {{"io.branch.referral.Branch", "branchReferral_"},
                {"io.branch.referral.PrefHelper", "prefHelper_"}, {"io.branch.referral.ServerRequestQueue", "SharedInstance"}};
        for (String[] name : statics) {
            Field instance = Class.forName(name[0]).getDeclaredField(name[1]);
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Branch.getInstance(app);
    }

    private Intent nextStarted(String what) {
        // A one-element array lets the lambda hand back the intent it polled.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so the first non-null one is kept rather
        // than fetched again.
        Await.until(what, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The link that the link service made for the channel's data with the referral id. */
    private String linkOf(String channel, String referralId) {
        for (Map.Entry<String, JSONObject> link : billing.links.made.entrySet()) {
            JSONObject data = link.getValue();
            if (channel.equals(data.optString("channel"))
                    && referralId.equals(data.optJSONObject("data").optString("referral_Id"))) {
                return link.getKey();
            }
        }
        throw new AssertionError("no link made for " + channel + " " + referralId);
    }

    private String content() {
        // The invite text with the app name in place of every "name". The link follows after a
        // space.
        return app.getString(R.string.sms_content).replaceAll("name", app.getString(R.string.app_name));
    }

    @Test
    public void emailSharesTheBranchLinkOfTheSignedReferral() {
        activity.findViewById(R.id.refer_email).performClick();
        Intent chooser = nextStarted("the email chooser");
        // A nonce is fetched first, then the referral URL for channel 2. The tests use 2 for
        // email, 6 for SMS and 4 for Facebook, with the same code passed to referralId.
        assertEquals(Arrays.asList("nonce alice", "GetReferURL alice 2"), billing.referrals);
        String id = BillingServer.referralId("alice", "2");
        // The email referral id is also kept in a static for later use.
        assertEquals(id, ReferralInviteManager.emailReferralId);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", email.getData().getScheme());
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(content() + " " + linkOf("email", id), text);
    }

    @Test
    public void smsOpensTheComposerWhoseSendCarriesTheReferral() {
        activity.findViewById(R.id.refer_sms).performClick();
        Intent compose = nextStarted("the SMS composer");
        String id = BillingServer.referralId("alice", "6");
        assertEquals(NewSMSActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(id, compose.getStringExtra("referal_content"));
        assertEquals(content() + " " + linkOf("SMS", id), compose.getStringExtra("compose"));

        List<Intent> sent = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        };
        // The receiver is registered only for the send, and the composer is opened from the intent
        // the referral screen started.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        Activity sms = Robolectric.buildActivity(NewSMSActivity.class, compose).setup().get();
        ((EditText) sms.findViewById(R.id.sms_number)).setText("+1 555 0142");
        sms.findViewById(R.id.sms_send).performClick();
        Await.until("the SMS handed on", () -> sent.size() == 1);
        // Same referral format as the invite screen: the number's digits, ";;", then the id.
        assertEquals("15550142;;" + id, sent.get(0).getStringExtra("referal_content"));
        assertEquals(compose.getStringExtra("compose"), sent.get(0).getStringExtra("compose"));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void facebookGetsItsOwnLink() {
        activity.findViewById(R.id.refer_facebook).performClick();
        Intent facebook = nextStarted("the Facebook share");
        assertEquals(FacebookSharingActivity.class.getName(), facebook.getComponent().getClassName());
        assertEquals(linkOf("facebook", BillingServer.referralId("alice", "4")), facebook.getStringExtra("branchLink"));
    }

    @Test
    public void wrongPasswordEndsInTheErrorPath() throws InterruptedException {
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("password", "wrong-pass").commit();
        // The activity from setUp already holds the right password, so a new one is built after
        // the change.
        activity = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        activity.findViewById(R.id.refer_email).performClick();
        Await.until("the refusal", () -> billing.referrals.contains("refused alice"));
        // The refusal is recorded on the server's thread before the app has its answer. The pause
        // gives the answer time to reach the main looper before it is idled.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("nonce alice", "refused alice"), billing.referrals);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Some Error Occurred. Please try later", ShadowToast.getTextOfLatestToast());
        // On the error path, the progress dialog is dismissed and nothing is started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
