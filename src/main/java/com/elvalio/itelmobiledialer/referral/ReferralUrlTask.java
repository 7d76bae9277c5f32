/*
 * Fetches a referral link in two HTTP steps off the main thread and delivers a referrer code to
 * the listener. The first request sends the media ID and user. If the reply carries a nonce, the
 * task hashes nonce, user and password into a token and sends a second request with that token as
 * the password. On the main thread the reply is split on semicolons and the third piece is taken
 * as a share link. The part of its last path segment before the first dot goes to the callback
 * chosen by media ID, and an empty or short reply triggers the failure callback.
 */
package com.elvalio.itelmobiledialer.referral;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class ReferralUrlTask extends AsyncTask<Void, Void, String> {

    private int mediaId;
    private String user;
    /**
     * token and nonce are filled between the two requests and read by buildNonceRequestUrl, so
     * they only hold values after the first reply is parsed.
     */
    private String password, token, nonce;
    private ReferralRequester.ReferralListener callback;

    public ReferralUrlTask(String user, String password, int mediaId, ReferralRequester.ReferralListener callback) {
        this.user = user;
        this.mediaId = mediaId;
        this.password = password;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        String url = buildReferralRequestUrl();
        String res;
        Log.d("CallApiForReferUrlAsync", "doInBackground: " + "first-> mediaID=" + mediaId);

        // downloadText returns an empty string on IOException, so trim never sees null here.
        res = downloadText(url).trim();
        Log.d("CallApiForReferUrlAsync", "doInBackground: " + res);
        // Without a nonce the task returns an empty string, which dispatchResult splits into one
        // piece and reports as failure.
        if (res.contains("nonce=")) {
            String[] parts = res.split("=");

            // Takes the text between the first and second '=' and drops its first character and
            // last two; for example the piece "abc"; (6 chars) becomes abc via substring(1, 4).
            nonce = parts[1].substring(1, parts[1].length() - 2);
            Log.d("CallApiForReferUrlAsync", "doInBackground: " + nonce);

            // The token is sent in place of the password in the second URL, so the plain password
            // does not appear in that query.
            token = computeMd5Hash(user, password, nonce);

            url = buildNonceRequestUrl();
            Log.d("CallApiForReferUrlAsync", "doInBackground: " + "second -> mediaID=" + mediaId);

            String result = downloadText(url);
            Log.d("CallApiForReferUrlAsync", "doInBackground: " + result);
            return result;

        }
        return "";
    }

    private String buildNonceRequestUrl()
    {
        //mediaIdfor mail =2;
        //mediaIdfor twitter =3;
        //mediaIdfor fb =4;
        //mediaIdfor linkedin =5;
        //mediaIdfor sms =6;
        //mediaIdfor g+=7;

        //for google it goes 6
        int mediaIdNew;
        // Media ID 7 is sent as 6 in the second request only; the first request and the callback
        // choice still use 7.
        if(mediaId==7)
            mediaIdNew = 6;
        else
            mediaIdNew = mediaId;
        return "https://billing.provider.example/api/referralAPI.jsp?mediaID=" + mediaIdNew + "&user=" + encodeQueryValue(user) + "&password=" + encodeQueryValue(token) + "&nonce=" + encodeQueryValue(nonce) + "&actionType=GetReferURL";
    }

    private String buildReferralRequestUrl() {
        return "https://billing.provider.example/api/referralAPI.jsp?mediaID=" + mediaId + "&user=" + encodeQueryValue(user) + "&actionType=GetReferURL";
    }

    /**
     * String.valueOf turns null into the text "null" before encoding; Java always supports UTF-8,
     * and the checked exception is wrapped as unchecked.
     */
    static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }


    @Override
    protected void onPostExecute(String s) {
        // Runs on the main thread, so listener callbacks reach the view on that thread.
        dispatchResult(s);
    }

    protected void dispatchResult(String referrar) {
        super.onPostExecute(referrar);

        // At least three semicolon-separated pieces are needed because parts[2] holds the share
        // link.
        String[] parts = referrar.split(";");

        if (parts.length < 3) {
            if (callback != null)
                callback.onFailure();
            return;
        }

        // A media ID outside 2 to 7 fires no callback at all, not even onFailure.
        switch (mediaId) {
            case 2:
                processResponseForMail(parts);
                break;

            case 3:
                processResponseForTwitter(parts);
                break;

            case 4:
                processResponseForFacebook(parts);
                break;

            case 5:
                processResponseForLinkedIn(parts);
                break;

            case 6:
                processResponseForSMS(parts);
                break;

            case 7:
                processResponseForGooglePlus(parts);
                break;
        }
    }

    /**
     * Every processResponse method parses the same way and differs only in the callback it calls;
     * for example a link ending in /ab12.html gives ab12.
     */
    private void processResponseForFacebook(String[] parts) {
        String facebookShareLink;
        String facebookReferrar;
        facebookShareLink = parts[2];
        Log.d("CallApiForReferUrlAsync", "processResponseForFacebook: facebookShareLink " + facebookShareLink);

        String[] elements = facebookShareLink.split("/");
        String lastElement = elements[elements.length - 1];
        // Splitting on the escaped dot keeps only the text before the first dot; a segment with no
        // dot is used whole.
        facebookReferrar = lastElement.split("\\.")[0];

        Log.d("CallApiForReferUrlAsync", "processResponseForFacebook: facebookReferrar " + facebookReferrar);

        if (callback != null)
            callback.onFacebookReferrer(facebookReferrar);
    }

    private void processResponseForSMS(String[] parts) {
        String smsShareLink = parts[2];
        String smsReferrar;
        Log.d("CallApiForReferUrlAsync", "processResponseForSMS: smsShareLink " + smsShareLink);


        String[] elements = smsShareLink.split("/");
        String lastElement = elements[elements.length - 1];
        smsReferrar = lastElement.split("\\.")[0];
        Log.d("CallApiForReferUrlAsync", "processResponseForSMS: smsReferrar " + smsReferrar);
        if (callback != null)
            callback.onSmsReferrer(smsReferrar);
    }

    private void processResponseForGooglePlus(String[] parts) {
        String googleShareLink = parts[2];
        String googleReferrar;
        Log.d("CallApiForReferUrlAsync", "processResponseForGooglePlus: googleShareLink " + googleShareLink);


        String[] subParts = googleShareLink.split("/");
        String lastElement = subParts[subParts.length - 1];
        googleReferrar = lastElement.split("\\.")[0];
        Log.d("CallApiForReferUrlAsync", "processResponseForGooglePlus: googleReferrar " + googleReferrar);
        if (callback != null)
            callback.onGooglePlusReferrer(googleReferrar);
    }

    private void processResponseForMail(String[] parts) {
        String mailShareLink;
        String mailreferrar;
        mailShareLink = parts[2];
        Log.d("CallApiForReferUrlAsync", "processResponseForMail: emailShareLink " + mailShareLink);


        String[] subParts = mailShareLink.split("/");
        String lastElement = subParts[subParts.length - 1];
        mailreferrar = lastElement.split("\\.")[0];
        Log.d("CallApiForReferUrlAsync", "processResponseForMail: emailreferrar " + mailreferrar);

        if (callback != null)
            callback.onEmailReferrer(mailreferrar);
    }

    private void processResponseForTwitter(String[] parts) {
        String twitterShareLink;
        String twitterReferrar;
        twitterShareLink = parts[2];
        Log.d("CallApiForReferUrlAsync", "processResponseForTwitter: twitterShareLink " + twitterShareLink);

        String[] elements = twitterShareLink.split("/");
        String lastElement = elements[elements.length - 1];
        twitterReferrar = lastElement.split("\\.")[0];

        Log.d("CallApiForReferUrlAsync", "processResponseForTwitter: twitterReferrar " + twitterReferrar);
        if (callback != null)
            callback.onTwitterReferrer(twitterReferrar);
    }

    private void processResponseForLinkedIn(String[] parts) {
        String linkedInShareLink;
        String linkedinReferrar;
        linkedInShareLink = parts[2];
        Log.d("CallApiForReferUrlAsync", "processResponseForLinkedIn: linkedInShareLink " + linkedInShareLink);

        String[] subParts = linkedInShareLink.split("/");
        String lastElement = subParts[subParts.length - 1];
        linkedinReferrar = lastElement.split("\\.")[0];
        Log.d("CallApiForReferUrlAsync", "processResponseForLinkedIn: linkedinReferrar: " + linkedinReferrar);

        if (callback != null)
            callback.onLinkedInReferrer(linkedinReferrar);
    }


    /**
     * Lines are joined without separators, so line breaks in the reply are lost; any IOException
     * yields an empty string.
     */
    static String downloadText(String url) {
        String result = "";
        try {
            InputStream in = openHttpConnection(url);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = br.readLine()) != null) {
                result += line;
            }
            br.close();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static InputStream openHttpConnection(String urlString)
            throws IOException {
        // No timeouts or headers are set, so the default GET request is used.
        HttpURLConnection httpConn = (HttpURLConnection) new URL(urlString).openConnection();
        return new BufferedInputStream(httpConn.getInputStream());
    }

    /**
     * Hashes nonce, user and password concatenated in that order, using the platform default
     * charset, and returns 32 lowercase hex characters.
     */
    public static String computeMd5Hash(String user, String password, String nonce) {
        String nonce_user_pass = nonce + user + password;
        byte[] convertme = nonce_user_pass.getBytes();
        String md5String = new String();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(convertme);
            byte[] md5 = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < md5.length; i++) {
                // Masking with 0xFF avoids sign extension; a single digit, such as a for byte
                // 0x0A, gets a leading zero to give 0a.
                String hex = Integer.toHexString(0xFF & md5[i]);
                if (hex.length() == 1)
                    hexString.append('0');
                hexString.append(hex);
            }
            md5String = hexString.toString();
        } catch (Exception e) {

        }
        // If the digest throws, the result stays an empty string.
        return md5String;
    }
}
