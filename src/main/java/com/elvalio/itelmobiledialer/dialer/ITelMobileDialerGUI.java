package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.invite.ReferralActivity;
import com.elvalio.itelmobiledialer.invite.ReferralInviteManager;
import com.elvalio.itelmobiledialer.recharge.AuthorizeCardActivity;
import com.elvalio.itelmobiledialer.recharge.authorizeRestApi.AuthorizeCreditDebitCardActivity;
import com.elvalio.itelmobiledialer.recharge.report.RechargeReportActivity;
import com.elvalio.itelmobiledialer.referral.ReferFriendsActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;

/**
 * The launcher: it starts the dialer service, shows the registration and the balance, opens the
 * app's screens, and carries out the dialer requests that the screens broadcast: sending SMS
 * invites and registering again.
 */
public class ITelMobileDialerGUI extends Activity implements View.OnClickListener {

    /**
     * The balance text that the switch last reported, shown in the screens' headers.
     */
    public static String balanceText = "";
    private static final int PICK_COUNTRY = 1;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("com.elvalio.itelmobiledialer.message.update_balance")) {
                ((TextView) findViewById(R.id.info)).setText(
                        intent.getStringExtra("com.elvalio.itelmobiledialer.message.update_balance"));
            } else if (intent.hasExtra("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                showRegistration(intent.getBooleanExtra(
                        "com.elvalio.itelmobiledialer.message.update_registration_image", false));
            }
        }
    };

    private final BroadcastReceiver dialerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("sendsms")) {
                SmsManager sms = Build.VERSION.SDK_INT >= 31 ? getSystemService(SmsManager.class) : SmsManager.getDefault();
                for (String number : intent.getStringArrayExtra("to1")) {
                    sms.sendTextMessage(number, null, intent.getStringExtra("compose"), null, null);
                }
                if (intent.hasExtra("referal_content")) {
                    new ReferralInviteManager(ITelMobileDialerGUI.this).sendConfirmInvite(
                            intent.getStringExtra("referal_content"));
                }
            } else if (intent.hasExtra("start_registration")) {
                SIPProvider.getInstance().register();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialer_main);
        ((TextView) findViewById(R.id.info)).setText(balanceText);
        showRegistration(SIPProvider.registered);
        int[] buttons = {R.id.open_profile, R.id.open_rates, R.id.open_referral,
                R.id.open_refer_friends, R.id.open_card_recharge, R.id.open_saved_cards, R.id.open_recharge_history,
                R.id.open_top_up};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.registerReceiver(statusReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        broadcasts.registerReceiver(dialerReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        startService(new Intent(this, DialerService.class));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
        super.onDestroy();
    }

    private void showRegistration(boolean registered) {
        ((ImageView) findViewById(R.id.registration_status)).setBackgroundResource(
                registered ? R.drawable.active : R.drawable.inactive);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_profile:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case R.id.open_rates:
                startActivityForResult(new Intent(this, CountrySelectionActivity.class), PICK_COUNTRY);
                break;
            case R.id.open_referral:
                startActivity(new Intent(this, ReferralActivity.class));
                break;
            case R.id.open_refer_friends:
                startActivity(new Intent(this, ReferFriendsActivity.class));
                break;
            case R.id.open_card_recharge:
                startActivity(new Intent(this, AuthorizeCardActivity.class));
                break;
            case R.id.open_saved_cards:
                startActivity(new Intent(this, AuthorizeCreditDebitCardActivity.class));
                break;
            case R.id.open_recharge_history:
                startActivity(new Intent(this, RechargeReportActivity.class));
                break;
            case R.id.open_top_up:
                startActivity(new Intent(this, TopUpLogReportActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_COUNTRY && resultCode == RESULT_OK) {
            startActivity(new Intent(this, RateDetailsActivity.class)
                    .putExtra("countryName", data.getStringExtra("countryName")));
        }
    }
}
