package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.Await;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BillingServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Rule
    public BillingServer billing = new BillingServer();

    /**
     * The same preference file the activity reads. Each test writes its own credentials before
     * opening.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

    /**
     * Credentials are written before setup, because the profile fetch starts while the activity is
     * created.
     */
    private Activity open(String password) {
        prefs.edit().putString("username", "alice").putString("password", password).commit();
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    @Test
    public void profileHeldByTheServerFillsTheForm() throws Exception {
        // "name" joins first and last name with ';'. The form shows "Ada" and "Obi" apart, while
        // key_profile_name keeps "Ada;Obi" whole.
        billing.profiles.put("alice", new JSONObject().put("name", "Ada;Obi").put("firstName", "Ada")
                .put("lastName", "Obi").put("countryName", "Nigeria").put("address", "1 Marina")
                .put("zipCode", "101001").put("state", "Lagos").put("city", "Ikeja").put("email", "ada@example.com"));
        Activity activity = open("alice-pass");
        Await.until("the fetched profile", () -> "Ada".equals(field(activity, R.id.first_name_edit).getText().toString()));
        assertEquals("Obi", field(activity, R.id.last_name_edit).getText().toString());
        assertEquals("Ikeja", field(activity, R.id.city_edit).getText().toString());
        assertEquals("ada@example.com", field(activity, R.id.email_edit).getText().toString());
        assertEquals("Nigeria", ((Spinner) activity.findViewById(R.id.did_country_spinner)).getSelectedItem());
        assertEquals("101001", prefs.getString("key_profile_zip_code", ""));
        assertEquals("Ada;Obi", prefs.getString("key_profile_name", ""));
        // The customer profile is created in the background too, so it gets its own wait rather
        // than a plain assert.
        Await.until("the customer profile", () -> billing.customerProfiles.containsKey("alice"));
    }

    private void fillForm(Activity activity, String email) {
        field(activity, R.id.first_name_edit).setText("Wanjiru");
        field(activity, R.id.last_name_edit).setText("Kamau");
        field(activity, R.id.address_edit).setText("2 Moi Avenue");
        field(activity, R.id.zip_edit).setText("00100");
        field(activity, R.id.state_edit).setText("Nairobi County");
        field(activity, R.id.city_edit).setText("Nairobi");
        field(activity, R.id.email_edit).setText(email);
        Spinner countries = activity.findViewById(R.id.did_country_spinner);
        // Kenya is picked by value, not by position, so the spinner's order may change.
        for (int i = 0; i < countries.getCount(); i++) {
            if ("Kenya".equals(countries.getItemAtPosition(i))) countries.setSelection(i);
        }
    }

    @Test
    public void saveSendsTheUpdateAndStoresTheCustomerProfile() throws Exception {
        Activity activity = open("alice-pass");
        fillForm(activity, "wanjiru@example.com");
        // Lets the selection and any posted work run before the click, so save reads the filled
        // form.
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.save_button).performClick();

        Await.until("the update", () -> billing.profiles.containsKey("alice"));
        JSONObject held = billing.profiles.get("alice");
        // On the way out, first and last name are joined with ';', the same form the fetch splits.
        assertEquals("Wanjiru;Kamau", held.getString("name"));
        assertEquals("Kenya", held.getString("countryName"));
        assertEquals("00100", held.getString("zipCode"));
        assertEquals("Nairobi", held.getString("city"));
        // Both must hold: the server has the customer profile, and its id is stored locally.
        Await.until("the customer profile id", () -> billing.customerProfiles.containsKey("alice")
                && prefs.getString("key_customer_profile_id", "").length() > 0);
        assertEquals(billing.customerProfiles.get("alice").getString("customerProfileId"),
                prefs.getString("key_customer_profile_id", ""));
        assertEquals("wanjiru@example.com", prefs.getString("key_profile_email", ""));
        assertEquals("Kenya", prefs.getString("key_profile_country_name", ""));
    }

    @Test
    public void badEmailSendsNothing() {
        Activity activity = open("alice-pass");
        // An address with nothing after '@' must fail validation before any request is made.
        fillForm(activity, "wanjiru@");
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.save_button).performClick();
        assertEquals("Please fill up all information", ShadowToast.getTextOfLatestToast());
        // Checked right after the click with no wait, so the rejection has to happen
        // synchronously.
        assertTrue(billing.profiles.isEmpty());
    }

    @Test
    public void wrongPasswordFailsTheFetch() {
        open("not-her-password");
        // The server rejects the wrong password, and the fetch must turn that into this toast.
        Await.until("the error", () -> "Error fetching profile info!!!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
