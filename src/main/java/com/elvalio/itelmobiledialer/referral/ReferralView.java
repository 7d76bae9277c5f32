/*
 * Screen-side callbacks the presenter drives: one display method per referral channel, plus error,
 * wait-message and progress-hiding hooks.
 */
package com.elvalio.itelmobiledialer.referral;

public interface ReferralView {
    void showFacebookReferrer(String referrar);
    void showSmsReferrer(String sms);
    void showGooglePlusReferrer(String google);
    void showEmailReferrer(String email);
    void showTwitterReferrer(String twitter);
    void showLinkedInReferrer(String linkedIn);
    void showError();
    void showMessage(String msg);
    void hideProgress();
}
