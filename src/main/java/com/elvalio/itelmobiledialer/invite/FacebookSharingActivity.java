package com.elvalio.itelmobiledialer.invite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Shares the referral link ("branchLink") on Facebook through its share page, then closes.
 */
public class FacebookSharingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri share = Uri.parse("https://www.facebook.com/sharer/sharer.php").buildUpon()
                .appendQueryParameter("u", getIntent().getStringExtra("branchLink")).build();
        startActivity(new Intent(Intent.ACTION_VIEW, share));
        finish();
    }
}
