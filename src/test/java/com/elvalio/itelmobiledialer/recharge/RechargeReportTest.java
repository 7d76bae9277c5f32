package com.elvalio.itelmobiledialer.recharge;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.Await;
import com.elvalio.itelmobiledialer.HttpClientTestRunner;
import com.elvalio.itelmobiledialer.recharge.report.RechargeReportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import standin.BillingServer;
import standin.Recharges;

@RunWith(HttpClientTestRunner.class)
public class RechargeReportTest {

    private Activity open(String user, String password) {
        // commit() writes synchronously, so the credentials are there when the activity reads them
        // in setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", user).putString("password", password).commit();
        return Robolectric.buildActivity(RechargeReportActivity.class).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rechargesComeNewestFirstUnderDayHeaders() throws Exception {
        // Today's midnight. Adding 1000 or 2000 ms keeps both of today's recharges under one TODAY
        // header.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        long today = day.getTimeInMillis();
        // 3 days back is 259,200,000 ms, plus 5 h (18,000,000 ms), which lands at 05:00 three days
        // ago. Its header is therefore a date, not TODAY.
        long older = today - 3 * 24 * 3600 * 1000L + 5 * 3600 * 1000L;
        // Added out of time order, so the list must sort newest first itself.
        Recharges.add(new Recharges.Recharge("bob", today + 1000, 5.0, "Credit Card", "first"));
        Recharges.add(new Recharges.Recharge("bob", older, 20.5, "Voucher", "older"));
        Recharges.add(new Recharges.Recharge("bob", today + 2000, 10.0, "Saved Card", "second"));

        BillingServer billing = new BillingServer().start();
        try {
            Activity activity = open("bob", "bob-pass");
            ListView list = activity.findViewById(android.R.id.list);
            // The list fills asynchronously from the billing server, so wait for all three rows.
            Await.until("the recharges", () -> list.getAdapter().getCount() == 3);
            View first = list.getAdapter().getView(0, null, list);
            View second = list.getAdapter().getView(1, null, list);
            View third = list.getAdapter().getView(2, null, list);
            assertEquals("Amount: 10.0", text(first, R.id.description));
            assertEquals("Recharge By: Saved Card", text(first, R.id.rechargeBy));
            // Only the first row of a day shows a header. The second row of the same day hides it.
            assertEquals("TODAY", text(first, R.id.header));
            assertEquals(View.VISIBLE, first.findViewById(R.id.header_layout).getVisibility());
            assertEquals("Amount: 5.0", text(second, R.id.description));
            assertEquals(View.GONE, second.findViewById(R.id.header_layout).getVisibility());
            assertEquals("Amount: 20.5", text(third, R.id.description));
            assertEquals("Recharge By: Voucher", text(third, R.id.rechargeBy));
            // Days other than today are headed with their dd-MM-yyyy date.
            assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date(older)), text(third, R.id.header));
            assertEquals(View.GONE, activity.findViewById(R.id.noDataAvailable).getVisibility());
        } finally {
            billing.close();
        }
    }

    @Test
    public void aUserNameThatNeedsEncodingGetsItsRecharges() throws Exception {
        // The "+" must be percent-encoded in the request. Otherwise form decoding turns it into a
        // space and no user matches.
        Recharges.add(new Recharges.Recharge("dave+1", System.currentTimeMillis() - 1000, 7.0, "Voucher", "dave's"));
        BillingServer billing = new BillingServer().start();
        try {
            ListView list = open("dave+1", "dave-pass").findViewById(android.R.id.list);
            Await.until("dave's recharge", () -> list.getAdapter().getCount() == 1);
        } finally {
            billing.close();
        }
    }

    @Test
    public void userWithoutRechargesSeesNoData() throws Exception {
        BillingServer billing = new BillingServer().start();
        try {
            Activity activity = open("carol", "carol-pass");
            // With no recharges, the no-data view must become visible.
            Await.until("no data", () -> activity.findViewById(R.id.noDataAvailable).getVisibility() == View.VISIBLE);
        } finally {
            billing.close();
        }
    }

    @Test
    public void unreachableServerShowsTheTimeout() {
        // No billing server is started here, so the request cannot connect and the timeout toast
        // must appear.
        open("bob", "bob-pass");
        Await.until("the timeout toast", () -> "Timeout.Please try again later".equals(ShadowToast.getTextOfLatestToast()));
    }
}
