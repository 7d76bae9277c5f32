package com.elvalio.itelmobiledialer.referral;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Records at the referral API that the user invited someone. The data is "contact;;referrer".
 * Like ReferralUrlTask, a first request gets a nonce and the second carries the md5 signature.
 */
public class ConfirmInviteTask extends AsyncTask<String, Void, String> {

    private final String user;
    private final String password;
    private final String actionType;

    public ConfirmInviteTask(String user, String password) {
        this(user, password, "ConfirmInvite");
    }

    ConfirmInviteTask(String user, String password, String actionType) {
        this.user = user;
        this.password = password;
        this.actionType = actionType;
    }

    @Override
    protected String doInBackground(String... data) {
        String[] items = data[0].split(";;");
        String url = "https://billing.provider.example/api/referralAPI.jsp?contact="
                + ReferralUrlTask.encodeQueryValue(items[0]) + "&referrer=" + ReferralUrlTask.encodeQueryValue(items[1])
                + "&user=" + ReferralUrlTask.encodeQueryValue(user) + "&actionType=" + actionType;
        String res = ReferralUrlTask.downloadText(url).trim();
        if (!res.contains("nonce=")) {
            return res;
        }
        String nonce = res.split("=")[1];
        nonce = nonce.substring(1, nonce.length() - 2);
        String token = ReferralUrlTask.computeMd5Hash(user, password, nonce);
        String result = ReferralUrlTask.downloadText(url + "&password=" + ReferralUrlTask.encodeQueryValue(token)
                + "&nonce=" + ReferralUrlTask.encodeQueryValue(nonce));
        Log.d("ConfirmInviteTask", actionType + ": " + result);
        return result;
    }
}
