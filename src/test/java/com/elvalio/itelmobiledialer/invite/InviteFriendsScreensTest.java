package com.elvalio.itelmobiledialer.invite;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.Await;
import com.elvalio.itelmobiledialer.dialer.DialerService;
import com.elvalio.itelmobiledialer.referral.ReferFriendsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import standin.ContactsProvider;

/**
 * Every test runs once for each of the two invite screens, which share their layout ids and
 * behaviour.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class InviteFriendsScreensTest {

    /**
     * The run is named after the screen class, so a failure shows which screen it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{InviteFriendsActivity.class},
                {com.elvalio.itelmobiledialer.referral.InviteFriendsActivity.class}});
    }

    private final Class<? extends Activity> screen;
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<DialerService> service;
    private ActivityController<? extends Activity> controller;
    /** The link that the screen's invites carry. */
    private String link;

    public InviteFriendsScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        // Four contacts, one without a phone number. Only the three with numbers are listed,
        // sorted by name, although they are added in another order.
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        contacts.addContact("Zola Bello", "+1 555-0100", "zola@example.com");
        contacts.addContact("Amara Obi", "555 0101", null);
        contacts.addContact("Bola Ade", "555-0102", "bola@example.com");
        contacts.addContact("Nophone Person", null, "nophone@example.com");
        service = Robolectric.buildService(DialerService.class).create();
        // The invite types are statics that outlive a test, so they are cleared before each one.
        InviteFriendsActivity.inviteType = null;
        com.elvalio.itelmobiledialer.referral.InviteFriendsActivity.inviteType = null;
        // The SMS referral content is expected to end in ";;ref42".
        ReferralInviteManager.smsReferralId = "ref42";
        ReferralActivity.useBranch = true;
        // SMS invites leave the screen as broadcasts on this action; the receiver collects them
        // for the asserts.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.destroy();
    }

    /** Opens the screen as the app does: from the referral screen of its package. */
    private Activity open() {
        // Each screen is reached from the referral screen of its own package. The referral
        // package's screen also adds "&referrer=ref42" to the app store link.
        Activity referral;
        if (screen == InviteFriendsActivity.class) {
            referral = Robolectric.buildActivity(ReferralActivity.class).setup().get();
            referral.findViewById(R.id.refer_contacts).performClick();
            link = new ReferralInviteManager(referral).appStoreUrl;
        } else {
            referral = Robolectric.buildActivity(ReferFriendsActivity.class).setup().get();
            ((ReferFriendsActivity) referral).showSmsReferrer("ref42");
            link = new ReferralInviteManager(referral).appStoreUrl + "&referrer=ref42";
        }
        // The screen is built from the intent that the referral screen started, so it gets the
        // same extras it gets in the app.
        controller = Robolectric.buildActivity(screen, shadowOf(referral).getNextStartedActivity()).setup();
        Activity activity = controller.get();
        // The contacts load asynchronously. A list with fewer rows is not yet ready.
        Await.until("the contacts", () -> names(activity).size() == 3);
        return activity;
    }

    private static List<String> names(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        // Before loading, there may be no list or adapter. This then returns an empty list, so a
        // wait keeps polling instead of failing.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            names.add(row.getString(row.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
        }
        return names;
    }

    private static void tick(Activity activity, String name) {
        ListView list = activity.findViewById(android.R.id.list);
        // Without a measure and layout pass, the ListView makes no child rows, and getChildCount
        // stays 0. An 800-pixel height fits all three rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tvName)).getText().toString())) {
                ((CheckBox) row.findViewById(R.id.invite)).setChecked(true);
                return;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /**
     * Finds the dialog's number field without its id: depth-first, first EditText found, or null
     * if there is none.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private String compose() {
        // replaceAll reads "name" as a regex and replaces every occurrence with the app name. A
        // space and the invite link follow.
        return app.getString(R.string.sms_content).replaceAll("name", app.getString(R.string.app_name))
                + " " + link;
    }

    @Test
    public void listsContactsWithNumbersByNameAndFilters() {
        Activity activity = open();
        assertEquals(Arrays.asList("Amara Obi", "Bola Ade", "Zola Bello"), names(activity));
        ((EditText) activity.findViewById(R.id.searchText)).setText("bo");
        Await.until("the filtered list", () -> names(activity).equals(Arrays.asList("Bola Ade")));

        // The balance broadcast on the dialpad action updates the info view while the screen is
        // alive.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter")
                .putExtra("com.elvalio.itelmobiledialer.message.update_balance", "Balance: 1.25"));
        shadowOf(getMainLooper()).idle();
        assertEquals("Balance: 1.25", ((TextView) activity.findViewById(R.id.info)).getText().toString());

        // Once destroyed, the screen no longer reacts to the broadcast, so the text stays at the
        // first balance.
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter")
                .putExtra("com.elvalio.itelmobiledialer.message.update_balance", "Balance: 2.50"));
        shadowOf(getMainLooper()).idle();
        assertEquals("Balance: 1.25", ((TextView) activity.findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void smsInvitesTheTickedContactsWithTheReferral() {
        Activity activity = open();
        tick(activity, "Zola Bello");
        tick(activity, "Amara Obi");
        activity.findViewById(R.id.invite_by_sms).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals(1, broadcasts.size());
        Intent sms = broadcasts.get(0);
        assertTrue(sms.hasExtra("sendsms"));
        // Numbers come in the order they were ticked, not in the list's name order.
        assertArrayEquals(new String[]{"+1 555-0100", "555 0101"}, sms.getStringArrayExtra("to1"));
        assertEquals(compose(), sms.getStringExtra("compose"));
        // Each ticked number keeps only its digits ("+1 555-0100" becomes "15550100"). The numbers
        // are joined by commas, then ";;" and the SMS referral id.
        assertEquals("15550100,5550101;;ref42", sms.getStringExtra("referal_content"));
        // The screen finishes after handing the invite on.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emailToContactsWithoutAddressesOnlyWarns() {
        Activity activity = open();
        tick(activity, "Amara Obi");
        activity.findViewById(R.id.invite_by_email).performClick();
        // The only ticked contact has no email address. The screen shows a toast and opens neither
        // a dialog nor an email app.
        assertEquals(app.getString(R.string.no_email_alert), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void typedNumberIsInvitedAloneAndAnEmptyOneIsNot() {
        Activity activity = open();
        // With nothing ticked, SMS asks for a number in a dialog.
        activity.findViewById(R.id.invite_by_sms).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        firstEditText(dialog.getWindow().getDecorView()).setText("5550199");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertArrayEquals(new String[]{"5550199"}, broadcasts.get(0).getStringArrayExtra("to1"));
        assertEquals(compose(), broadcasts.get(0).getStringExtra("compose"));
        // A typed number carries the invite text but no referral content.
        assertFalse(broadcasts.get(0).hasExtra("referal_content"));

        activity.findViewById(R.id.invite_by_sms).performClick();
        // Confirming the dialog with the number left empty sends nothing, so the count stays at
        // one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
    }
}
