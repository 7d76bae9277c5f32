/*
 * Connects a referral screen to the network layer. Each request method shows a wait message and
 * asks the requester for a referral URL under a fixed media ID. The requester later calls back
 * through the listener methods, which forward each referrer string to the matching view method. A
 * failure hides progress and shows an error. The presenter passes itself as listener when it
 * builds the requester, so callbacks reach this instance.
 */
package com.elvalio.itelmobiledialer.referral;

public class ReferralPresenter implements ReferralRequester.ReferralListener {

    private ReferralRequester requester;

    private ReferralView view;
    private String user, password;


    ReferralPresenter(ReferralView view, String user, String password) {
        this.view = view;
        this.user = user;
        this.password = password;
        requester = new ReferralRequester(this.user, this.password, this);
    }

    void requestFacebookReferral() {
        view.showMessage("Please Wait...");
        // Media IDs used here are email 2, Twitter 3, Facebook 4, LinkedIn 5 and SMS 6; the task
        // uses the same number to pick which callback fires.
        requester.requestReferralUrl(4);
    }

    void requestSmsReferral() {
        view.showMessage("Please Wait...");
        requester.requestReferralUrl(6);
    }

    void requestEmailReferral() {
        view.showMessage("Please Wait...");
        requester.requestReferralUrl(2);
    }

    void requestTwitterReferral() {
        view.showMessage("Please Wait...");
        requester.requestReferralUrl(3);
    }

    void requestLinkedInReferral() {
        view.showMessage("Please Wait...");
        requester.requestReferralUrl(5);
    }

    @Override
    public void onFacebookReferrer(String facebookReferrar) {
        view.showFacebookReferrer(facebookReferrar);
    }

    @Override
    public void onSmsReferrer(String smsReferrar) {
        view.showSmsReferrer(smsReferrar);
    }

    @Override
    public void onGooglePlusReferrer(String googleReferrer) {
        view.showGooglePlusReferrer(googleReferrer);
    }

    @Override
    public void onEmailReferrer(String mailReferrar) {
        view.showEmailReferrer(mailReferrar);
    }

    @Override
    public void onTwitterReferrer(String twitterReferrar) {
        view.showTwitterReferrer(twitterReferrar);
    }

    @Override
    public void onLinkedInReferrer(String linkedinReferrar) {
        view.showLinkedInReferrer(linkedinReferrar);
    }

    public void shareViaTwitter(String shareLink) {
        String postPtr = "Twitter:Share";
        // Produces, for example, "Twitter:Share;;abc" for the link abc, joined by a double
        // semicolon.
        String data = postPtr + ";;" + shareLink;
        requester.sendShareRequest(data);
    }

    @Override
    public void onFailure() {
        view.hideProgress();
        view.showError();
    }


}
