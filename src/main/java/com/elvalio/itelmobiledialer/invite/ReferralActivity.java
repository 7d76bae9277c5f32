package com.elvalio.itelmobiledialer.invite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.ariwodo_uche.aritel.R;

/**
 * The referral screen: one button per channel fetches the user's referral link for it and shares
 * it there, and one opens the contact invites.
 */
public class ReferralActivity extends Activity implements ReferralInviteManager.ShareCallback, View.OnClickListener {

    /** Whether shares carry the Branch link of the share rather than referralUrl. */
    public static boolean useBranch = true;
    public static String referralUrl = "";
    private ReferralInviteManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.referral);
        manager = new ReferralInviteManager(getIntent(), this, getString(R.string.twitter_key),
                getString(R.string.twitter_secret));
        referralUrl = manager.appStoreUrl;
        int[] buttons = {R.id.refer_email, R.id.refer_twitter, R.id.refer_facebook, R.id.refer_linkedin,
                R.id.refer_sms, R.id.refer_contacts};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refer_email:
                manager.fetchReferralUrl("2");
                break;
            case R.id.refer_twitter:
                manager.fetchReferralUrl("3");
                break;
            case R.id.refer_facebook:
                manager.fetchReferralUrl("4");
                break;
            case R.id.refer_linkedin:
                manager.fetchReferralUrl("5");
                break;
            case R.id.refer_sms:
                manager.fetchReferralUrl("6");
                break;
            case R.id.refer_contacts:
                startActivity(new Intent(this, InviteFriendsActivity.class).putExtra("shareURL", referralUrl));
                break;
        }
    }

    /** Shares the LinkedIn link through LinkedIn's share page. */
    @Override
    public void onLinkReady(String linkText) {
        Uri share = Uri.parse("https://www.linkedin.com/sharing/share-offsite/").buildUpon()
                .appendQueryParameter("url", linkText).build();
        startActivity(new Intent(Intent.ACTION_VIEW, share));
    }
}
