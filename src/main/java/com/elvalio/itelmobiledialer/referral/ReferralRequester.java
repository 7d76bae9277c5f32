/*
 * Starts background tasks for referral requests using the stored credentials. Referral URL lookups
 * run on the shared thread pool and report back through the listener. Share requests and updates
 * go to separate tasks that are given only the credentials.
 */
package com.elvalio.itelmobiledialer.referral;

import android.os.AsyncTask;

public class ReferralRequester {

    private String user, password;
    private ReferralListener listener;

    public ReferralRequester(String user, String password, ReferralListener listener) {
        this.user = user;
        this.password = password;
        this.listener = listener;
    }

    /**
     * Leaves the listener null; URL tasks started from such an instance check for null and report
     * nothing.
     */
    public ReferralRequester(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public interface ReferralListener {
        void onFacebookReferrer(String facebookReferrar);

        void onSmsReferrer(String smsReferrar);

        void onEmailReferrer(String mailReferrar);

        void onTwitterReferrer(String twitterReferrar);

        void onLinkedInReferrer(String linkedinReferrar);

        void onGooglePlusReferrer(String googleReferrer);

        void onFailure();
    }

    public void requestReferralUrl(int mediaId) {
        ReferralUrlTask referralUrlTask = new ReferralUrlTask(user, password, mediaId, listener);
        // Runs on the thread pool executor, so several lookups may proceed at once rather than
        // queuing behind other tasks.
        referralUrlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void sendShareRequest(String data) {
          ConfirmInviteTask confirmInviteTask = new ConfirmInviteTask(user, password);
          confirmInviteTask.execute(data);
    }

    public void sendShareUpdate(String data) {
          RecordSignUpTask recordSignUp = new RecordSignUpTask(user, password);
          recordSignUp.execute(data);
    }
}
