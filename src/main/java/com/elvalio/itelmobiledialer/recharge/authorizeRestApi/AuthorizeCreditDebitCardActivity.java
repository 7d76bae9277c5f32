/*
 * Runs a two-step mobile recharge screen: the user picks an amount and either a saved card or "Add
 * New Card", then enters a CVV, or a new card's number, expiry and CVV. Saved cards come from a
 * JSON customer-profile request sent through Volley. Their profile ids, numbers and types are kept
 * in three parallel lists whose order matches the visible card list. A new card is first
 * registered as a payment profile by a second JSON request, and the id it returns then takes the
 * same recharge path as a saved card. The recharge is sent over a raw socket in an AsyncTask, with
 * a PaymentSocketClient thread left to read replies, and outcomes are handled by
 * paymentResultReceiver, which listens for local broadcasts carrying payment_result.
 */
package com.elvalio.itelmobiledialer.recharge.authorizeRestApi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.recharge.authorizeNet.Md5Hash;
import com.elvalio.itelmobiledialer.recharge.authorizeNet.PacketCodec;
import com.elvalio.itelmobiledialer.recharge.authorizeNet.PaymentSocketClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the screen state across both steps: currentStep 1 shows amount_selection_layout, and step
 * 2 shows either card_cvv_layout or new_card_layout, with goBack and the back key moving between
 * them.
 */
public class AuthorizeCreditDebitCardActivity extends Activity {
    private final String logTag = "AuthorizeCredit";
    /**
     * One Volley queue for the activity; both profile requests are tagged so onDestroy can cancel
     * any that are still pending, by tag.
     */
    private RequestQueue requestQueue;
    /**
     * Holds whichever profile request was built last, since createCardProfile and
     * fetchCustomerProfile both overwrite it.
     */
    private JsonObjectRequest profileRequest;
    /**
     * Spinner entries; index 0 is the prompt text, so only positions above 0 are real amounts.
     */
    ArrayList<String> amounts = new ArrayList<>();
    private Spinner amountSpinner;
    private ListView cardListView;
    private SavedCardAdapter cardAdapter;
    /**
     * Labels shown by SavedCardAdapter: one "type - number" entry per saved card, in the same
     * order as paymentProfileIds, followed by "Add New Card" as the final entry after every
     * rebuild.
     */
    private ArrayList<String> cardItems;
    /**
     * -1 means no row is picked; otherwise it is a row of cardItems, where the last row selects
     * the new-card form.
     */
    private int selectedCardIndex = -1;
    /**
     * Parallel to cardNumbers and cardTypes: entry i of each describes the saved card shown at row
     * i of cardItems.
     */
    private ArrayList<String> paymentProfileIds = new ArrayList<>();
    private ArrayList<String> cardNumbers = new ArrayList<>();
    private ArrayList<String> cardTypes = new ArrayList<>();
    private EditText savedCvvInput;
    private EditText newCvvInput;
    private EditText cardNumberInput;
    private EditText expiryInput;
    /**
     * Card number lengths before and after the latest edit; comparing them tells typing from
     * deleting, so spaces are added only while the text grows.
     */
    private int previousCardNumberLength = -1, cardNumberLength = 0;
    /**
     * The same pair for the expiry field; the expiry watcher may also lower expiryLength itself
     * after trimming the text.
     */
    int previousExpiryLength = -1, expiryLength = 0;
    private int expiryYear, expiryMonth;
    /**
     * Expiry text as captured at the start of the latest edit, before the watcher reformats it;
     * submitNewCard sends this value.
     */
    private String expiryText;
    private String selectedPaymentProfileId;
    private SharedPreferences prefs;
    private String username;
    private String password;

    private String amount;
    private String customerProfileId;
    private String savedCvv;
    private String newCvv;
    private String cardNumber;
    private String expiryDate;
    /**
     * 1 while the amount and card list is shown, 2 once validateSelection has opened the CVV form
     * or the new-card form.
     */
    private int currentStep = 1;
    /**
     * Static, so one dialog reference is shared by every instance of this activity; it is set to
     * null once dismissed.
     */
    private static ProgressDialog progressDialog;
    /**
     * Set after a new card is registered and its recharge started, so the next payment result also
     * reloads the card list and shows the new card.
     */
    private boolean pendingCardRefresh;
    /**
     * Reset to empty at the start of each registration and filled from the gateway response when
     * registration succeeds.
     */
    private String newPaymentProfileId = "";

    /**
     * Handles recharge outcomes; registered in onCreate for the credit_card_intent_filter action
     * and unregistered in onDestroy.
     */
    BroadcastReceiver paymentResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {

            Bundle bundle = intent.getExtras();
            // Broadcasts without payment_result are ignored, and the progress dialog stays up.
            if(bundle==null || !bundle.containsKey("payment_result")) {
                return;
            }
            dismissProgressDialog();
            Log.i(logTag, "got payment result");
            // 1 means success and 0 means failure with an optional message; any other value only
            // dismisses the dialog and then goes on to the refresh check.
            int result = intent.getExtras().getInt("payment_result");
            if(result == 1) {
                Log.i(logTag, "got payment result==1");
                // On success the dialer screen is told, through a local broadcast, to start
                // registration, and this screen closes.
                Intent finishIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                finishIntent.putExtra("start_registration","");
                LocalBroadcastManager.getInstance(AuthorizeCreditDebitCardActivity.this).sendBroadcast(finishIntent);
                finish();
            } else if (result == 0) {
                String errorMsg = intent.getExtras().getString("payment_message");
                if(errorMsg!=null)
                    Toast.makeText(AuthorizeCreditDebitCardActivity.this, errorMsg, Toast.LENGTH_LONG).show();
            }

            // Reached after success and failure alike, so a card registered just before a failed
            // charge still shows up in the list.
            if(pendingCardRefresh) {
                pendingCardRefresh = false;
                fetchCustomerProfile();
            }
        }
    };

    /**
     * Sets up the amount spinner, the card list, input formatting and the buttons, then starts
     * loading saved cards; the receiver is registered last, after the first fetch has been queued.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authorize_credit_debit_layout);

        requestQueue = Volley.newRequestQueue(this);
        prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");

        // The prompt goes first so position 0 never counts as an amount; picking position 2, for
        // example, stores "10.00" in amount.
        amounts.add(getResources().getString(R.string.select_amount));
        amounts.add("5.00");
        amounts.add("10.00");
        amounts.add("20.00");
        amounts.add("50.00");
        amountSpinner = (Spinner) findViewById(R.id.spinner_select_amount_new);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_textview, amounts);
        adapter.setDropDownViewResource(R.layout.spinner_item_textview);
        amountSpinner.setAdapter(adapter);
        amountSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the prompt again clears amount to "", so validateSelection rejects it.
                if (amountSpinner.getSelectedItemPosition() > 0) {
                    AuthorizeCreditDebitCardActivity.this.amount = amounts.get(amountSpinner
                            .getSelectedItemPosition());
                } else {
                    AuthorizeCreditDebitCardActivity.this.amount = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });




        selectedCardIndex = -1;
        cardListView = (ListView) findViewById(R.id.lvCreditCards);
        cardItems = new ArrayList<>();
        cardAdapter = new SavedCardAdapter();
        cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Re-setting the adapter makes the list lay its rows out again, and getView checks
                // the box only on the row that matches selectedCardIndex.
                selectedCardIndex = position;
                cardListView.setAdapter(cardAdapter);
                Log.i(logTag,"selectedCardIndex = "+selectedCardIndex);
            }
        });

        findViewById(R.id.back_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });




        savedCvvInput = (EditText) findViewById(R.id.cvv_saved_input);
        newCvvInput = (EditText) findViewById(R.id.cvv_new_input);
        cardNumberInput = (EditText) findViewById(R.id.card_number);
        expiryInput = (EditText) findViewById(R.id.expire_date);



        cardNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Inserts a space after each group of four digits while the text grows. Typing the
            // fourth digit of "4111" gives length 4 over a previous 3, so the field becomes "4111
            // " with the cursor at 5. That setText re-enters this watcher with length 5, which
            // matches no case. On deletion the new length is not greater than the previous one, so
            // no space is put back.
            @Override
            public void afterTextChanged(Editable s) {
                previousCardNumberLength = cardNumberLength;
                cardNumberLength = cardNumberInput.getText().length();
                if (cardNumberLength == 4 && cardNumberLength > previousCardNumberLength) {
                    cardNumberInput.setText(cardNumberInput.getText() + " ");
                    cardNumberInput.setSelection(5);
                } else if (cardNumberLength == 9 && cardNumberLength > previousCardNumberLength) {
                    cardNumberInput.setText(cardNumberInput.getText() + " ");
                    cardNumberInput.setSelection(10);
                } else if (cardNumberLength == 14 && cardNumberLength > previousCardNumberLength) {
                    cardNumberInput.setText(cardNumberInput.getText() + " ");
                    cardNumberInput.setSelection(15);
                } else if (cardNumberLength == 19 && cardNumberLength > previousCardNumberLength) {
                    cardNumberInput.setText(cardNumberInput.getText() + " ");
                    cardNumberInput.setSelection(19);
                }
            }
        });

        expiryInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void afterTextChanged(Editable s) {
                previousExpiryLength = expiryLength;
                expiryLength = expiryInput.getText().length();
                // The watcher detaches itself while it rewrites the text, so its own setText calls
                // do not run it again; it reattaches at the end.
                expiryInput.removeTextChangedListener(this);
                // Captured before any rewrite below, so expiryText and the parsed month and year
                // describe the text as typed in this edit.
                String fullDate = expiryInput.getText().toString();

                // A single first digit other than 0 or 1 cannot start a two-digit month, so it is
                // padded: typing "5" shows "05/" with the cursor after the slash. expiryLength
                // stays 1 here even though the field now holds three characters.
                if (expiryLength == 1) {
                    if (!(expiryInput.getText().toString().contains("1") || expiryInput.getText().toString().contains("0"))) {
                        expiryInput.setText("0" + expiryInput.getText() + "/");
                        expiryInput.setSelection(3);
                    }
                } else if (expiryLength == 2) {
                    if (previousExpiryLength < expiryLength) {
                        // After a leading 1, a second digit that makes the month larger than 12 is
                        // dropped, so "13" becomes "1". Otherwise the slash is appended, so "12"
                        // becomes "12/".
                        if (Integer.parseInt(expiryInput.getText().toString()) > 12 && expiryInput.getText().toString().charAt(0) == '1') {
                            expiryInput.setText(1 + "");
                            expiryInput.setSelection(1);
                        } else {
                            expiryInput.setText(expiryInput.getText() + "/");
                            expiryInput.setSelection(3);
                        }
                    } else {
                        // Reaching two characters by deletion means the slash was just removed, so
                        // the second month digit goes too: backspacing "12/" to "12" leaves "1",
                        // and expiryLength is reset to match.
                        expiryLength = 1;
                        expiryInput.setText(expiryInput.getText().subSequence(0, 1));
                        expiryInput.setSelection(1);
                    }
                }

                expiryText = fullDate;
                // Splits on the slash: "05/27" gives month "05" and year "27", and with no slash
                // the year stays empty.
                String[] date = fullDate.split("/");

                String expMonth = date[0];
                String expYear = "";

                if (date.length > 1)
                    expYear = date[1];

                Log.e("Date", expMonth + "_" + expYear);
                // Parsing runs when either part is non-empty; any exception, such as an empty
                // year, sets expiryMonth to -1, while expiryYear keeps its previous value.
                if (!"".equalsIgnoreCase(expMonth) || !"".equalsIgnoreCase(expYear)) {
                    try {
                        expiryMonth = Integer.parseInt(expMonth);
                        expiryYear = Integer.parseInt(expYear);
                    } catch (Exception e) {
                        expiryMonth = -1;
                        Log.e(logTag, e.getMessage());
                    }

                    if (expiryMonth < 1 || expiryMonth > 12) {
                    }
                }

                expiryInput.addTextChangedListener(this);
            }
        });

        // Starts from the stored customer profile id; fetchCustomerProfile replaces it with the id
        // the gateway returns.
        customerProfileId = prefs.getString("key_customer_profile_id", "");
        // Until saved cards arrive, the list shows only the new-card entry.
        cardItems.add("Add New Card");
        cardListView.setAdapter(cardAdapter);

        fetchCustomerProfile();

        findViewById(R.id.btn_submit_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateSelection();
            }
        });

        findViewById(R.id.submit_button_new_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitNewCard();
            }
        });

        findViewById(R.id.submit_button_cvv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSavedCardCvv();
            }
        });

        // Every launch starts on step 1 with both card forms hidden.
        findViewById(R.id.amount_selection_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.card_cvv_layout).setVisibility(View.GONE);
        findViewById(R.id.new_card_layout).setVisibility(View.GONE);

        LocalBroadcastManager.getInstance(this).registerReceiver(paymentResultReceiver,new IntentFilter("credit_card_intent_filter"));
    }



    /**
     * Rebuilds cardItems from the three parallel lists so that row i stays aligned with index i of
     * paymentProfileIds, then appends the new-card entry and re-sets the adapter. With two saved
     * cards the rows are card 0, card 1, and "Add New Card" at index 2.
     */
    private void refreshCardList() {
        cardItems.clear();
        for(int i=0; i<cardNumbers.size(); i++) {
            final String item = cardTypes.get(i)+" - "+cardNumbers.get(i);
            cardItems.add(item);
        }
        cardItems.add("Add New Card");
        cardListView.setAdapter(cardAdapter);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver and cancels both tagged profile requests, so no callback from
        // them runs after the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paymentResultReceiver);

        if(requestQueue!=null) {
            requestQueue.cancelAll("createPaymentProfile");
            requestQueue.cancelAll("getCustomerProfileRequest");
        }

        super.onDestroy();
    }

    /**
     * Needs both an amount and a list row before moving to step 2; the last row opens the new-card
     * form, and any other row opens the CVV form for that saved card.
     */
    private void validateSelection() {
        if(amount.length() == 0) {
            Toast.makeText(this,"Please select amount",Toast.LENGTH_LONG).show();
            return;
        }
        if(selectedCardIndex == -1) {
            Toast.makeText(this,"Please select card option", Toast.LENGTH_LONG).show();
            return;
        }

        if(selectedCardIndex == cardItems.size()-1) {
            findViewById(R.id.amount_selection_layout).setVisibility(View.GONE);
            findViewById(R.id.card_cvv_layout).setVisibility(View.GONE);
            findViewById(R.id.new_card_layout).setVisibility(View.VISIBLE);
            currentStep = 2;
        } else {

            findViewById(R.id.amount_selection_layout).setVisibility(View.GONE);
            findViewById(R.id.card_cvv_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.new_card_layout).setVisibility(View.GONE);
            currentStep = 2;
        }
    }

    /**
     * From step 2 it returns to the selection screen, and from step 1 it closes the activity.
     * Field contents and selectedCardIndex are kept.
     */
    private void goBack() {
        if(currentStep == 1) {
            finish();
        } else if (currentStep == 2) {
            findViewById(R.id.amount_selection_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.card_cvv_layout).setVisibility(View.GONE);
            findViewById(R.id.new_card_layout).setVisibility(View.GONE);
            currentStep = 1;
        }
    }

    /**
     * Routes the back key through goBack, so it steps back one form before leaving; other keys
     * return false and are left unhandled here.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return false;
    }

    /**
     * Looks up the profile id for the chosen row and starts the recharge with the customer profile
     * id held in the field; only a non-empty CVV is required here.
     */
    private void submitSavedCardCvv() {
        savedCvv = savedCvvInput.getText().toString();
        selectedPaymentProfileId = paymentProfileIds.get(selectedCardIndex);
        if(savedCvv.length()>0) {
            processRecharge(customerProfileId,selectedPaymentProfileId,savedCvv);
        } else {
            Toast.makeText(this,"Please fill CVV information", Toast.LENGTH_LONG).show();
        }
    }

    private void submitNewCard() {
        // Spaces added by the formatting watcher are stripped, so "4111 1111 1111 1111" is sent as
        // 16 digits.
        cardNumber = cardNumberInput.getText().toString().replaceAll("\\s+","");
        expiryDate = expiryText;
        newCvv = newCvvInput.getText().toString();

        // All three fields must be non-empty; the CVV is kept in newCvv for the recharge that
        // follows a successful registration.
        if(cardNumber.length()>0 && expiryDate.length()>0 && newCvv.length()>0)  {
            createCardProfile(cardNumber,expiryDate);
        } else {
            Toast.makeText(this,"Please fill all card information",Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Connects to the payment host on port 240 in the background and sends a login packet built
     * with PacketCodec. It then hands the open streams and the recharge parameters to a
     * PaymentSocketClient running on its own thread. doInBackground returns "ok" as soon as that
     * thread starts, so a toast appears only when connecting or writing throws; the charge result
     * is left to paymentResultReceiver.
     */
    private void processRecharge(String customerProfileId, String paymentProfileId, String cvvDigit){

        // Copied into finals because the anonymous AsyncTask reads them from a background thread.
        final String userNameLocal = username;
        final String passwordLocal = password;
        final String customerProfileIdFinal = customerProfileId;
        final String paymentProfileIdFinal = paymentProfileId;
        final String cvvDigitFinal = cvvDigit;
        final String host = prefs.getString("payment_host", "203.0.113.10");
        // One 1024-byte buffer holds the whole outgoing packet.
        final byte[] buff = new byte[1024];

        AsyncTask<Void, Void, String> sendRequestTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected  String doInBackground(Void...arg0){
                String result = "ok";
                try{
                    Socket sock = new Socket(host, 240);
                    DataInputStream dis = new DataInputStream(sock.getInputStream());
                    DataOutputStream dos = new DataOutputStream(sock.getOutputStream());
                    PaymentSocketClient client = new PaymentSocketClient(dis, dos);

                    client.setServerHost(host);
                    client.setCredentials(userNameLocal, passwordLocal);
                    client.setContext(AuthorizeCreditDebitCardActivity.this);
                    // amount is read from the field when the task runs, not when processRecharge
                    // is called.
                    client.setProfileParameters(amount,customerProfileIdFinal,paymentProfileIdFinal,cvvDigitFinal);


                    // The header, the username field and the hash field are written into buff in
                    // turn; only the length returned by the last write is used, as the count of
                    // bytes sent.
                    int len = PacketCodec.writeHeader(buff, 3082);
                    len = PacketCodec.writeCodedString(1536, userNameLocal, buff);
                    String md5hash = Md5Hash.md5Hex(userNameLocal,passwordLocal,"nonce");
                    len = PacketCodec.writeCodedString(1543, md5hash, buff);
                    dos.write(buff, 0, len);
                    dos.flush();


                    // The reader thread holds the socket from here on; doInBackground neither
                    // closes it nor waits for a reply.
                    Thread recve = new Thread(client);
                    recve.start();
                } catch (Exception e) {
                    Log.e(logTag, e.getMessage());
                    result = "exception";
                }
                return result;
            }
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (!"ok".equalsIgnoreCase(result)) {
                    Toast.makeText(AuthorizeCreditDebitCardActivity.this,
                            "Unexpected Error Occured. Please Try Later", Toast.LENGTH_LONG)
                            .show();
                }
            }

            // The dialog opens on the UI thread before the socket work starts, and it stays until
            // paymentResultReceiver dismisses it or the user cancels it.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog("Processing recharge request...");
            }
        };
        sendRequestTask.execute();
    }


    /**
     * Replaces the static reference with a new indeterminate dialog that the back key can cancel.
     */
    public void showProgressDialog(String message) {
        progressDialog = ProgressDialog.show(this, "", message, true);
        progressDialog.setCancelable(true);
    }

    public void dismissProgressDialog() {
        // Skipped while the activity is finishing; otherwise the shared dialog is dismissed and
        // its reference cleared, so a second call does nothing.
        if (isFinishing()) {
            return;
        }
        if(progressDialog!=null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Registers the new card as a payment profile under the stored customer profile, with billing
     * details read from preferences and the username sent as the phone number. On an Ok result it
     * starts the recharge with the returned payment profile id and the CVV from submitNewCard,
     * then marks the card list for refresh. On an Error result it shows the first message,
     * replacing the address-mismatch text with a shorter notice.
     */
    private void createCardProfile(String cardNumber, String expiryDate) {
        final String customerProfileId = prefs.getString("key_customer_profile_id", "");
        final String firstName = prefs.getString("key_profile_first_name", "");
        final String lastName = prefs.getString("key_profile_last_name", "");
        final String country = prefs.getString("key_profile_country_name", "");
        final String address = prefs.getString("key_profile_address", "");
        final String zip = prefs.getString("key_profile_zip_code", "");
        final String state = prefs.getString("key_profile_state", "");
        final String city = prefs.getString("key_profile_city", "");
        prefs.getString("key_profile_email", "");
        newPaymentProfileId = "";
        // values are quoted and escaped so that they cannot break the JSON structure
        final String requestBody = "{\n" +
                "  \"createCustomerPaymentProfileRequest\": {\n" +
                "      \"merchantAuthentication\": {\n" +
                "    \"name\": \"YOUR_API_LOGIN_ID\",\n" +
                "    \"transactionKey\": \"YOUR_TRANSACTION_KEY\"\n" +
                "  },\n" +
                "    \"customerProfileId\": "+JSONObject.quote(customerProfileId)+",\n" +
                "    \"paymentProfile\": {\n" +
                "      \"billTo\": {\n" +
                "        \"firstName\": "+JSONObject.quote(firstName)+",\n" +
                "        \"lastName\": "+JSONObject.quote(lastName)+",\n" +
                "        \"address\": "+JSONObject.quote(address)+",\n" +
                "        \"city\": "+JSONObject.quote(city)+",\n" +
                "        \"state\": "+JSONObject.quote(state)+",\n" +
                "        \"zip\": "+JSONObject.quote(zip)+",\n" +
                "        \"country\": "+JSONObject.quote(country)+",\n" +
                "        \"phoneNumber\": "+JSONObject.quote(username)+"\n" +
                "      },\n" +
                "      \"payment\": {\n" +
                "        \"creditCard\": {\n" +
                "          \"cardNumber\": "+JSONObject.quote(cardNumber)+",\n" +
                "          \"expirationDate\": "+JSONObject.quote(expiryDate)+"\n" +
                "        }\n" +
                "      },\n" +
                "      \"defaultPaymentProfile\": false\n" +
                "    },\n" +
                "    \"validationMode\": \"liveMode\"\n" +
                "  }\n" +
                "}";



        // If the built text fails to parse, jsonRequest stays null and is passed to Volley as it
        // is.
        JSONObject jsonRequest = null;
        try {
            jsonRequest = new JSONObject(requestBody);
        } catch (JSONException e) {
            Log.i(logTag,"JSONException "+e.toString());
        }

        // Method 1 is Volley's POST; Volley delivers the callbacks on the main thread, so the
        // listeners show toasts and start the recharge directly.
        profileRequest = new JsonObjectRequest(1,"https://api.authorize.net/xml/v1/request.api", jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v(logTag, "Authorize Response for creatPaymentProfileId: "+response.toString());

                try {
                    JSONObject messageObject = response.getJSONObject("messages");
                    String resultCode = messageObject.getString("resultCode");
                    if (resultCode.equalsIgnoreCase("Ok")) {
                        newPaymentProfileId = response.getString("customerPaymentProfileId");
                        // Uses the customer profile id field set by fetchCustomerProfile, not the
                        // local value read from preferences above.
                        processRecharge(AuthorizeCreditDebitCardActivity.this.customerProfileId,newPaymentProfileId,newCvv);
                        pendingCardRefresh = true;
                    } else if(resultCode.equalsIgnoreCase("Error")){
                        JSONArray messageArray = messageObject.getJSONArray("message");
                        // Only the first message is shown, and only when the array is non-empty.
                        if(messageArray.length() > 0) {
                            JSONObject errorObject = messageArray.getJSONObject(0);
                            String errorMessage = errorObject.getString("text");
                            Log.v(logTag,"errorMessage****************** "+errorMessage);

                            // Matches the gateway's address-mismatch text by substring and shows a
                            // shorter notice in its place.
                            if(errorMessage.contains("does not match billing address")) {
                                Toast.makeText(AuthorizeCreditDebitCardActivity.this,
                                        "Address Verification Failed", Toast.LENGTH_LONG).show();

                            } else {
                                Toast.makeText(AuthorizeCreditDebitCardActivity.this,
                                        errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Missing keys or wrong types in the response land here and are only printed,
                    // and no recharge starts.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors end here with a general toast, and no recharge starts.
                Log.v(logTag, "Authorize Error: "+error.toString());
                Toast.makeText(AuthorizeCreditDebitCardActivity.this,
                        "Paypment failed. Please try later", Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> header = new HashMap<String, String>();
                // Sets the JSON content type explicitly on each request.
                header.put("Content-Type", "application/json; charset=utf-8");
                return header;
            }
        };
        // Tagged so that onDestroy can cancel it.
        profileRequest.setTag("createPaymentProfile");
        requestQueue.add(profileRequest);
    }

    /**
     * Looks up the customer by username and stored email. On an Ok result it refills the three
     * parallel card lists from paymentProfiles and takes customerProfileId from the response. If
     * profile or paymentProfiles is absent, the lists have already been cleared, so only "Add New
     * Card" remains; a result code other than Ok leaves the earlier lists as they were.
     */
    private void fetchCustomerProfile() {
        prefs.getString("key_customer_profile_id", "");
        final String email = prefs.getString("key_profile_email", "");
        // values are quoted and escaped so that they cannot break the JSON structure
        String requestBody = "{\n" +
                "    \"getCustomerProfileRequest\": {\n" +
                "        \"merchantAuthentication\": {\n" +
                "            \"name\": \"YOUR_API_LOGIN_ID\",\n" +
                "            \"transactionKey\": \"YOUR_TRANSACTION_KEY\"\n" +
                "        },\n" +
                "        \"merchantCustomerId\": "+JSONObject.quote(prefs.getString("username",""))+",\n" +
                "        \"email\": "+JSONObject.quote(email)+"\n" +
                "    }\n" +
                "}";

        JSONObject jsonRequest = null;
        try {
            jsonRequest = new JSONObject(requestBody);
        } catch (JSONException e) {
            Log.i(logTag,"JSONException getCustomerProfileRequest "+e.toString());
        }

        profileRequest = new JsonObjectRequest(1,"https://api.authorize.net/xml/v1/request.api", jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v(logTag, "Authorize Response for getCustomerProfileRequest: "+response.toString());
                try {
                    JSONObject messageObject = response.getJSONObject("messages");
                    String resultCode = messageObject.getString("resultCode");
                    if (resultCode.equalsIgnoreCase("Ok")) {
                        // Cleared together so the lists keep the same length and order as the card
                        // rows.
                        paymentProfileIds.clear();
                        cardNumbers.clear();
                        cardTypes.clear();
                        JSONObject profileObject = response.getJSONObject("profile");
                        JSONArray paymentProfileArray = profileObject.getJSONArray("paymentProfiles");
                        Log.i(logTag,"paymentProfile array length = "+paymentProfileArray.length());
                        for(int i=0; i<paymentProfileArray.length(); i++) {
                            JSONObject paymentProfile = paymentProfileArray.getJSONObject(i);
                            String customerPaymentProfileId = paymentProfile.getString("customerPaymentProfileId");
                            Log.i(logTag,"customerPaymentProfileId = "+customerPaymentProfileId);
                            paymentProfileIds.add(customerPaymentProfileId);
                            JSONObject paymentObject = paymentProfile.getJSONObject("payment");
                            JSONObject creditCard = paymentObject.getJSONObject("creditCard");
                            final String cardNumber = creditCard.getString("cardNumber");
                            final String cardType = creditCard.getString("cardType");
                            cardNumbers.add(cardNumber);
                            cardTypes.add(cardType);
                            Log.i(logTag,"cardNumber = "+cardNumber);
                            Log.i(logTag,"cardType = "+cardType);
                        }
                        // Read after the loop, so a failure inside the loop leaves the previous
                        // customerProfileId in place.
                        customerProfileId = profileObject.getString("customerProfileId");
                        Log.i(logTag,"mCustomerProfileId = "+customerProfileId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after success, after results other than Ok and after parse failures alike,
                // so the rows show the lists as they now stand.
                refreshCardList();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On network or HTTP errors the list is not rebuilt and keeps whatever rows it
                // had.
                Log.v(logTag, "Authorize Error getCustomerProfileRequest: "+error.toString());
                Toast.makeText(AuthorizeCreditDebitCardActivity.this,
                        "Payment Profile Information Retrieve Failed", Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> header = new HashMap<String, String>();
                header.put("Content-Type", "application/json; charset=utf-8");
                return header;
            }
        };
        // The tag that onDestroy matches when cancelling.
        profileRequest.setTag("getCustomerProfileRequest");
        requestQueue.add(profileRequest);
    }

    /**
     * Draws cardItems as check-box rows; the last row, the new-card option, gets black text and
     * saved cards get gray.
     */
    public class SavedCardAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public SavedCardAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return cardItems.size();
        }

        @Override
        public Object getItem(int i) {
            return cardItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            // Rows are filled only when a new view is inflated; a recycled view is returned as it
            // is, so its label and check state come from when it was first bound.
            if (view == null) {
                view = inflater.inflate(R.layout.saved_credit_card_list_item, null);
                CardViewHolder cardViewHolder = new CardViewHolder();
                cardViewHolder.checkBox = (CheckBox) view.findViewById(R.id.radioButton);
                cardViewHolder.cardLabel = (TextView) view.findViewById(R.id.tvCreditCard);
                cardViewHolder.cardLabel.setText(cardItems.get(i));

                if(i == cardItems.size()-1) {
                    cardViewHolder.cardLabel.setTextColor(
                            ContextCompat.getColor(getApplicationContext(), R.color.black)
                    );
                } else {
                    cardViewHolder.cardLabel.setTextColor(Color.parseColor("#898989"));
                }

                // Only the row at selectedCardIndex is checked; the item click handler re-sets the
                // adapter so rows are inflated again with the new selection.
                if (selectedCardIndex == i) {
                    cardViewHolder.checkBox.setChecked(true);
                }
                cardViewHolder.checkBox.setTag(cardViewHolder);
            }
            return view;
        }
    }

    /**
     * Groups a row's check box and label so getView can reach both after a single inflation.
     */
    public class CardViewHolder {
        private CheckBox checkBox;
        private TextView cardLabel;
    }
}
