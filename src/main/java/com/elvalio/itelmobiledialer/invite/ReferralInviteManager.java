/*
 * Fetches a per-channel referral link from a remote referral API, wraps it in a Branch short link
 * and opens the matching share screen for email, Twitter, Facebook, LinkedIn or SMS. It can also
 * send a ConfirmInvite request to the same API. Callers build a manager from an Activity, then
 * call fetchReferralUrl with a channel code from 2 to 6, or sendConfirmInvite with a packed
 * contact and referrer string. Each call starts an AsyncTask whose background step does the HTTP
 * GET and whose UI-thread step parses the reply. Both task types share the manager's nonce and
 * signedPassword: a reply carrying a nonce makes the task re-sign the credentials with
 * md5Signature and resend the same request. Parsed links, referral ids and Branch links land in
 * static fields that other classes can read, and the LinkedIn path hands its link back through the
 * static ShareCallback.
 */
package com.elvalio.itelmobiledialer.invite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.karumi.dexter.R;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

public class ReferralInviteManager {
    /**
     * Used for resources, toasts, dialogs and starting activities; both constructors store the
     * same Activity here and in activity.
     */
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * The base URL ends in '?', so each task appends its query parameters directly.
     */
    private String referralApiUrl = "https://billing.example/api/referralAPI.jsp?";
    private String username = "";
    /**
     * Sent as the password parameter; it keeps this initial value until a nonce reply makes an
     * onPostExecute replace it with md5Signature(username, password, nonce).
     */
    private String signedPassword = "abc";
    /**
     * Empty until the API answers with a nonce; once set, every later request from this manager
     * reuses it, whichever task type sends it.
     */
    private String nonce = "";
    /**
     * The stored password itself is only fed into md5Signature; the request URLs carry
     * signedPassword instead.
     */
    private String password = "";
    /**
     * Passed as the $android_url control parameter of every Branch link built here.
     */
    public String appStoreUrl = "https://play.google.com/store/apps/details?id=com.example.dialer";

    /**
     * Facebook channel link, set by setChannelLink for code 4; being static, it carries over
     * between instances.
     */
    private static String facebookLink = "";

    /**
     * Static copies of the last Branch short links that recordBranchLink stored for the mail, ln
     * and sms channels.
     */
    public static String emailBranchLink = "";
    public static String smsBranchLink = "";
    public static String lnBranchLink = "";

    public static String logoUrl = "https://billing.example/images/common/logo.png";
    private SharedPreferences prefs;
    /**
     * Twitter channel link for code 3; unlike the other channel links it belongs to one instance.
     */
    private String twitterUrl = "";
    /**
     * Raw channel links from the API for codes 2, 5 and 6. The referral ids below are each cut
     * from the last path segment of one of these links.
     */
    public static String emailUrl = "";
    public static String linkedInUrl = "";
    public static String smsUrl = "";
    public static String emailReferralId = "";
    public static String twitterReferralId = "";
    public static String facebookReferralId = "";
    public static String linkedInReferralId = "";
    public static String smsReferralId = "";
    /**
     * Static, so all instances share it; only the four-argument constructor assigns it, and
     * notifyShareReady calls through it.
     */
    private static ShareCallback shareCallback;
    /**
     * Twitter consumer key and secret from the four-argument constructor; they stay empty when the
     * one-argument constructor is used.
     */
    String twitterSecret = "";
    String twitterKey = "";
    Activity activity;
    public Intent shareIntent;
    TweetComposer.Builder composer;
    /**
     * Each channel branch of ReferralUrlTask reassigns these before generateShortUrl, so they
     * describe only the most recent link request.
     */
    BranchUniversalObject branchObject;
    LinkProperties linkProperties;

    /**
     * The Activity passed to the four-argument constructor implements this, and it receives the
     * generated LinkedIn Branch link.
     */
    public interface ShareCallback {
        void onLinkReady(String linkText);
    }

    public ReferralInviteManager(Activity context) {
        this.context = context;
        this.activity = context;

        // Demo mode swaps in fixed credentials and skips SharedPreferences, leaving prefs null.
        if (RootActivity.useDemoAccount == true) {
            username = "DEMO_USERNAME";
            password = "DEMO_PASSWORD";
        } else {
            // Credentials come from the private MobileDialer preferences; a missing entry yields
            // an empty string, which is still sent and signed as it is.
            prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            username = prefs.getString("username", "");
            password = prefs.getString("password", "");
            System.out.println("from shared pref: username = " + username);
        }
    }


    public ReferralInviteManager(Intent intent, Activity context, String consKey, String consSecret) {
        this.context = context;
        this.activity = context;
        twitterKey = consKey;
        twitterSecret = consSecret;

        // The activity must implement ShareCallback, or this cast throws ClassCastException during
        // construction. Because the field is static, the most recently constructed instance
        // decides where every instance's LinkedIn link goes.
        shareCallback = (ShareCallback) this.activity;

        if (RootActivity.useDemoAccount == true) {
            username = "DEMO_USERNAME";
            password = "DEMO_PASSWORD";
        } else {
            prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            username = prefs.getString("username", "");
            password = prefs.getString("password", "");
            System.out.println("from shared pref: username = " + username);
        }
        // Starts a Branch session from the launching intent's data URI. Errors are only logged,
        // and nothing else in this class waits on the result.
        Branch branch = Branch.getInstance(context);
        branch.initSession(new Branch.BranchReferralInitListener() {

            @Override
            public void onInitFinished(JSONObject referrerParams, BranchError error) {
                if (error != null) {
                    Log.i("MyApp", error.getMessage());
                }
            }
        }, intent.getData(), activity);


    }

    /**
     * Opens an indeterminate dialog that the user can cancel. Cancelling only hides the dialog;
     * the running task goes on. The reference is kept so that dismissProgress can close it.
     */
    private void showProgress(String msg) {


        progressDialog = ProgressDialog.show(context, "", msg, true);
        progressDialog.setCancelable(true);

    }

    /**
     * The null check and reset make repeated calls harmless. Several reply paths dismiss the
     * dialog before another task opens its own.
     */
    private void dismissProgress() {
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * ReferralUrlTask handles codes 2 email, 3 Twitter, 4 Facebook, 5 LinkedIn and 6 SMS. The call
     * returns at once, and all further work happens in task and Branch callbacks.
     */
    public void fetchReferralUrl(String channelId) {
        new ReferralUrlTask(channelId).execute();
    }

    /**
     * Expects 'contact;;referrer', which ConfirmInviteTask splits on ';;'.
     */
    public void sendConfirmInvite(String receivedInfo) {
        new ConfirmInviteTask().execute(receivedInfo);
    }

    /**
     * Performs one GetReferURL request for one channel code. When the reply carries a nonce,
     * onPostExecute signs the credentials and starts a new task for the same channel instead of
     * sharing.
     */
    class ReferralUrlTask extends AsyncTask<Void, Void, String> {

        private String requestUrl = "";
        private String channelCode = "";

        public  ReferralUrlTask(String channelCode) {
            this.channelCode = channelCode;
        }

        @Override
        protected void onPreExecute() {
            showProgress("Please Wait...");
        }

        @Override
        protected String doInBackground(Void... params) {

            try {
                // mediaID carries the channel code, and the credentials are username,
                // signedPassword and nonce as they stand when this background step runs.
                requestUrl = referralApiUrl+"mediaID="+channelCode+"&user="+username+"&password="+signedPassword +"&nonce="+nonce+"&actionType=GetReferURL";
                Log.d("ReferralAsyncTasks", "doInBackground: "+requestUrl);

                System.out.println(requestUrl);
                URL url = new URL(requestUrl);

                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                try {
                    // A non-success HTTP status makes getInputStream throw; the catch below then
                    // turns that into a null result.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                            urlConnection.getInputStream()));

                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Lines are rejoined with newlines and the result is trimmed, so a
                        // one-line reply comes back without a trailing newline.
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString().trim();

                } finally {
                    // Runs even when reading throws, so the connection is released on every path.
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.v("ERROR at doInBackground", e.getMessage(), e);
                // A null result tells onPostExecute to show the generic error toast.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {

            // Runs on the UI thread. Each path below either dismisses the dialog itself or leaves
            // that to a Branch link callback.
            if (response == null) {
                dismissProgress();
                Toast.makeText(context, "Some Error Occurred. Please try later", Toast.LENGTH_LONG).show();
            } else {
                String APIResponse = response.trim();

                // Nonce reply: the dialog is closed here because the retried task opens its own in
                // onPreExecute.
                if (APIResponse.contains("nonce=")) {
                    dismissProgress();
                    // Takes the text after the first '=', up to any next '=', then drops its first
                    // character and its last two. For a seven-character segment 'xABCDyz',
                    // substring(1, 5) gives 'ABCD'. The segment needs at least three characters,
                    // or substring throws.
                    String[] parts = APIResponse.split("=");
                    String firstPart = parts[1];
                    String secondPart = firstPart.substring(1, firstPart.length() - 2);
                    System.out.println("nonce = " + secondPart);
                    nonce = secondPart;

                    //md5 sign
                    signedPassword = md5Signature(username, password, nonce);

                    // Retries the same channel with the new signature and ends this task; each
                    // further nonce reply repeats the cycle.
                    new ReferralUrlTask(channelCode).execute();

                } else {
                    System.out.println("ResponseOfUrl1 " + APIResponse);

                    // A usable reply has at least three ';'-separated fields with 'true' in the
                    // first; anything else ends with the error toast.
                    String[] arr = APIResponse.split(";");
                    if (arr.length < 3 || !arr[0].contains("true")) {
                        dismissProgress();
                        Toast.makeText(context, "Some Error Occurred. Please try later", Toast.LENGTH_LONG).show();
                        return;
                    }
                    arr[2] = channelCode + ";" + arr[2];

                    int fieldNumber = 1;
                    for (String field : arr) {
                        System.out.println(fieldNumber + " dbg" + field);
                        fieldNumber++;
                    }
                    if (arr[0].contains("true")) {
                        if ("2".equals(channelCode)) {
                            String[] channelAndLink = arr[2].split(";");
                            setChannelLink(channelAndLink[0], channelAndLink[1]);
                            System.out.println("emsil " + emailUrl);
                            String[] elements = emailUrl.split("/");
                            String lastElement = elements[elements.length - 1];
                            String[] nameParts = lastElement.split("\\.");
                            emailReferralId = nameParts[0];
                            System.out.println(emailReferralId + " EMAIL58585");
                            System.out.println("ami58 mailREFF" + emailReferralId);
                            // Every channel uses the same canonical identifier, title, image and
                            // description; only the referral_Id metadata and the link channel
                            // differ. The description is sms_content with each match of 'name'
                            // replaced by the app name.
                            branchObject = new BranchUniversalObject()
                                    .setCanonicalIdentifier("item/12345")
                                    .setTitle(context.getString(R.string.app_name))
                                    .setContentDescription(context.getString(com.ariwodo_uche.aritel.R.string.sms_content).replaceAll("name", context.getString(R.string.app_name)))
                                    .setContentImageUrl(logoUrl)
                                    .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                    .addContentMetadata("referral_Id", emailReferralId);

                            linkProperties = new LinkProperties()
                                    .setChannel("email")
                                    .setFeature("sharing")
                                    .addControlParameter("$android_url", appStoreUrl);

                            // generateShortUrl returns before the link exists; sharing happens in
                            // onLinkCreate. On error the dialog closes and only a console message
                            // is written.
                            branchObject.generateShortUrl(context, linkProperties,
                                    new Branch.BranchLinkCreateListener() {
                                        @Override
                                        public void onLinkCreate(String url, BranchError error) {
                                            if (error == null) {
                                                Log.i("MyApp", "got my Branch link to share: " + url);
                                                System.out.println("ami588 " + url);
                                                recordBranchLink(url, "mail");
                                                dismissProgress();
                                                shareIntent = new Intent(Intent.ACTION_SEND);
                                                // ACTION_SENDTO with an empty mailto address limits
                                                // the chooser to mail apps and leaves the recipient
                                                // for the user to fill in.
                                                shareIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                                        "mailto", "", null));
                                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(com.ariwodo_uche.aritel.R.string.email_subject));
                                                // ReferralActivity.useBranch picks the link that is
                                                // appended: the new Branch short link or
                                                // ReferralActivity.referralUrl.
                                                if (ReferralActivity.useBranch) {
                                                    shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(com.ariwodo_uche.aritel.R.string.sms_content).replaceAll("name", context.getString(R.string.app_name)) + " " + url);
                                                } else {
                                                    shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(com.ariwodo_uche.aritel.R.string.sms_content).replaceAll("name", context.getString(R.string.app_name)) + " " + ReferralActivity.referralUrl);
                                                }
                                                context.startActivity(Intent.createChooser(shareIntent, "Send email..."));
                                            } else {
                                                dismissProgress();
                                                System.out.println("ami588 branch.ioError email " + error.getMessage());
                                            }
                                        }
                                    });

                        } else if ("3".equals(channelCode)) {
                            String[] channelAndLink = arr[2].split(";");
                            setChannelLink(channelAndLink[0], channelAndLink[1]);
                            System.out.println("twitter " + twitterUrl);
                            String[] elements = twitterUrl.split("/");
                            String lastElement = elements[elements.length - 1];
                            String[] nameParts = lastElement.split("\\.");
                            twitterReferralId = nameParts[0];
                            System.out.println(twitterReferralId + " TW58585");
                            System.out.println("ami58 twitterREFF" + twitterReferralId);

                            branchObject = new BranchUniversalObject()
                                    .setCanonicalIdentifier("item/12345")
                                    .setTitle(context.getString(R.string.app_name))
                                    .setContentDescription(context.getString(com.ariwodo_uche.aritel.R.string.sms_content).replaceAll("name", context.getString(R.string.app_name)))
                                    .setContentImageUrl(logoUrl)
                                    .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                    .addContentMetadata("referral_Id", twitterReferralId);

                            linkProperties = new LinkProperties()
                                    .setChannel("twitter")
                                    .setFeature("sharing")
                                    .addControlParameter("$android_url", appStoreUrl);

                            branchObject.generateShortUrl(context, linkProperties,
                                    new Branch.BranchLinkCreateListener() {
                                        @Override
                                        public void onLinkCreate(String url, BranchError error) {
                                            if (error == null) {
                                                Log.i("MyApp", "got my Branch link to share: " + url);
                                                System.out.println("ami588 " + url);
                                                try
                                                {
                                                    // new URL throws on a malformed link. Any failure in
                                                    // the Fabric setup or in building the composer lands
                                                    // in the catch, which shows the error toast instead
                                                    // of the composer.
                                                    URL linkUrl = new URL(url);
                                                    TwitterAuthConfig authConfig = new TwitterAuthConfig(twitterKey, twitterSecret);
                                                    // Fabric is initialised here, right before
                                                    // composing, with the consumer key and secret taken
                                                    // by the constructor.
                                                    io.fabric.sdk.android.Fabric.with(context, new com.twitter.sdk.android.Twitter(authConfig));
                                                    composer = new TweetComposer.Builder(context)
                                                            .url(linkUrl)
                                                            .text(context.getString(com.ariwodo_uche.aritel.R.string.sms_content).replaceAll("name", context.getString(R.string.app_name)));
                                                    Intent intent = composer.createIntent();
                                                    // The composer opens for a result under request code
                                                    // 10101, so its outcome reaches the activity's
                                                    // onActivityResult.
                                                    activity.startActivityForResult(intent, 10101);
                                                }
                                                catch (Exception e){
                                                    Toast.makeText(context, "Some Error Occurred. Please try later", Toast.LENGTH_LONG).show();
                                                }
                                                // Reached after either the composer launch or the
                                                // toast, so the dialog closes on both outcomes.
                                                dismissProgress();

                                            } else {
                                                System.out.println("ami588 branch.ioError twitter " + error.getMessage());
                                                dismissProgress();
                                            }
                                        }
                                    });
                        } else if ("4".equals(channelCode)) {
                            String[] channelAndLink = arr[2].split(";");
                            setChannelLink(channelAndLink[0], channelAndLink[1]);
                            System.out.println("facebook " + facebookLink);
                            String[] elements = facebookLink.split("/");
                            String lastElement = elements[elements.length - 1];
                            String[] nameParts = lastElement.split("\\.");
                            facebookReferralId = nameParts[0];
                            System.out.println(facebookReferralId + " FB58585");
                            System.out.println("facebookReferarID= " + facebookReferralId);

                            branchObject = new BranchUniversalObject()
                                    .setCanonicalIdentifier("item/12345")
                                    .setTitle(context.getString(R.string.app_name))
                                    .setContentDescription(context.getString(com.ariwodo_uche.aritel.R.string.sms_content).replaceAll("name", context.getString(R.string.app_name)))
                                    .setContentImageUrl(logoUrl)
                                    .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                    .addContentMetadata("referral_Id", facebookReferralId);

                            linkProperties = new LinkProperties()
                                    .setChannel("facebook")
                                    .setFeature("sharing")
                                    .addControlParameter("$android_url", appStoreUrl);

                            branchObject.generateShortUrl(context, linkProperties,
                                    new Branch.BranchLinkCreateListener() {
                                        @Override
                                        public void onLinkCreate(String url, BranchError error) {
                                            if (error == null) {
                                                Log.i("MyApp", "got my Branch link to share: " + url);
                                                System.out.println("ami588 " + url);
                                                // The Facebook share is handed to
                                                // FacebookSharingActivity, which receives the Branch
                                                // link in the branchLink extra; no Branch link is
                                                // recorded for this channel.
                                                Intent intent = new Intent(context, FacebookSharingActivity.class);
                                                intent.putExtra("branchLink", url);
                                                context.startActivity(intent);
                                                dismissProgress();
                                            } else {
                                                dismissProgress();
                                                System.out.println("ami588 branch.ioError " + error.getMessage());
                                            }
                                        }
                                    });

                        } else if ("5".equals(channelCode)) {
                            String[] channelAndLink = arr[2].split(";");
                            setChannelLink(channelAndLink[0], channelAndLink[1]);
                            System.out.println("linkedIN " + linkedInUrl);
                            String[] elements = linkedInUrl.split("/");
                            String lastElement = elements[elements.length - 1];
                            String[] nameParts = lastElement.split("\\.");
                            linkedInReferralId = nameParts[0];
                            System.out.println(linkedInReferralId + " LN58585");
                            System.out.println("ami58 LNREFF" + linkedInReferralId);

                            branchObject = new BranchUniversalObject()
                                    .setCanonicalIdentifier("item/12345")
                                    .setTitle(context.getString(R.string.app_name))
                                    .setContentDescription(context.getString(com.ariwodo_uche.aritel.R.string.sms_content).replaceAll("name", context.getString(R.string.app_name)))
                                    .setContentImageUrl(logoUrl)
                                    .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                    .addContentMetadata("referral_Id", linkedInReferralId);

                            linkProperties = new LinkProperties()
                                    .setChannel("LinkedIn")
                                    .setFeature("sharing")
                                    .addControlParameter("$android_url", appStoreUrl);

                            branchObject.generateShortUrl(context, linkProperties,
                                    new Branch.BranchLinkCreateListener() {
                                        @Override
                                        public void onLinkCreate(String url, BranchError error) {
                                            if (error == null) {
                                                Log.i("MyApp", "got my Branch link to share: " + url);
                                                System.out.println("ami588 " + url);
                                                // Recorded under 'ln', so lnBranchLink keeps the
                                                // link for other classes.
                                                recordBranchLink(url, "ln");
                                                dismissProgress();
                                                // Devices reporting an SDK level below 9 only get a
                                                // toast; all others receive the link through
                                                // notifyShareReady.
                                                if (Build.VERSION.SDK_INT < 9) {
                                                    Toast.makeText(context, "Your OS Version Does not support this feature. Please upgrade to latest version.", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    notifyShareReady(url);
                                                }
                                            } else {
                                                System.out.println("ami588 branch.ioError linkedin " + error.getMessage());
                                                dismissProgress();
                                            }
                                        }
                                    });
                        } else if ("6".equals(channelCode)) {
                            String[] channelAndLink = arr[2].split(";");
                            setChannelLink(channelAndLink[0], channelAndLink[1]);
                            System.out.println("sms " + smsUrl);
                            String[] elements = smsUrl.split("/");
                            String lastElement = elements[elements.length - 1];
                            String[] nameParts = lastElement.split("\\.");
                            smsReferralId = nameParts[0];
                            System.out.println(smsReferralId + " SMS58585");
                            System.out.println("ami58 smsREFF" + smsReferralId);

                            branchObject = new BranchUniversalObject()
                                    .setCanonicalIdentifier("item/12345")
                                    .setTitle(context.getString(R.string.app_name))
                                    .setContentDescription(context.getString(com.ariwodo_uche.aritel.R.string.sms_content).replaceAll("name", context.getString(R.string.app_name)))
                                    .setContentImageUrl(logoUrl)
                                    .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                    .addContentMetadata("referral_Id", smsReferralId);

                            linkProperties = new LinkProperties()
                                    .setChannel("SMS")
                                    .setFeature("sharing")
                                    .addControlParameter("$android_url", appStoreUrl);

                            branchObject.generateShortUrl(context, linkProperties,
                                    new Branch.BranchLinkCreateListener() {
                                        @Override
                                        public void onLinkCreate(String url, BranchError error) {
                                            if (error == null) {
                                                Log.i("MyApp", "got my Branch link to share: " + url);
                                                System.out.println("ami588 " + url);
                                                recordBranchLink(url, "sms");
                                                dismissProgress();
                                                // The SMS composer gets the full message in the
                                                // compose extra and the referral id in
                                                // referal_content.
                                                // InviteFriendsActivity.shareChannel is set to 'sms'
                                                // before the composer opens.
                                                shareIntent = new Intent(context, NewSMSActivity.class);
                                                shareIntent.putExtra("compose", context.getString(com.ariwodo_uche.aritel.R.string.sms_content).replaceAll("name", context.getString(R.string.app_name)) + " " + url);
                                                shareIntent.putExtra("referal_content", smsReferralId);
                                                InviteFriendsActivity.shareChannel = "sms";
                                                context.startActivity(shareIntent);
                                            } else {

                                                dismissProgress();
                                                // report error
                                                System.out.println("ami588 branch.ioError sms " + error.getMessage());
                                            }
                                        }
                                    });

                        }
                    }
                }
            }


        }
    }

    /**
     * Sends a ConfirmInvite request without a progress dialog. Like ReferralUrlTask, it answers a
     * nonce reply by re-signing and resending the same data.
     */
    class ConfirmInviteTask extends AsyncTask<String, Void, String> {

        private String requestUrl = "";
        private String inviteData = "";

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... param) {
            System.out.println("ami58 " + param[0]);
            inviteData = param[0];
            // For 'c1;;r9', items[0] is the contact 'c1' and items[1] is the referrer 'r9'. Input
            // without ';;' leaves one item, so the items[1] lookup below throws inside the try and
            // the task returns null.
            String[] items = inviteData.split(";;");
            try {

                // Reuses the manager's current nonce and signedPassword, which an earlier
                // ReferralUrlTask handshake may already have set.
                requestUrl = referralApiUrl + "contact=" + items[0] + "&referrer=" + items[1] + "&user=" + username + "&password=" + signedPassword + "&nonce=" + nonce + "&actionType=ConfirmInvite";


                System.out.println(requestUrl);
                URL url = new URL(requestUrl);

                // Create the urlConnection
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                            urlConnection.getInputStream()));

                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString().trim();

                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                Log.v("ERROR at doInBackground", e.getMessage(), e);
                return null;
            }

        }

        @Override
        protected void onPostExecute(String response) {

            // Null replies are dropped silently, and any reply without a nonce is only printed, so
            // the caller gets no success or failure signal.
            if (response != null) {
                String APIResponse = response.trim();
                // The try also guards the nonce substring, so a segment too short to trim is
                // printed instead of thrown on the UI thread.
                try {
                    if (APIResponse.contains("nonce=")) {
                        String[] parts = APIResponse.split("=");
                        String firstPart = parts[1];
                        String secondPart = firstPart.substring(1, firstPart.length() - 2);
                        System.out.println("nonce = " + secondPart);
                        nonce = secondPart;
                        signedPassword = md5Signature(username, password, nonce);
                        // doInBackground stored inviteData, so the retry resends exactly the
                        // original packed string.
                        new ConfirmInviteTask().execute(inviteData);
                    } else {
                        System.out.println("APIResponseActual" + APIResponse);
                    }
                } catch (Exception e) {
                    System.out.println("exceptionATPostExecute " + e.toString());
                }
            }
        }
    }

    // lowercase hex MD5 of nonce + username + password
    public static String md5Signature(String username, String password, String nonce) {
        // The concatenation order is nonce, then username, then password; changing the order
        // changes every signature.
        String xpassword = username + password;
        xpassword = nonce + xpassword;

        // getBytes uses the platform default charset, so non-ASCII credentials are hashed as that
        // encoding's bytes.
        byte[] data = xpassword.getBytes();
        String res = new String();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(data);
            byte[] digest = md5.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF first maps a signed byte to 0..255. Byte -1 becomes 255 and
                // prints 'ff'; byte 10 prints 'a' and is padded to '0a'. The 16-byte digest
                // therefore gives 32 hex characters.
                String hex = Integer.toHexString(0xFF & digest[i]);
                if (hex.length() == 1) {
                    // pad to two hex digits
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            res = hexString.toString();
        } catch (Exception exp) {
        }
        // Any exception leaves res as the empty string it started as.
        return res;
    }

    /**
     * Routes an API link into the field for its channel code; codes other than 2 to 6 are ignored.
     */
    public void setChannelLink(String code, String link) {
        switch (code) {
            case "2":
                emailUrl = link;
                break;

            case "3":
                twitterUrl = link;
                break;

            case "4":
                facebookLink = link;
                break;

            case "5":
                linkedInUrl = link;
                break;

            case "6":
                smsUrl = link;
                break;

            default:
                break;
        }
    }

    /**
     * Stores a generated Branch link for the mail, ln and sms channels. 'twitter' is only logged,
     * and any other value has no effect.
     */
    public void recordBranchLink(String branchLink, String channel) {
        switch (channel) {
            case "mail":
                System.out.println("ami58 email branchlink " + branchLink);
                emailBranchLink = branchLink;
                break;
            case "ln":
                System.out.println("ami58 ln branchlink " + branchLink);
                lnBranchLink = branchLink;
                break;
            case "twitter":
                try {
                    System.out.println("ami58 twitter branchlink " + branchLink);
                } catch (Exception e) {
                    System.out.println("ami58 twitter malinformed link " + e.toString());
                }
                break;
            case "sms":
                System.out.println("ami58 sms branchlink " + branchLink);
                smsBranchLink = branchLink;
                break;
        }
    }

    /**
     * Requires that a four-argument constructor has assigned shareCallback; the link goes to
     * whichever activity that constructor received most recently.
     */
    public void notifyShareReady(String linkText) {
        shareCallback.onLinkReady(linkText);
    }
}
