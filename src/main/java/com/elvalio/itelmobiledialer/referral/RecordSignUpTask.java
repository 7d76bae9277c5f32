package com.elvalio.itelmobiledialer.referral;

/**
 * Records at the referral API that an invited contact signed up; the data is "contact;;referrer".
 */
public class RecordSignUpTask extends ConfirmInviteTask {

    public RecordSignUpTask(String user, String password) {
        // The third argument is the only thing this class adds to its parent.
        super(user, password, "RecordSignUp");
    }
}
