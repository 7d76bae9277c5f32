/*
 * Shows and edits the signed-in user's billing profile, which is kept in the "MobileDialer"
 * preferences. On creation it fills the form from stored preferences. A background fetch task then
 * asks the profile handler for a nonce and, with an MD5 signature over username, password and
 * nonce, requests the profile info; on status 0 it copies ProfileApi.SettingsConstants into
 * preferences and refills the form. Saving reads the fields, validates them and runs an update
 * task with the same nonce-then-sign handshake, and on success it stores the form locally. A
 * complete stored profile then leads to Volley JSON requests that look up or create a payment
 * customer profile id, which is cached under "key_customer_profile_id".
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.customview.CustomSpinner;
import com.elvalio.itelmobiledialer.recharge.authorizeNet.Md5Hash;
import com.elvalio.itelmobiledialer.recharge.authorizeRestApi.CountryList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends Activity {
    /**
     * Volley queue used by both customer-profile requests. onDestroy cancels those requests
     * through it by tag.
     */
    private RequestQueue requestQueue;
    /**
     * Holds whichever customer-profile request was built last. createCustomerProfile and
     * getCustomerProfile each overwrite it before queuing.
     */
    private JsonObjectRequest profileRequest;
    private SharedPreferences prefs;
    /**
     * Read once in onCreate and reused for every nonce signature in both tasks. A missing
     * preference key gives an empty string.
     */
    private String username;
    private String password;
    private EditText telephoneEdit;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private CustomSpinner countrySpinner;
    private EditText addressEdit;
    private EditText zipEdit;
    private EditText stateEdit;
    private EditText cityEdit;
    private EditText emailEdit;
    /**
     * Copied from username by readInputs, so isFormValid checks the stored account number rather
     * than anything typed in the telephone field.
     */
    private String savedUsername;
    private String firstName;
    private String lastName;
    /**
     * Set only by the spinner listener, from countryIds and countryNames at the same position.
     * isFormValid, the update request and saveProfile read these values.
     */
    private String countryId;
    private String countryName;
    private String address;
    private String zipCode;
    private String state;
    private String city;
    private String email;
    /**
     * Parallel lists: the name at index i labels the code at index i. The spinner listener and
     * findCountryIndex both rely on this alignment.
     */
    List<String> countryNames;
    List<String> countryIds;
    private String customerProfileId;
    /**
     * Query form of the handler URL, with a trailing '?'. This is the URL that both tasks pass to
     * ProfileApi.
     */
    private String profileHandlerQueryUrl = "https://billing.example/profilePictureHandler.do?";
    public String profileHandlerUrl = "https://billing.example/profilePictureHandler.do";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        requestQueue = Volley.newRequestQueue(ProfileActivity.this);
        profileHandlerQueryUrl = "https://billing.example/profilePictureHandler.do?";
        profileHandlerUrl = "https://billing.example/profilePictureHandler.do";
        // One preferences file holds the credentials, every profile field and the cached customer
        // profile id.
        prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");


        telephoneEdit = findViewById(R.id.telephone_edit);
        // Shows the phone number but only as a display. readInputs takes the number from username,
        // not from this field.
        telephoneEdit.setText(username);
        firstNameEdit = findViewById(R.id.first_name_edit);
        lastNameEdit = findViewById(R.id.last_name_edit);
        addressEdit = findViewById(R.id.address_edit);
        zipEdit = findViewById(R.id.zip_edit);
        stateEdit = findViewById(R.id.state_edit);
        cityEdit = findViewById(R.id.city_edit);
        emailEdit = findViewById(R.id.email_edit);

        countrySpinner = findViewById(R.id.did_country_spinner);
        // CountryList supplies codes and names in matching order. The adapter shows the names, and
        // the listener maps the picked position back to a code.
        countryIds = CountryList.getCountryCodes();
        countryNames = CountryList.getCountryNames();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, countryNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(dataAdapter);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // For example, picking position 3 stores countryIds.get(3) and
                // countryNames.get(3), so the code and the name always describe the same entry.
                countryId = countryIds.get(position);
                countryName = countryNames.get(position);
                Log.i("ProfileActivity", "mCountrySpinner mCountryId = " + countryId);
                Log.i("ProfileActivity", "mCountrySpinner mCountryName = " + countryName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        TextView backText = findViewById(R.id.back_text);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Order matters here. Stored values fill the form at once, and when the server answers the
        // fetch task may overwrite preferences and refill the form.
        loadSavedProfile();
        fetchProfileInfo();

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The fields are copied into members first because isFormValid, the update task
                // and saveProfile all read the members, not the views.
                readInputs();
                if (isFormValid()) {
                    ProfileUpdateTask task = new ProfileUpdateTask();
                    task.execute();
                } else {
                    Toast.makeText(ProfileActivity.this, "Please fill up all information", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Two-step update that returns the server status code, where 0 means success and -1 means
     * there was no usable nonce or an exception occurred. The submit sends the name as
     * "first;last" and the address as "address;zip;state;city", and it also sends state on its
     * own.
     */
    private class ProfileUpdateTask extends AsyncTask<String, Integer, Integer> {

        private String nonceAction = "getNonce";
        private String finalAction = "1";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... params) {
            int statusCode = -1;
            try {
                // Runs on a background thread. If requestNonce returns null, statusCode keeps its
                // -1.
                ProfileApi.ApiResponse nonceResponse = ProfileApi.requestNonce(profileHandlerQueryUrl, nonceAction, username);
                if (nonceResponse != null) {
                    // The nonce request's status code is kept, so a failure before the second
                    // request still reports that code, and a 0 without a nonce reports -1. -1
                    // means no response at all or an exception.
                    statusCode = nonceResponse.statusCode;
                    if (nonceResponse.nonce != null) {
                        // submitProfile receives this signature and the nonce, never the password
                        // itself. The signature is bound to the nonce that was just issued.
                        String sig = Md5Hash.md5Hex(username, password, nonceResponse.nonce);
                        ProfileApi.ApiResponse finalResponse = ProfileApi.submitProfile(profileHandlerQueryUrl, finalAction,
                                username, nonceResponse.nonce, sig, fullName(), countryId, email, state,
                                addressParts(), "");
                        Log.d("ProfileActivity", "Response code and nonce After final Request: "
                                + finalResponse.statusCode + " and " + finalResponse.nonce);
                        // If submitProfile returned null, reading statusCode throws here and the
                        // catch below reports -1.
                        statusCode = finalResponse.statusCode;
                    } else if (statusCode == 0) {
                        statusCode = -1;
                    }
                }

            } catch (Exception ex) {
                // Any exception reports -1, so a failure in the second step is no success.
                statusCode = -1;
                Log.v("ProfileActivity", ex.getMessage());
            }

            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            onUpdateResult(result);
        }

        /**
         * Runs on the UI thread through onPostExecute. On 0 the form is saved first, because
         * isProfileComplete reads preferences and not the members. Unlike onFetchResult, this
         * method does not check for a cached customer profile id before calling
         * createCustomerProfile.
         */
        protected void onUpdateResult(Integer statusCode) {
            if (statusCode == 0) {
                Toast.makeText(ProfileActivity.this, "Profile Info updated Successfully", Toast.LENGTH_LONG).show();
                saveProfile();
                if (isProfileComplete()) {
                    createCustomerProfile(username, email);
                }
            } else {
                Toast.makeText(ProfileActivity.this, "Sorry! Profile Information update failed",
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Takes a snapshot of the form into members. The country is not read here because the spinner
     * listener keeps countryId and countryName current.
     */
    private void readInputs() {
        savedUsername = username;
        firstName = firstNameEdit.getText().toString();
        lastName = lastNameEdit.getText().toString();
        address = addressEdit.getText().toString();
        zipCode = zipEdit.getText().toString();
        state = stateEdit.getText().toString();
        city = cityEdit.getText().toString();
        email = emailEdit.getText().toString();
    }

    /**
     * For example, address "5 Hill Rd", zip "100001", state "Lagos" and city "Ikeja" give "5 Hill
     * Rd;100001;Lagos;Ikeja".
     */
    private String addressParts() {
        return address + ";" + zipCode + ";" + state + ";" + city;
    }

    /**
     * For example, first "Jane" and last "Doe" give "Jane;Doe". saveProfile stores this same
     * string as key_profile_name.
     */
    private String fullName() {
        return firstName + ";" + lastName;
    }

    /**
     * Precondition: readInputs has run and the spinner listener has set countryId. Every text
     * field must be non-empty, and the email must match Patterns.EMAIL_ADDRESS.
     */
    private boolean isFormValid() {
        return (savedUsername.length() > 0 && firstName.length() > 0 && lastName.length() > 0 && countryId.length() > 0
                && address.length() > 0 && zipCode.length() > 0 && state.length() > 0 && city.length() > 0
                && isValidEmail(email));
    }

    /**
     * Case-insensitive linear search that returns the first matching index. It returns -1 when no
     * name matches, and loadSavedProfile then leaves the spinner as it is.
     */
    private int findCountryIndex(String countryNameVal) {
        for (int i = 0; i < countryNames.size(); i++) {
            if (countryNameVal.equalsIgnoreCase(countryNames.get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onDestroy() {
        if (requestQueue != null) {
            String tag_json_obj = "createCustomerProfile";
            requestQueue.cancelAll(tag_json_obj);
            tag_json_obj = "getCustomerProfile";
            requestQueue.cancelAll(tag_json_obj);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * method is used for checking valid email id format.
     *
     * @param email
     * @return boolean true for valid false for invalid
     */
    public boolean isValidEmail(CharSequence email) {
        // A null email gives false, and an empty string fails the pattern as well.
        if (email == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
    }

    /**
     * Runs on the thread-pool executor. It can therefore overlap a later update task, which
     * execute() places on the default serial executor.
     */
    private void fetchProfileInfo() {
        ProfileFetchTask task = new ProfileFetchTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * Missing keys give empty strings. The country is restored by its stored name, so a name that
     * is not in countryNames leaves the spinner selection unchanged.
     */
    private void loadSavedProfile() {
        firstNameEdit.setText(prefs.getString("key_profile_first_name", ""));
        lastNameEdit.setText(prefs.getString("key_profile_last_name", ""));
        addressEdit.setText(prefs.getString("key_profile_address", ""));
        zipEdit.setText(prefs.getString("key_profile_zip_code", ""));
        stateEdit.setText(prefs.getString("key_profile_state", ""));
        cityEdit.setText(prefs.getString("key_profile_city", ""));
        emailEdit.setText(prefs.getString("key_profile_email", ""));
        int position = findCountryIndex(prefs.getString("key_profile_country_name", ""));
        if (position != -1) {
            countrySpinner.setSelection(position);
        }
    }

    /**
     * Reads only preferences, so callers must save or copy values first. The joined
     * key_profile_name is required too; saveProfile writes it as fullName(), and
     * copyProfileFromSettings takes it from SettingsConstants.name.
     */
    public boolean isProfileComplete() {
        String profileName = prefs.getString("key_profile_name", "");
        String firstName = prefs.getString("key_profile_first_name", "");
        String lastName = prefs.getString("key_profile_last_name", "");
        String countryName = prefs.getString("key_profile_country_name", "");
        String address = prefs.getString("key_profile_address", "");
        String zipCode = prefs.getString("key_profile_zip_code", "");
        String state = prefs.getString("key_profile_state", "");
        String city = prefs.getString("key_profile_city", "");
        String email = prefs.getString("key_profile_email", "");

        boolean isNameComplete = profileName.length() > 0 && firstName.length() > 0 && lastName.length() > 0;
        boolean isAddressComplete = address.length() > 0 && zipCode.length() > 0 && state.length() > 0
                && city.length() > 0;

        return isNameComplete && countryName.length() > 0 && isAddressComplete && email.length() > 0;
    }

    /**
     * Uses the same nonce-then-sign handshake as the update, then asks for the profile info. Only
     * the returned status code is used; on success onFetchResult reads
     * ProfileApi.SettingsConstants rather than the response object.
     */
    private class ProfileFetchTask extends AsyncTask<String, Void, Integer> {

        private String profileInfoAction = "getProfileInfo";
        private String nonceAction = "getNonce";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Same codes as the update task: the handler status code, or -1 when there is no
            // response, no nonce with status 0, or an exception.
            int statusCode = -1;
            try {
                ProfileApi.ApiResponse nonceResponse = ProfileApi.requestNonce(profileHandlerQueryUrl, nonceAction, username);
                if (nonceResponse != null) {
                    Log.d("ProfileActivity", "Status Code at First Request:" + nonceResponse.statusCode + " Nonce :"
                            + nonceResponse.nonce);
                    statusCode = nonceResponse.statusCode;
                    if (nonceResponse.nonce != null) {
                        String sig = Md5Hash.md5Hex(username, password, nonceResponse.nonce);
                        // Note the argument order, which differs from requestNonce and
                        // submitProfile: the action comes first and the URL last.
                        ProfileApi.ApiResponse finalResponse = ProfileApi.sendRequest(profileInfoAction, username,
                                nonceResponse.nonce, sig, profileHandlerQueryUrl);
                        // A null finalResponse throws here, and the catch turns that into -1.
                        statusCode = finalResponse.statusCode;
                    } else if (statusCode == 0) {
                        statusCode = -1;
                    }
                }

            } catch (Exception ex) {
                statusCode = -1;
                ex.printStackTrace();
            }

            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            onFetchResult(result);
        }

        /**
         * Copy and then load, in this order, because loadSavedProfile must see the server values
         * in preferences. A complete profile with no cached id asks the payment service for an
         * existing profile, and getCustomerProfile falls back to creating one.
         */
        protected void onFetchResult(Integer statusCode) {
            if (statusCode == 0) {
                copyProfileFromSettings();
                loadSavedProfile();
                if (isProfileComplete()) {
                    String profileId = prefs.getString("key_customer_profile_id", "");
                    if (profileId.length() == 0) {
                        getCustomerProfile(username, prefs.getString("key_profile_email", ""));
                    } else {
                        Log.i("ProfileActivity", "CustomerProfileId available = " + profileId);
                    }
                }
            } else {
                Toast.makeText(ProfileActivity.this, "Error fetching profile info!!!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Overwrites every stored profile field with the static values. commit() writes synchronously,
     * so the loadSavedProfile call that follows already sees them. A null value given to putString
     * removes its key, so that field reads back as empty.
     */
    private void copyProfileFromSettings() {
        prefs.edit()
                .putString("key_profile_name", ProfileApi.SettingsConstants.name)
                .putString("key_profile_first_name", ProfileApi.SettingsConstants.firstName)
                .putString("key_profile_last_name", ProfileApi.SettingsConstants.lastName)
                .putString("key_profile_country_name", ProfileApi.SettingsConstants.countryName)
                .putString("key_profile_address", ProfileApi.SettingsConstants.address)
                .putString("key_profile_zip_code", ProfileApi.SettingsConstants.zipCode)
                .putString("key_profile_state", ProfileApi.SettingsConstants.state)
                .putString("key_profile_city", ProfileApi.SettingsConstants.city)
                .putString("key_profile_email", ProfileApi.SettingsConstants.email).commit();
    }

    /**
     * Stores both the joined name and its parts. The country is stored by name, which is how
     * loadSavedProfile restores the spinner selection. commit() finishes before isProfileComplete
     * reads the values back.
     */
    private void saveProfile() {
        prefs.edit()
                .putString("key_profile_name", fullName())
                .putString("key_profile_first_name", firstName)
                .putString("key_profile_last_name", lastName)
                .putString("key_profile_country_name", countryName)
                .putString("key_profile_address", address)
                .putString("key_profile_zip_code", zipCode)
                .putString("key_profile_state", state)
                .putString("key_profile_city", city)
                .putString("key_profile_email", email).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and consumes the key. Any other key returns false without
        // calling super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;

        }
        return false;
    }

    /**
     * Builds the request body as text. JSONObject.quote escapes the customer id and email, so
     * quotes or backslashes in them cannot break the JSON. If parsing fails, jsonParams stays
     * null. On an "Ok" result the returned id is cached in preferences.
     */
    private void createCustomerProfile(String customerId, String customerEmail) {
        Log.i("ProfileActivity", "createCustomerProfileID telephone " + customerId + " email " + customerEmail);
        String jsonString = "{\n" +
                "\"createCustomerProfileRequest\": {\n" +
                "\"merchantAuthentication\": {\n" +
                "\"name\": \"YOUR_API_LOGIN_ID\",\n" + "\"transactionKey\": \"YOUR_TRANSACTION_KEY\"\n" +
                "},\n" +
                "\"profile\": {\n" +
                "\"merchantCustomerId\": " + JSONObject.quote(customerId) + ",\n" +
                "\"description\": \"\",\n" +
                "\"email\": " + JSONObject.quote(customerEmail) + "\n" +
                "}\n" +
                "}\n" +
                "};";
        JSONObject jsonParams = null;
        try {
            jsonParams = new JSONObject(jsonString);
        } catch (JSONException ex) {
            Log.i("ProfileActivity", "JSONException " + ex.toString());
        }
        profileRequest = new JsonObjectRequest(Request.Method.POST, "https://api.authorize.net/xml/v1/request.api", jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.v("ProfileActivity", "Authorize Response For createCustomerProfileRequest: " + response.toString());
                        try {
                            JSONObject messageObj = response.getJSONObject("messages");
                            String resultCode = messageObj.getString("resultCode");
                            if (resultCode.equalsIgnoreCase("Ok")) {
                                // The create response carries the id at the top level, while the
                                // get response nests it under "profile".
                                customerProfileId = response.getString("customerProfileId");
                                prefs.edit().putString("key_customer_profile_id", customerProfileId).commit();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("ProfileActivity", "Authorize Error createCustomerProfileRequest: " + error.toString());
                Toast.makeText(ProfileActivity.this, "Paypment failed. Please try later", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        // This tag must match the one that onDestroy cancels.
        String tag_json_obj = "createCustomerProfile";
        profileRequest.setTag(tag_json_obj);
        requestQueue.add(profileRequest);
    }

    /**
     * Looks up an existing customer profile by merchant customer id and email. A result code other
     * than "Ok" falls through to createCustomerProfile with the same two values, which is why the
     * parameters are final for the inner listener.
     */
    private void getCustomerProfile(final String customerId, final String customerEmail) {
        Log.i("ProfileActivity", "createCustomerProfileID telephone " + customerId + " email " + customerEmail);
        String jsonString = "{\n" +
                "    \"getCustomerProfileRequest\": {\n" +
                "        \"merchantAuthentication\": {\n" +
                "            \"name\": \"YOUR_API_LOGIN_ID\",\n" +
                "            \"transactionKey\": \"YOUR_TRANSACTION_KEY\"\n" +
                "        },\n" +
                "        \"merchantCustomerId\": " + JSONObject.quote(customerId) + ",\n" +
                "        \"email\": " + JSONObject.quote(customerEmail) + "\n" +
                "    }\n" +
                "}";
        JSONObject jsonParams = null;
        try {
            jsonParams = new JSONObject(jsonString);
        } catch (JSONException ex) {
            Log.i("ProfileActivity", "JSONException " + ex.toString());
        }
        profileRequest = new JsonObjectRequest(Request.Method.POST, "https://api.authorize.net/xml/v1/request.api", jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.v("ProfileActivity", "Authorize Response for getCustomerProfileRequest: " + response.toString());
                        try {
                            JSONObject messageObj = response.getJSONObject("messages");
                            String resultCode = messageObj.getString("resultCode");
                            if (resultCode.equalsIgnoreCase("Ok")) {
                                // Only the nested profile id is kept. The rest of the returned
                                // profile is logged above but not stored.
                                JSONObject profileObj = response.getJSONObject("profile");
                                customerProfileId = profileObj.getString("customerProfileId");
                                Log.i("ProfileActivity", "mCustomerProfileId = " + customerProfileId);
                                prefs.edit().putString("key_customer_profile_id", customerProfileId).commit();
                            } else {
                                Log.i("ProfileActivity", "[Should Not be executed in normal case] Send request to create customer profile id...");
                                createCustomerProfile(customerId, customerEmail);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("ProfileActivity", "Authorize Error: " + error.toString());
                Toast.makeText(ProfileActivity.this, "Paypment failed. Please try later", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        // This tag must match the second tag that onDestroy cancels.
        String tag_json_obj = "getCustomerProfile";
        profileRequest.setTag(tag_json_obj);
        requestQueue.add(profileRequest);
    }
}
