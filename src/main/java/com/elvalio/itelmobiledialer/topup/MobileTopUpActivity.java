package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.database.CallLogManager;

/**
 * The new top-up form: a number and an amount. Send records the top-up as pending and sends the
 * request over the top-up session; the log screen then follows its status. Without a connected
 * session nothing is recorded and the user is told the connection is closed.
 */
public class MobileTopUpActivity extends Activity {

    private EditText numberField;
    private EditText amountField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_top_up);
        numberField = (EditText) findViewById(R.id.topup_number);
        amountField = (EditText) findViewById(R.id.topup_amount);
        findViewById(R.id.topup_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTopUp();
            }
        });
    }

    private void sendTopUp() {
        final String number = numberField.getText().toString();
        final String amount = amountField.getText().toString();
        if (number.length() == 0 || amount.length() == 0) {
            Toast.makeText(this, R.string.fill_top_up, Toast.LENGTH_SHORT).show();
            return;
        }
        final SessionManager session = SessionManager.getInstance(this);
        // Checked before the insert, so no row is recorded without a session.
        if (!session.isConnected()) {
            Toast.makeText(this, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
            return;
        }
        // The row id is sent as the request id, and the server's status answers refer to it.
        final long id = CallLogManager.getInstance(this).insertTopUp(number, amount);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Checked again off the main thread. If the session dropped in between, the row
                // stays pending and nothing is sent.
                if (session.isConnected()) {
                    // The socket write runs in the background, since Android forbids network calls
                    // on the main thread.
                    TopUpProtocol.sendTopUp(session.getSocket(), SessionManager.serverHost, String.valueOf(id),
                            number, amount);
                }
                return null;
            }
        }.execute();
        // The screen closes without waiting for the send.
        finish();
    }
}
