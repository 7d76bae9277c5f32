package com.elvalio.itelmobiledialer.dialer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.Await;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import standin.BillingServer;

@RunWith(RobolectricTestRunner.class)
public class RateDetailsActivityTest {

    @Rule
    public BillingServer billing = new BillingServer();

    private ActivityController<RateDetailsActivity> controller;

    private Activity open(String country) {
        Context app = RuntimeEnvironment.getApplication();
        // The username is set before setup, because the rate fetch starts when the activity is
        // created.
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("username", "alice").commit();
        Intent intent = new Intent(app, RateDetailsActivity.class).putExtra("countryName", country);
        controller = Robolectric.buildActivity(RateDetailsActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * getView builds a fresh row for any position, so rows outside the visible area can be read.
     */
    private static String cell(RecyclerView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void callRatesComeAHundredAtATimeBesideTheSmsRates() {
        Activity activity = open("Nigeria");
        RecyclerView rates = activity.findViewById(R.id.rates);
        RecyclerView sms = activity.findViewById(R.id.rates_sms);
        // The first call-rate window is 100 rows. The SMS list arrives whole, with 2 rows for this
        // country.
        Await.until("the first hundred", () -> rates.getAdapter().getCount() == 100 && sms.getAdapter().getCount() == 2);
        assertEquals("234700", cell(rates, 0, R.id.country_code));
        assertEquals("Nigeria Mobile 234997", cell(rates, 99, R.id.country_name));
        assertEquals("234", cell(sms, 0, R.id.country_code));
        assertEquals("2348", cell(sms, 1, R.id.country_code));
        assertEquals("0.0350", cell(sms, 1, R.id.call_rate));

        // Selecting the last loaded row asks for the next window. idleFor then runs the posted
        // work that falls due within 300 ms.
        rates.setSelection(99);
        shadowOf(getMainLooper()).idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // One more window of 100 gives 100 + 100 = 200.
        assertEquals(200, rates.getAdapter().getCount());
        assertEquals("235150", cell(rates, 150, R.id.country_code));

        // Two scroll events at the end before the next window is added load it once.
        rates.setSelection(199);
        shadowOf(getMainLooper()).idle();
        rates.setSelection(198);
        shadowOf(getMainLooper()).idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // 200 + 50 = 250. The third window is shorter than 100, and the repeated scroll added
        // nothing more.
        assertEquals(250, rates.getAdapter().getCount());
        assertEquals("235447", cell(rates, 249, R.id.country_code));
    }

    @Test
    public void aCountryNameWithAnAmpersandGetsItsRates() {
        // The ampersand must reach the server intact for the single rate to come back.
        RecyclerView rates = open("Trinidad & Tobago").findViewById(R.id.rates);
        Await.until("the rate", () -> rates.getAdapter().getCount() == 1);
        assertEquals("1868", cell(rates, 0, R.id.country_code));
    }

    @Test
    public void closingWhileFetchingTakesTheWaitDown() {
        // An executor that drops the task means the fetch never finishes, so the wait dialog stays
        // up.
        ShadowPausedAsyncTask.overrideExecutor(fetch -> { });
        open("Nigeria");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Since the fetch never ends, the teardown alone must take the dialog down.
        controller.pause().stop().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void countryWithoutRatesShowsBothEmptyTexts() {
        // Only the call list's empty text is awaited. The SMS checks then run without a further
        // wait.
        Activity activity = open("Bouvet Island");
        Await.until("the empty texts", () -> activity.findViewById(R.id.emptyListText).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyListTextSMS).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.smsRateDetails).getVisibility());
    }

    @Test
    public void tabsReturnTheirSwitchAndTheHeaderFollowsBroadcasts() {
        Activity activity = open("Kenya");
        // The header follows the shared dialpad broadcast, so the balance changes without a fetch.
        Intent balance = new Intent("com.elvalio.dialer.dialpad_intent_filter")
                .putExtra("com.elvalio.itelmobiledialer.message.update_balance", "Balance: 9.99");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(balance);
        shadowOf(getMainLooper()).idle();
        assertEquals("Balance: 9.99", ((TextView) activity.findViewById(R.id.info)).getText().toString());

        // A tab finishes this screen with a "switch" result naming its target, and history maps to
        // "recent".
        activity.findViewById(R.id.tab_history).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("recent", shadowOf(activity).getResultIntent().getStringExtra("switch"));
        assertTrue(activity.isFinishing());
    }
}
