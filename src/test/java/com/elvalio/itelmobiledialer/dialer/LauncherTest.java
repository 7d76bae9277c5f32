package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.Await;
import com.elvalio.itelmobiledialer.HttpClientTestRunner;
import com.elvalio.itelmobiledialer.invite.ReferralActivity;
import com.elvalio.itelmobiledialer.recharge.AuthorizeCardActivity;
import com.elvalio.itelmobiledialer.recharge.CardRechargeTest;
import com.elvalio.itelmobiledialer.recharge.authorizeRestApi.AuthorizeCreditDebitCardActivity;
import com.elvalio.itelmobiledialer.recharge.report.RechargeReportActivity;
import com.elvalio.itelmobiledialer.referral.ReferFriendsActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BillingServer;
import standin.PaymentServer;
import standin.SwitchServer;

/**
 * Every test here runs under HttpClientTestRunner with the recording SMS shadow in place.
 */
@RunWith(HttpClientTestRunner.class)
@Config(shadows = LauncherTest.RecordingSmsManager.class)
public class LauncherTest {

    /** Keeps every SMS sent, where the stock shadow keeps the last one. */
    @Implements(SmsManager.class)
    public static class RecordingSmsManager extends ShadowSmsManager {
        /**
         * Static and shared by all tests, so a test that reads it must clear it first, as the SMS
         * test does.
         */
        static final List<String> sent = new ArrayList<>();

        @Implementation
        @Override
        protected void sendTextMessage(String destination, String serviceCentre, String text,
                                       PendingIntent sentIntent, PendingIntent deliveryIntent) {
            sent.add(destination + ": " + text);
            // The stock shadow is still called, so its own record of the last message stays
            // filled.
            super.sendTextMessage(destination, serviceCentre, text, sentIntent, deliveryIntent);
        }
    }

    @Rule
    public SwitchServer switchServer = new SwitchServer();
    @Rule
    public BillingServer billing = new BillingServer();
    @Rule
    public PaymentServer paymentServer = new PaymentServer();

    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceController<DialerService> service;
    private ActivityController<ITelMobileDialerGUI> controller;
    private Activity launcher;

    public LauncherTest() throws Exception {
    }

    @Before
    public void start() {
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", "alice").putString("password", "alice-pass")
                .putString("switch_host", "127.0.0.1").putInt("switch_port", switchServer.getPort()).commit();
        // The flag is static, and a true value left by an earlier test would pass the registration
        // wait at once. It is reset before the launcher starts.
        SIPProvider.registered = false;
        controller = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup();
        launcher = controller.get();
        // The launcher only requests the service. The assert pins which one before it is created
        // by hand.
        Intent started = shadowOf(launcher).getNextStartedService();
        assertEquals(DialerService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(DialerService.class, started).create();
    }

    @After
    public void stop() {
        // Both are torn down, activity first, so nothing keeps running into the next test.
        controller.destroy();
        service.destroy();
    }

    @Test
    public void registersAndShowsTheBalanceThatAnApprovedPaymentRaises() {
        TextView info = launcher.findViewById(R.id.info);
        // Registration alone is not enough: the wait also needs the balance the billing server
        // reports.
        Await.until("the registration", () -> SIPProvider.registered && "Balance: 12.50".equals(info.getText().toString()));

        paymentServer.approvePayments();
        // Written before the card form is built, so the payment it sends goes to the local server.
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("payment_host", "127.0.0.1").commit();
        CardRechargeTest.cardForm(CardRechargeTest.nextYear()).findViewById(R.id.btnRechargeAccount).performClick();
        // 12.50 plus the approved 20.00 gives 32.50, and the launcher must refresh the shown
        // balance by itself.
        Await.until("the raised balance", () -> "Balance: 32.50".equals(info.getText().toString()));
    }

    @Test
    public void eachButtonOpensItsScreen() {
        // Buttons and screens pair by index, so both lists must keep the same order and length.
        int[] buttons = {R.id.open_profile, R.id.open_referral, R.id.open_refer_friends,
                R.id.open_card_recharge, R.id.open_saved_cards, R.id.open_recharge_history, R.id.open_top_up};
        List<Class<?>> screens = Arrays.asList(ProfileActivity.class, ReferralActivity.class, ReferFriendsActivity.class, AuthorizeCardActivity.class,
                AuthorizeCreditDebitCardActivity.class, RechargeReportActivity.class, TopUpLogReportActivity.class);
        for (int i = 0; i < buttons.length; i++) {
            launcher.findViewById(buttons[i]).performClick();
            assertEquals(screens.get(i).getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }

        // Rates first go through a country pick for a result, and only then open the rate screen
        // with the picked name.
        launcher.findViewById(R.id.open_rates).performClick();
        Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(CountrySelectionActivity.class.getName(), pick.getComponent().getClassName());
        // The result is fed in by hand, so CountrySelectionActivity itself never runs here.
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("countryName", "Kenya"));
        Intent rates = shadowOf(launcher).getNextStartedActivity();
        assertEquals(RateDetailsActivity.class.getName(), rates.getComponent().getClassName());
        assertEquals("Kenya", rates.getStringExtra("countryName"));
    }

    @Test
    public void smsInvitesAreSentAndRecorded() {
        RecordingSmsManager.sent.clear();
        // The referral content splits at ";;": the number list and the code reach billing after
        // the username, as the wait below expects.
        Intent invite = new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("sendsms", "")
                .putExtra("to1", new String[]{"+1 555-0100", "555 0101"}).putExtra("compose", "Join me")
                .putExtra("referal_content", "15550100,5550101;;ref42");
        LocalBroadcastManager.getInstance(app).sendBroadcast(invite);
        Await.until("the recorded invite", () -> billing.referrals.contains("ConfirmInvite alice 15550100,5550101 ref42"));
        // One message per recipient, in array order, with each number kept exactly as given.
        assertEquals(Arrays.asList("+1 555-0100: Join me", "555 0101: Join me"), RecordingSmsManager.sent);
    }
}
