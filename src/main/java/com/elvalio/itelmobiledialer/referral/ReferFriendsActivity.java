package com.elvalio.itelmobiledialer.referral;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.invite.ReferralInviteManager;

/**
 * The referral screen of the referral package: a button per channel asks the presenter for the
 * user's referrer on that channel. SMS and email referrers go on to the contact invites; the others
 * are shared as a store link that carries the referrer.
 */
public class ReferFriendsActivity extends Activity implements ReferralView, View.OnClickListener {

    private ReferralPresenter presenter;
    private ProgressDialog progressDialog;
    private String appStoreUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.referral);
        // Hidden, and left out of the click listeners below, so this screen offers only the five
        // channels.
        findViewById(R.id.refer_contacts).setVisibility(View.GONE);
        SharedPreferences prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // The account is read once here; when it was never stored the presenter gets empty
        // strings.
        presenter = new ReferralPresenter(this, prefs.getString("username", ""), prefs.getString("password", ""));
        appStoreUrl = new ReferralInviteManager(this).appStoreUrl;
        // Each id here needs a case in onClick, where any other id is ignored.
        int[] buttons = {R.id.refer_email, R.id.refer_twitter, R.id.refer_facebook, R.id.refer_linkedin,
                R.id.refer_sms};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refer_email:
                presenter.requestEmailReferral();
                break;
            case R.id.refer_twitter:
                presenter.requestTwitterReferral();
                break;
            case R.id.refer_facebook:
                presenter.requestFacebookReferral();
                break;
            case R.id.refer_linkedin:
                presenter.requestLinkedInReferral();
                break;
            case R.id.refer_sms:
                presenter.requestSmsReferral();
                break;
        }
    }

    /** Opens the contact invites, which send the store link with the referrer. */
    private void inviteContacts(String inviteType, String referrer) {
        // Dismisses the dialog from showMessage before the screen is left.
        hideProgress();
        // Passed through a static field rather than the intent, so it has to be set before
        // startActivity.
        InviteFriendsActivity.inviteType = inviteType;
        startActivity(new Intent(this, InviteFriendsActivity.class).putExtra("shareURL", link(referrer)));
    }

    /** The store link that carries the referrer. */
    private String link(String referrer) {
        // appStoreUrl must already hold a query, as the referrer is added with "&". For example, a
        // URL ending "?id=app" with referrer "r1" ends "?id=app&referrer=r1".
        return appStoreUrl + "&referrer=" + referrer;
    }

    /** Shares the store link with the referrer and returns that link. */
    private String share(String referrer) {
        hideProgress();
        String link = link(referrer);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sms_content)
                .replaceAll("name", getString(R.string.app_name)) + " " + link);
        startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
        // Returned so that Twitter can be handed the same link that was shared.
        return link;
    }

    @Override
    public void showSmsReferrer(String sms) {
        // Stored in ReferralInviteManager before the invite screen opens.
        ReferralInviteManager.smsReferralId = sms;
        inviteContacts("sms", sms);
    }

    @Override
    public void showEmailReferrer(String email) {
        ReferralInviteManager.emailReferralId = email;
        inviteContacts("email", email);
    }

    @Override
    public void showFacebookReferrer(String referrar) {
        share(referrar);
    }

    @Override
    public void showGooglePlusReferrer(String google) {
        share(google);
    }

    @Override
    public void showTwitterReferrer(String twitter) {
        // Twitter gets both the share chooser and the presenter's own share, with one link.
        presenter.shareViaTwitter(share(twitter));
    }

    @Override
    public void showLinkedInReferrer(String linkedIn) {
        share(linkedIn);
    }

    @Override
    public void showError() {
        Toast.makeText(this, R.string.referral_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showMessage(String msg) {
        hideProgress();
        // Any shown dialog is dismissed first, so progressDialog holds at most one. The dialog is
        // indeterminate and can be cancelled.
        progressDialog = ProgressDialog.show(this, "", msg, true);
        progressDialog.setCancelable(true);
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
