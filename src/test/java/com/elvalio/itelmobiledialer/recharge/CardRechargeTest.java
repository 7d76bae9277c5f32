package com.elvalio.itelmobiledialer.recharge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.Await;
import com.elvalio.itelmobiledialer.recharge.authorizeNet.CreditCardActivity;
import com.elvalio.itelmobiledialer.recharge.authorizeRestApi.AuthorizeCreditDebitCardActivity;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import standin.BillingServer;
import standin.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class CardRechargeTest {

    @Rule
    public BillingServer billing = new BillingServer();
    @Rule
    public PaymentServer paymentServer = new PaymentServer();

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        // payment_host points the card payments at the local payment rule, which records them in
        // paymentServer.payments.
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("username", "alice")
                .putString("password", "alice-pass").putString("payment_host", "127.0.0.1").commit();
        // One receiver takes both the payment results and the registration requests.
        IntentFilter filter = new IntentFilter("credit_card_intent_filter");
        filter.addAction("com.elvalio.itelmobiledialer.dialerguiintent");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** The last payment result broadcast, or null. */
    private Integer paymentResult() {
        // The last result wins, so a later broadcast overrides an earlier one.
        Integer result = null;
        for (Intent intent : broadcasts) {
            if (intent.hasExtra("payment_result")) result = intent.getIntExtra("payment_result", -1);
        }
        return result;
    }

    private boolean registrationRequested() {
        for (Intent intent : broadcasts) {
            if (intent.hasExtra("start_registration")) return true;
        }
        return false;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The card form for 20.00, filled in with a test card that expires as given. */
    public static Activity cardForm(String expiry) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreditCardActivity.class).putExtra("amount", "20.00");
        Activity activity = Robolectric.buildActivity(CreditCardActivity.class, intent).setup().get();
        type(activity, R.id.etCardNumber, "4111111111111111");
        type(activity, R.id.etCvc, "123");
        type(activity, R.id.etExpireDate, expiry);
        type(activity, R.id.etFirstName, "Ada");
        type(activity, R.id.etLastName, "Obi");
        type(activity, R.id.etStreet, "1 Marina");
        type(activity, R.id.etCity, "Lagos");
        type(activity, R.id.etZipCode, "101001");
        return activity;
    }

    public static String nextYear() {
        // December of next year is always in the future. In year Y this gives "12/Y+1".
        return "12/" + (Calendar.getInstance().get(Calendar.YEAR) + 1);
    }

    @Test
    public void pickedAmountAndCountryReachTheCardForm() {
        Activity amounts = Robolectric.buildActivity(AuthorizeCardActivity.class).setup().get();
        ((Spinner) amounts.findViewById(R.id.spinnerAmount)).setSelection(2);
        // Lets the spinner's selection listener run before the submit reads the amount.
        shadowOf(getMainLooper()).idle();
        amounts.findViewById(R.id.submit).performClick();
        Intent form = shadowOf(amounts).getNextStartedActivity();
        assertEquals(CreditCardActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("20.00", form.getStringExtra("amount"));

        Activity card = Robolectric.buildActivity(CreditCardActivity.class, form).setup().get();
        card.findViewById(R.id.etCountry).performClick();
        Intent pick = shadowOf(card).getNextStartedActivityForResult().intent;
        Activity countries = Robolectric.buildActivity(CountrySelectionActivity.class, pick).setup().get();
        ListView list = countries.findViewById(android.R.id.list);
        // The country is looked up by name, so a change in the list's order does not move the
        // click to another country.
        int kenya = com.elvalio.itelmobiledialer.recharge.authorizeRestApi.CountryList.getCountryNames().indexOf("Kenya");
        list.performItemClick(null, kenya, kenya);
        // Hands the picker's result back to the card form by hand, as it would come back from the
        // picker in the app.
        shadowOf(card).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals("Kenya", ((TextView) card.findViewById(R.id.etCountry)).getText().toString());
    }

    @Test
    public void expiredCardIsRefusedBeforeAnyRequest() {
        // December of last year has passed. The form refuses it with a field error before sending
        // anything.
        Activity activity = cardForm("12/" + (Calendar.getInstance().get(Calendar.YEAR) - 1));
        activity.findViewById(R.id.btnRechargeAccount).performClick();
        assertEquals("Expire Year should be equal or greater than current year",
                ((EditText) activity.findViewById(R.id.etExpireDate)).getError().toString());
        assertTrue(paymentServer.payments.isEmpty());
    }

    @Test
    public void declinedCardPaymentEndsAtResultZero() {
        cardForm(nextYear()).findViewById(R.id.btnRechargeAccount).performClick();
        // The recorded payment and the result broadcast come separately, so the wait needs both.
        Await.until("the payment result", () -> !paymentServer.payments.isEmpty() && paymentResult() != null);
        // Without approvePayments, the payment server declines, and the result is 0.
        assertEquals(0, (int) paymentResult());
        Map<Integer, String> payment = paymentServer.payments.get(0);
        assertEquals("4111111111111111", payment.get(0x302));
        assertEquals(nextYear(), payment.get(0x303));
        assertEquals("20.00", payment.get(0x609));
        assertEquals("123", payment.get(0x304));
        assertEquals("Ada", payment.get(0x702));
        assertEquals("101001", payment.get(0x707));
    }

    @Test
    public void approvedCardPaymentRegistersAgainAndClearsTheForm() {
        // Approval must be set before the form is submitted.
        paymentServer.approvePayments();
        Activity activity = cardForm(nextYear());
        activity.findViewById(R.id.btnRechargeAccount).performClick();
        Await.until("the approval", () -> Integer.valueOf(1).equals(paymentResult()));
        // An approved payment asks for registration again and empties the form fields.
        assertTrue(registrationRequested());
        assertEquals("", ((EditText) activity.findViewById(R.id.etCardNumber)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.etFirstName)).getText().toString());
    }

    private Activity savedCards(String[] cardIds) throws Exception {
        // Two saved cards for alice. addCard returns the payment profile id of each.
        cardIds[0] = billing.addCard("alice", "4111111111111111");
        cardIds[1] = billing.addCard("alice", "5555555555554444");
        // The stored customer profile id is what the screen loads the saved cards for.
        String profileId = billing.customerProfiles.get("alice").getString("customerProfileId");
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("key_customer_profile_id", profileId).commit();
        Activity activity = Robolectric.buildActivity(AuthorizeCreditDebitCardActivity.class).setup().get();
        ListView cards = activity.findViewById(R.id.lvCreditCards);
        // Three rows: the two saved cards and the "Add New Card" entry after them.
        Await.until("the saved cards", () -> cards.getAdapter().getCount() == 3);
        ((Spinner) activity.findViewById(R.id.spinner_select_amount_new)).setSelection(2);
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static void pickCard(Activity activity, int position) {
        ListView cards = activity.findViewById(R.id.lvCreditCards);
        cards.performItemClick(cards.getAdapter().getView(position, null, cards), position, position);
        activity.findViewById(R.id.btn_submit_list).performClick();
    }

    @Test
    public void savedCardIsChargedWithItsCvv() throws Exception {
        String[] ids = new String[2];
        Activity activity = savedCards(ids);
        ListView cards = activity.findViewById(R.id.lvCreditCards);
        assertEquals("Visa - XXXX1111", cards.getAdapter().getItem(0));
        assertEquals("MasterCard - XXXX4444", cards.getAdapter().getItem(1));

        pickCard(activity, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_cvv_layout).getVisibility());
        activity.findViewById(R.id.submit_button_cvv).performClick();
        assertEquals("Please fill CVV information", ShadowToast.getTextOfLatestToast());
        // An empty CVV only gives a toast, and no payment is sent.
        assertTrue(paymentServer.payments.isEmpty());

        type(activity, R.id.cvv_saved_input, "321");
        activity.findViewById(R.id.submit_button_cvv).performClick();
        Await.until("the payment result", () -> !paymentServer.payments.isEmpty() && paymentResult() != null);
        Map<Integer, String> payment = paymentServer.payments.get(0);
        assertEquals(billing.customerProfiles.get("alice").getString("customerProfileId"), payment.get(0x700));
        // Position 1 picked the second saved card, so its payment profile is charged.
        assertEquals(ids[1], payment.get(0x701));
        assertEquals("321", payment.get(0x304));
        assertEquals("10.00", payment.get(0x609));
        assertEquals(0, (int) paymentResult());
    }

    @Test
    public void newCardBecomesAPaymentProfileThatIsCharged() throws Exception {
        Activity activity = savedCards(new String[2]);
        // The last row, "Add New Card", opens the new card form instead of the CVV field.
        pickCard(activity, 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.new_card_layout).getVisibility());
        type(activity, R.id.card_number, "4000056655665556");
        type(activity, R.id.expire_date, nextYear());
        type(activity, R.id.cvv_new_input, "999");
        activity.findViewById(R.id.submit_button_new_card).performClick();

        Await.until("the payment result", () -> !paymentServer.payments.isEmpty() && paymentResult() != null);
        // The new card becomes the third payment profile of the customer, at index 2 after the two
        // saved ones.
        String newCard = billing.customerProfiles.get("alice").getJSONArray("paymentProfiles")
                .getJSONObject(2).getString("customerPaymentProfileId");
        assertEquals(newCard, paymentServer.payments.get(0).get(0x701));
        assertEquals("999", paymentServer.payments.get(0).get(0x304));

        ListView cards = activity.findViewById(R.id.lvCreditCards);
        // After the payment, the list is reloaded. The new card goes before "Add New Card".
        Await.until("the refreshed cards", () -> cards.getAdapter().getCount() > 3);
        List<Object> listed = new ArrayList<>();
        for (int i = 0; i < cards.getAdapter().getCount(); i++) {
            listed.add(cards.getAdapter().getItem(i));
        }
        assertEquals(Arrays.asList("Visa - XXXX1111", "MasterCard - XXXX4444", "Visa - XXXX5556", "Add New Card"), listed);
    }
}
