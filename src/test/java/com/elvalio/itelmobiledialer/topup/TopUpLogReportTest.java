package com.elvalio.itelmobiledialer.topup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.Await;
import com.elvalio.itelmobiledialer.database.CallLogManager;
import com.elvalio.itelmobiledialer.dialer.DialerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.TopUpServer;

/**
 * Runs the top-up history screen and form against the TopUpServer rule, whose port setUp writes
 * into the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class TopUpLogReportTest {

    @Rule
    public TopUpServer topUpServer = new TopUpServer();

    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceController<DialerService> service;
    /**
     * 86,400,000 ms, so a row dated three days back lands under its own day header.
     */
    private final long day = 24 * 3600 * 1000L;
    /**
     * JUnit builds a new instance for each test, so each test has its own fixed now.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        // commit writes synchronously, so the values are stored before DialerService is created
        // below.
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("username", "alice")
                .putString("password", "alice-pass").putString("topup_host", "127.0.0.1")
                .putInt("topup_port", topUpServer.getPort()).commit();
        service = Robolectric.buildService(DialerService.class).create();
    }

    @After
    public void tearDown() {
        // SessionManager is reached through getInstance, so its session is closed here rather than
        // carried into the next test.
        SessionManager.getInstance(app).disconnect();
        service.destroy();
    }

    /**
     * Inserts straight into the top-up table and returns the row id, or -1 when the insert fails.
     */
    private long row(String number, String amount, int status, long date) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("amount", amount);
        values.put("status", status);
        values.put("date", date);
        return CallLogManager.getInstance(app).getWritableDatabase().insert(CallLogManager.TOPUP_TABLE, null, values);
    }

    private static ListView history(Activity activity) {
        return activity.findViewById(R.id.topup_history);
    }

    /**
     * One digit per position, 1 for a day header and 0 for a row: two rows today and one three
     * days old give "10010".
     */
    private static String types(Activity activity) {
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < history(activity).getAdapter().getCount(); i++) {
            types.append(history(activity).getAdapter().getItemViewType(i));
        }
        return types.toString();
    }

    /**
     * Builds a fresh view with no convertView, so any position can be read whether or not it is on
     * screen.
     */
    private static View view(Activity activity, int position) {
        return history(activity).getAdapter().getView(position, null, history(activity));
    }

    @Test
    public void rowsOfTwoDaysUnderTwoHeadersAndDeletion() {
        row("15550100", "5.00", 1, now - 60000);
        row("15550101", "10.00", 0, now - 120000);
        row("15550102", "20.00", 1, now - 3 * day);
        Activity activity = Robolectric.buildActivity(TopUpLogReportActivity.class).setup().get();
        Await.until("the history", () -> types(activity).equals("10010"));
        // Newest first: the row one minute old comes before the one two minutes old.
        assertEquals("15550100", ((TextView) view(activity, 1).findViewById(R.id.pcl_name)).getText().toString());
        assertEquals("Amount: 20.00", ((TextView) view(activity, 4).findViewById(R.id.pcl_duration)).getText().toString());

        activity.findViewById(R.id.delete).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_all_header).getVisibility());
        ((CheckBox) view(activity, 2).findViewById(R.id.item_select)).setChecked(true);
        // Only the row at position 2 is checked, so one row goes and today's header stays: "1010".
        activity.findViewById(R.id.take_action).performClick();
        Await.until("the reloaded history", () -> types(activity).equals("1010"));
        assertEquals("15550100", ((TextView) view(activity, 1).findViewById(R.id.pcl_name)).getText().toString());

        activity.findViewById(R.id.delete).performClick();
        activity.findViewById(R.id.edit_option_select_all).performClick();
        activity.findViewById(R.id.take_action).performClick();
        // Once every row is deleted, no header remains either.
        Await.until("the empty history", () -> history(activity).getAdapter().getCount() == 0);
    }

    /**
     * Null when no dialog was shown or the latest one is no longer showing.
     */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.title);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void aDeclinedTopUpShowsTheFailure() {
        long declined = row("15550103", "5.00", CallLogManager.TOPUP_PENDING, now);
        Robolectric.buildActivity(TopUpLogReportActivity.class).setup();
        // Advances the main looper's clock by 5 s, running what was posted with a delay up to
        // then.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        Await.until("the failure", () -> "FAILED".equals(dialogTitle()));
        // The declined row ends with status 0; an approved one has 1.
        assertEquals(0, CallLogManager.getInstance(app).getTopUpStatus(String.valueOf(declined)));
    }

    @Test
    public void newTopUpFromTheFormIsPendingUntilTheServerApprovesIt() {
        ActivityController<TopUpLogReportActivity> controller =
                Robolectric.buildActivity(TopUpLogReportActivity.class).setup();
        Activity activity = controller.get();
        // Inserted after setup; the later "100" shows it was loaded together with the new row.
        long earlier = row("15550198", "5.00", CallLogManager.TOPUP_PENDING, now - 60000);
        activity.findViewById(R.id.new_topup).performClick();
        // A one-element array lets the lambda hand the intent out.
        final Intent[] form = new Intent[1];
        Await.until("the form", () -> (form[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Activity topUp = Robolectric.buildActivity(MobileTopUpActivity.class, form[0]).setup().get();
        ((EditText) topUp.findViewById(R.id.topup_number)).setText("15550199");
        ((EditText) topUp.findViewById(R.id.topup_amount)).setText("12.00");
        topUp.findViewById(R.id.topup_send).performClick();

        Await.until("the request", () -> !topUpServer.topUps.isEmpty());
        // Field 0x621 of the request holds the number typed in the form.
        assertEquals("15550199", topUpServer.topUps.get(0).get(0x621));
        Await.until("the pending rows", () -> types(activity).equals("100"));
        String[] pending = CallLogManager.getInstance(app).getPendingIds();
        assertEquals(2, pending.length);
        // Field 0x620 matches the second pending id, so getPendingIds lists the new row last.
        assertEquals(pending[1], topUpServer.topUps.get(0).get(0x620));

        // The earlier one is declined while the new one is still pending: no result yet.
        controller.pause().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        Await.until("the earlier declined", () -> CallLogManager.getInstance(app).getTopUpStatus(String.valueOf(earlier)) == 0);
        shadowOf(getMainLooper()).idle();
        // A decline of one row while another is still pending shows no dialog.
        assertEquals(null, dialogTitle());

        topUpServer.approveTopUps();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        Await.until("the success", () -> "SUCCESS".equals(dialogTitle()));
        assertEquals(1, CallLogManager.getInstance(app).getTopUpStatus(pending[1]));

        activity.onBackPressed();
        // Leaving the screen ends alice's session on the server.
        Await.until("the session closed", () -> topUpServer.closed.contains("alice"));
    }

    @Test
    public void closedServerIsReported() {
        topUpServer.close();
        Activity activity = Robolectric.buildActivity(TopUpLogReportActivity.class).setup().get();
        activity.findViewById(R.id.new_topup).performClick();
        Await.until("the alert", () -> app.getString(R.string.connection_closed_alert).equals(ShadowToast.getTextOfLatestToast()));
        // With the server closed, the form is not opened.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);

        // Cleared so the check below cannot match the earlier toast.
        ShadowToast.reset();
        Activity topUp = Robolectric.buildActivity(MobileTopUpActivity.class).setup().get();
        ((EditText) topUp.findViewById(R.id.topup_number)).setText("15550199");
        ((EditText) topUp.findViewById(R.id.topup_amount)).setText("12.00");
        topUp.findViewById(R.id.topup_send).performClick();
        // Checked at once, without Await: the refusal comes within the click.
        assertEquals(app.getString(R.string.connection_closed_alert), ShadowToast.getTextOfLatestToast());
        // The refused top-up leaves no pending row.
        assertEquals(0, CallLogManager.getInstance(app).getPendingIds().length);
    }
}
