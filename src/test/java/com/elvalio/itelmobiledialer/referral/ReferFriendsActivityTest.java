package com.elvalio.itelmobiledialer.referral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.Await;
import com.elvalio.itelmobiledialer.invite.ReferralInviteManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BillingServer;

@RunWith(RobolectricTestRunner.class)
public class ReferFriendsActivityTest {

    /**
     * As a rule, the server is started and stopped around each test.
     */
    @Rule
    public BillingServer billing = new BillingServer();

    private Activity open(String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", "alice").putString("password", password).commit();
        return Robolectric.buildActivity(ReferFriendsActivity.class).setup().get();
    }

    private static Intent nextStarted(Activity activity) {
        // A lambda cannot assign a local, so the array holds the intent. getNextStartedActivity
        // consumes it, and the one found is kept.
        final Intent[] started = new Intent[1];
        Await.until("a started screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void smsReferrerGoesToTheContactInvites() {
        Activity activity = open("alice-pass");
        activity.findViewById(R.id.refer_sms).performClick();
        Intent invites = nextStarted(activity);
        assertEquals(InviteFriendsActivity.class.getName(), invites.getComponent().getClassName());
        assertEquals("sms", InviteFriendsActivity.inviteType);
        assertEquals(BillingServer.referralId("alice", "6"), ReferralInviteManager.smsReferralId);
    }

    @Test
    public void twitterShareIsRecorded() {
        Activity activity = open("alice-pass");
        activity.findViewById(R.id.refer_twitter).performClick();
        // Sharing goes through a chooser, so the real share intent is its EXTRA_INTENT.
        Intent chooser = nextStarted(activity);
        String link = new ReferralInviteManager(activity).appStoreUrl + "&referrer=" + BillingServer.referralId("alice", "3");
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The share text must end with a space and the app store link carrying alice's referrer
        // id.
        assertTrue(text, text.endsWith(" " + link));
        // The server must log the confirmation with the same link that was shared.
        Await.until("the share recorded", () -> billing.referrals.contains("ConfirmInvite alice Twitter:Share " + link));
    }

    @Test
    public void answerWithoutALinkShowsTheError() {
        // With a wrong password the server answers without a link, which must give the
        // referral_failed toast.
        open("wrong-pass").findViewById(R.id.refer_email).performClick();
        Await.until("the error", () -> RuntimeEnvironment.getApplication().getString(R.string.referral_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
    }
}
