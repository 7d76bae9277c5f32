package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.ariwodo_uche.aritel.R;

/**
 * Composes an invitation SMS: a number and the prefilled text ("compose"). Send hands it to the
 * dialer like the invite screens do, with the referral id ("referal_content") after the number.
 */
public class NewSMSActivity extends Activity {

    private EditText numberField;
    private EditText messageField;
    private String referralId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_sms);
        numberField = (EditText) findViewById(R.id.sms_number);
        messageField = (EditText) findViewById(R.id.sms_text);
        messageField.setText(getIntent().getStringExtra("compose"));
        referralId = getIntent().getStringExtra("referal_content");
        findViewById(R.id.sms_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSms();
            }
        });
    }

    private void sendSms() {
        String number = numberField.getText().toString();
        // Only an empty number is refused. Spaces or letters pass.
        if (number.length() == 0) {
            numberField.setError(getString(R.string.enter_number_content));
            return;
        }
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("sendsms", "");
        intent.putExtra("to1", new String[]{number});
        intent.putExtra("compose", messageField.getText().toString());
        // Non-digits are stripped, so "+1 555-0100" with referral "r1" gives "15550100;;r1", the
        // "contact;;referrer" form.
        intent.putExtra("referal_content", number.replaceAll("\\D+", "") + ";;" + referralId);
        // A local broadcast, so only receivers in this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }
}
