/*
 * Collects card, expiry, CVC and billing details for a recharge whose amount comes from the
 * launching intent, checks them, and starts a payment over a plain socket. The recharge button
 * runs readInputs, which copies view text into fields, then validateInputs, then submitPayment.
 * submitPayment sends a nonce request from a background task and hands the socket streams to a
 * PaymentSocketClient on its own thread. Expiry month and year are not read at that point; a text
 * watcher parses them as the user types. The client reports back through a local broadcast on
 * "credit_card_intent_filter", which resultReceiver handles.
 */
package com.elvalio.itelmobiledialer.recharge.authorizeNet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class CreditCardActivity extends Activity implements View.OnClickListener {
    public static final String CLASS_NAME = CreditCardActivity.class.getName();
    private Button btnReset;
    private Button btnRechargeAccount;
    private TextView tvamount;
    private EditText etCardNumber, etCVC, etExpireDate, etExpireYear;
    private Spinner spinnerAmount;
    private Context context;
    private String cardNumber, cvc, expireDate;
    private String amount;
    private float selectedAmount;
    /**
     * Set by the expiry watcher from the MM/YY text. The year is the number after the slash as
     * typed, e.g. 27 for "05/27". resetForm sets both to -1, and the month also becomes -1 when
     * parsing fails.
     */
    private int expireMonth, expireYear;
    private int cardLength;
    /**
     * Text lengths before and after the latest expiry edit; comparing them tells typing from
     * deleting.
     */
    int previousExpireLength, expireLength;
    /**
     * The same pair for the card field, so a separator space is added only when the text grows.
     */
    private int previousCardLength;
    private List<String> amountList;
    private EditText etFirstName, etLastName, etStreet, etCity, etState, etZipCode, etCountry, etEmail;
    private String firstName, lastName, street, city, zipCode, state, country, email;
    private String username, password;
    /**
     * Static, so the dialog reference is shared by all instances of this activity; hideProgress
     * sets it back to null.
     */
    private static ProgressDialog progressDialog;
    private SharedPreferences preferences;
    /**
     * Registered in onCreate and removed in onDestroy. Intents without a payment_result extra are
     * ignored, and any result other than 1 only hides the progress dialog.
     */
    BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {

            Bundle IntentExtras = intent.getExtras();
            if (IntentExtras != null && IntentExtras.containsKey("payment_result")) {
                Log.i("saugatha", "got payment result");
                int result = intent.getExtras().getInt("payment_result");
                hideProgress();

                if (result == 1) {
                    Log.i("saugatha", "got payment result==1");
                    // On success the dialer UI is asked to start registration, and the form is
                    // cleared.
                    android.content.Intent i = new android.content.Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                    i.putExtra("start_registration", "");
                    LocalBroadcastManager.getInstance(CreditCardActivity.this.context).sendBroadcast(i);
                    resetForm();
                }
            }
        }
    };

    {
        // Instance initializer: it runs during construction, before onCreate, so these defaults
        // are set before any watcher fires. amountList holds a prompt at index 0 followed by
        // amounts as strings.
        context = this;
        amountList = new ArrayList<>();
        amountList.addAll(Arrays.asList("Select Amount", "5.00", "10.00", "15.00", "20.00", "30.00", "40.00", "50.00", "100.00", "200.00"));
        amount = null;
        previousExpireLength = -1;
        expireLength = 0;
        previousCardLength = -1;
        cardLength = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card);
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);
        username = preferences.getString("username", "");
        password = preferences.getString("password", "");
        etCardNumber = findViewById(R.id.etCardNumber);
        etCVC = findViewById(R.id.etCvc);
        etExpireDate = findViewById(R.id.etExpireDate);
        etExpireYear = findViewById(R.id.etExpireYear);
        spinnerAmount = findViewById(R.id.spinnerAmount);
        btnReset = findViewById(R.id.btnReset);
        btnRechargeAccount = findViewById(R.id.btnRechargeAccount);

        tvamount = findViewById(R.id.tv_amount);

        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        etStreet = findViewById(R.id.etStreet);
        etCity = findViewById(R.id.etCity);
        etState = findViewById(R.id.etState);
        etZipCode = findViewById(R.id.etZipCode);
        etCountry = findViewById(R.id.etCountry);
        etEmail = findViewById(R.id.etEmail);

        // Registered before any payment can start, so a result broadcast by the client thread is
        // not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver,
                new IntentFilter("credit_card_intent_filter"));

        etCardNumber.requestFocus();

        // Inserts a space after every group of four digits.
        etCardNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                // Lengths are recorded first, so a deletion (new length not greater) never re-adds
                // a space. Trace: typing the fourth digit gives 4 against 3, so "1234" becomes
                // "1234 " with the caret at 5. Backspacing from "1234 " gives 4 against 5 and
                // leaves the text alone. The listener stays attached, so each setText here
                // re-enters this method once with the longer text, which matches no branch.
                previousCardLength = cardLength;
                cardLength = etCardNumber.getText().length();
                if (cardLength == 4 && cardLength > previousCardLength) {
                    etCardNumber.setText(etCardNumber.getText() + " ");
                    etCardNumber.setSelection(5);
                } else if (cardLength == 9 && cardLength > previousCardLength) {
                    etCardNumber.setText(etCardNumber.getText() + " ");
                    etCardNumber.setSelection(10);
                } else if (cardLength == 14 && cardLength > previousCardLength) {
                    etCardNumber.setText(etCardNumber.getText() + " ");
                    etCardNumber.setSelection(15);
                } else if (cardLength == 19 && cardLength > previousCardLength) {
                    etCardNumber.setText(etCardNumber.getText() + " ");
                    etCardNumber.setSelection(19);
                }
                // Counts digits only, so focus moves to the expiry field once 16 are entered.
                if (etCardNumber.getText().toString().replaceAll("\\s+", "").length() == 16) {
                    etExpireDate.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }
        });


        amount = getIntent().getStringExtra("amount");
        Log.e("Recharge Amount", amount);

        // The amount comes from the caller and is not edited here, e.g. "10.00" is shown as "10.00
        // USD".
        tvamount.setText(amount + " USD");

        // Formats the expiry as MM/YY and parses the month and year from it.
        etExpireDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                previousExpireLength = expireLength;
                expireLength = etExpireDate.getText().length();
                String text;
                // Detached while this method rewrites the text and attached again at the end, so
                // its own setText calls do not re-enter it.
                etExpireDate.removeTextChangedListener(this);
                // Captured before any rewrite below, so expireDate and the parsed month and year
                // reflect the text before this call's auto formatting.
                text = etExpireDate.getText().toString();
                // A single digit other than 0 or 1 cannot start a two-digit month, so it is
                // padded: "5" becomes "05/" with the caret after the slash.
                if (expireLength == 1) {
                    if (!etExpireDate.getText().toString().contains("1")) {
                        if (!etExpireDate.getText().toString().contains("0")) {
                            etExpireDate.setText("0" + etExpireDate.getText() + "/");
                            etExpireDate.setSelection(3);
                        }
                    }
                } else if (expireLength == 2) {

                    // When the text grows to two characters, a value above 12 that starts with 1,
                    // such as "13", falls back to "1", and anything else, such as "12" or "05",
                    // gets the slash appended. When it shrinks to two, as when backspacing over
                    // the slash of "12/", the second digit is dropped too, leaving "1".
                    if (previousExpireLength < expireLength) {
                        if (Integer.parseInt(etExpireDate.getText().toString()) > 12 &&
                                etExpireDate.getText().toString().charAt(0) == '1') {
                            etExpireDate.setText("1");
                            etExpireDate.setSelection(1);
                        } else {
                            etExpireDate.setText(etExpireDate.getText() + "/");
                            etExpireDate.setSelection(3);
                        }
                    } else {
                        expireLength = 1;
                        etExpireDate.setText(etExpireDate.getText().subSequence(0, 1));
                        etExpireDate.setSelection(1);
                    }
                }
                expireDate = text;


                String[] test = text.split("/");
                String sExpireMonth = test[0];
                String sExpireYear = "";

                if (test.length > 1) {
                    sExpireYear = test[1];
                }
                Log.e("Date", sExpireMonth + "_" + sExpireYear);

                // Parsing is skipped only when the text is empty, as after resetForm, so month and
                // year stay at -1.
                if (!("".equalsIgnoreCase(sExpireMonth) && "".equalsIgnoreCase(sExpireYear))) {
                    // Trace: "5" padded to "05/" was captured as "5", so the month parses to 5,
                    // the empty year throws, and the catch sets the month to -1. "05/27" gives
                    // month 5 and year 27.
                    try {
                        expireMonth = Integer.parseInt(sExpireMonth);
                        expireYear = Integer.parseInt(sExpireYear);
                    } catch (Exception e) {
                        expireMonth = -1;
                        Log.e(CLASS_NAME, e.getMessage());
                    }
                    if (expireMonth >= 1) {
                        int month = expireMonth;
                    }
                }

                etExpireDate.addTextChangedListener(this);

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }
        });

        btnReset.setOnClickListener(this);
        btnRechargeAccount.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    public void onClick(View v) {
        // The etCountry and back_button cases fire only for views that use this activity as click
        // listener; onCreate sets it on the reset and recharge buttons.
        switch (v.getId()) {
            case R.id.etCountry:
                Intent intent = new Intent(this, CountrySelectionActivity.class);
                startActivityForResult(intent, 100);
                break;
            case R.id.btnReset:
                resetForm();
                break;
            case R.id.btnRechargeAccount:
                // readInputs must run first, because validation and the payment read the copied
                // string fields, not the views.
                readInputs();
                if (validateInputs()) {
                    submitPayment();
                }
                break;
            case R.id.back_button:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Clearing etExpireDate fires its watcher with empty text, which skips parsing, so the -1
     * month and year set above remain. The amount, credentials and shown total are left unchanged.
     */
    private void resetForm() {
        selectedAmount = -1;
        expireMonth = expireYear = -1;
        cardNumber = cvc = null;
        etCardNumber.setText("");
        etCVC.setText("");
        etExpireDate.setText("");
        etExpireYear.setText("");
        spinnerAmount.setSelection(0);
        etFirstName.setText("");
        etLastName.setText("");
        etStreet.setText("");
        etState.setText("");
        etCity.setText("");
        etZipCode.setText("");
        etCountry.setText("");
        etEmail.setText("");
    }

    /**
     * Spaces added by the card watcher are stripped, so "1234 5678" is stored as "12345678".
     * Expiry is not read here; the expiry watcher keeps it current.
     */
    private void readInputs() {

        cardNumber = etCardNumber.getText().toString().replaceAll("\\s+", "");
        cvc = etCVC.getText().toString();
        firstName = etFirstName.getText().toString();
        lastName = etLastName.getText().toString();
        street = etStreet.getText().toString();
        state = etState.getText().toString();
        city = etCity.getText().toString();
        zipCode = etZipCode.getText().toString();
        country = etCountry.getText().toString();
        email = etEmail.getText().toString();

    }

    /**
     * Checks run in a fixed order and only the first failure is reported, either as an error on
     * its field or as a toast. City, state, country and email are not checked, so empty values
     * pass.
     */
    private boolean validateInputs() {
        boolean validated = false;
        Log.e("validate()", "Y_" + expireYear + "_M_" + expireMonth);

        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        if (cardNumber.length() <= 0) {
            touchView(etCardNumber);
            showFieldError(etCardNumber, "Enter Card Number");
        } else if (cvc.length() <= 0) {
            touchView(etCVC);
            showFieldError(etCVC, "Enter CVC");
        } else if (expireYear < currentYear) {
            touchView(etExpireDate);
            showFieldError(etExpireDate, "Expire Year should be equal or greater than current year");
        } else if (expireMonth < 1 || expireMonth > 12) {
            touchView(etExpireDate);
            showFieldError(etExpireDate, "Invalid Month");

        } else if (expireYear == currentYear && expireMonth < calendar.get(Calendar.MONTH) + 1) {
            touchView(etExpireDate);
            Toast.makeText(context, "This card has expired on: " + expireMonth + "/" + expireYear, Toast.LENGTH_SHORT).show();
        } else if (Float.parseFloat(amount) <= 0) {
            touchView(spinnerAmount);
            Toast.makeText(context, "Enter a Valid Amount", Toast.LENGTH_SHORT).show();
        } else if (firstName.length() <= 0) {
            touchView(etFirstName);
            showFieldError(etFirstName, "Enter First Name");
        } else if (lastName.length() <= 0) {
            touchView(etLastName);
            showFieldError(etLastName, "Enter Last Name");
        } else if (street.length() <= 0) {
            touchView(etStreet);
            showFieldError(etStreet, "Enter Address");
        } else if (zipCode.length() <= 0) {
            touchView(etZipCode);
            showFieldError(etZipCode, "Enter Zip Code");
        } else {
            validated = true;
        }

        Log.e("validate() ", validated + "");
        return validated;
    }

    private void submitPayment() {
        // Copied into finals so the anonymous task can capture them. The host is read from
        // preferences under "payment_host", with a fixed default.
        final String login = username, secret = password;
        final String host = preferences.getString("payment_host", "203.0.113.10");
        final byte[] buf = new byte[1024];
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // "ok" only means the nonce request was written; the payment outcome arrives later
                // through resultReceiver.
                String response = "ok";
                Log.e("Recharge Request", "Started");
                Log.e("Expiration Date", expireDate);
                Socket socket = null;
                try {
                    socket = new Socket(host, 240);
                    Log.e("Request ", "A$: " + amount + " Ex: " + expireDate + " User: " + login + " SiP: " + host + " SPort: 240");
                    DataInputStream input = new DataInputStream(socket.getInputStream());
                    DataOutputStream output = new DataOutputStream(socket.getOutputStream());
                    // The client reads these same streams on its own thread. Every parameter is
                    // set before that thread starts, so the first reply finds them.
                    PaymentSocketClient client = new PaymentSocketClient(input, output);
                    client.setServerHost(host);
                    client.setCredentials(login, secret);
                    client.setContext(context);
                    if (amount == null) amount = "0";
                    // This marks the request as a card payment, so the client answers the nonce
                    // reply with the card request.
                    client.setPaymentParameters(amount, cardNumber, cvc, expireDate,
                            firstName, lastName, street, city, state, zipCode, country, email
                    );

                    // Nonce request; the write calls return the packet length so far.
                    PacketCodec.writeHeader(buf, 0xC0A);
                    PacketCodec.writeCodedString(0x600, login, buf);
                    // No server nonce exists yet, so the hash uses the literal "nonce". len is the
                    // total length returned by this last write.
                    int len = PacketCodec.writeCodedString(0x607, Md5Hash.md5Hex(login, secret, "nonce"), buf);
                    output.write(buf, 0, len);
                    output.flush();
                    // From here the client thread owns the streams. The socket stays open after
                    // this task returns and closes when the client closes its streams.
                    new Thread(client).start();


                } catch (Exception e) {
                    Log.e(CLASS_NAME, e.getMessage());
                    response = "exception";
                    // If setup or the first write fails, the socket is closed here; errors from
                    // closing are ignored.
                    try {
                        if (socket != null) socket.close();
                    } catch (IOException ignored) {
                    }
                }
                return response;
            }


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // On "ok" the dialog stays up until resultReceiver hides it when the client
                // broadcasts a result.
                if (!"ok".equalsIgnoreCase(result)) {
                    hideProgress();
                    Toast.makeText(context, "Unexpected Error Occured. Please Try Later", Toast.LENGTH_LONG).show();

                }
            }
        };
        task.execute();
    }

    private void showFieldError(EditText field, String msg) {
        field.setError(msg);
        field.requestFocus();
    }

    private void touchView(View view) {
    }

    /**
     * Request code 100 matches the one used to start CountrySelectionActivity. A null data intent
     * changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        if (requestCode == 100 && resultCode == RESULT_OK) {
            etCountry.setText(data.getStringExtra("countryName"));
        }
    }


    public void showProgress() {
        progressDialog = ProgressDialog.show(CreditCardActivity.this, "", "Loading..", true);
        progressDialog.setCancelable(true);
    }

    /**
     * The null check makes a second call harmless, e.g. when both the receiver and onPostExecute
     * try to hide the dialog.
     */
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
