/*
 * Fetches the recharge history in two HTTP steps and reports the outcome through ReportCallback.
 * First, a POST with the user name and password returns a nonce. Then a GET sends the hex MD5 of
 * nonce, user and password, along with a window from 12 months ago to now. The reply is parsed
 * into the shared items list. The progress dialog is created, shown and dismissed by posts to the
 * given handler, so these steps run in post order. run blocks on network I/O, so it is started on
 * its own Thread.
 */
package com.elvalio.itelmobiledialer.recharge.report;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;

public class ReportThread implements Runnable {
    private String toTime, fromTime;

    private int year, month, dayOfMonth;
    private String currentTime;
    ArrayList<ReportItem> items;

    ReportCallback callback;
    ProgressWaitDialog progressDialog;
    Handler handler;
    Context context;
    String user, password;
    int historyType;

    /**
     * Sets toTime to now and fromTime to the same moment 12 calendar months earlier, both as
     * strings with second precision. It also records year, month (0-based) and day from now.
     */
    private void setFromAndToTime() {
        Log.d("ReportThread", "setFromAndToTimeDate: " + System.currentTimeMillis());
        Calendar c = Calendar.getInstance();

        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
        Date date = c.getTime();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH); // here Jan = 0
        dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

        toTime = df.format(date);
        currentTime = df.format(date);
        Log.d("ReportThread", "setFromAndToTimeDate: now " +toTime);

        c.add(Calendar.MONTH, -12);

        fromTime = df.format(c.getTime());
        Log.d("ReportThread", "setFromAndToTimeDate: one month ago " + fromTime);
    }

    /**
     * Parses a dd MMM yyyy HH:mm:ss string back to epoch milliseconds, returned as a string. If
     * the string does not parse, an empty string is returned. The round trip drops the
     * milliseconds.
     */
    private String parseToMillis(String f) {
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
        Date date;
        try {
            date = df.parse(f);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            return String.valueOf(c.getTimeInMillis());
        } catch (ParseException e) {
            return "";
        }
    }

    public ReportThread(final Context context, Handler handler, final int historyType, String user, String password, ArrayList<ReportItem> items, ReportCallback callback) {
        this.items = items;
        this.callback = callback;
        this.user = user;
        this.password = password;
        this.handler = handler;
        this.context = context;
        this.historyType=historyType;
        // This post is queued on the same handler before the show post in run, so the dialog
        // exists by the time show runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressWaitDialog(context, "Please Wait...");
            }
        });
    }

    @Override
    public void run() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });
        setFromAndToTime();
        // Only fromTime goes through the string round trip. The to and current times are read
        // directly from the clock.
        String milliFromTime = parseToMillis(fromTime);
        String milliCurrentTime = String.valueOf(System.currentTimeMillis());
        String milliToTime = String.valueOf(System.currentTimeMillis());

        String urlRechargeReport, urlRechargeReport0;
        // The 10,000 ms limit applies both to opening the connection and to each wait for response
        // data.
        int TIMEOUT_MILLISECONDS = 10000;
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISECONDS);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISECONDS);

        urlRechargeReport = "https://billing.dialer.example/api/rechargeHistoryAPI.jsp";
        Log.e("Thread :71", "first Url requested for user = " + user);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

        HttpGet httpget;

        String result = "";

        HttpEntity httpEntity;
        // The plain password goes in the form body, never in the URL.
        HttpPost noncePost = new HttpPost(urlRechargeReport);

        String nonce = null;
        try {
            // The form fields are URL-encoded as UTF-8 in the request body.
            noncePost.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("user", user),
                    new BasicNameValuePair("password", password)), "UTF-8"));
            httpEntity = httpClient.execute(noncePost).getEntity();
            InputStream ims = httpEntity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(ims));
            String line;
            // Lines are joined without separators, which does not affect the JSON parsed
            // afterwards.
            while ((line = reader.readLine()) != null) {
                result += line;
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The dialog is dismissed before the callback, so a failed request does not leave the
            // blocking spinner on screen.
            hideProgressDialog();
            callback.onReportResult(1);//REQUEST_1_FAILED
            return;
        }
        nonce = "";
        try {
            // Expects an array whose first object has a nonce field. Any other shape is reported
            // as code 1, the same as a failed request.
            JSONArray jArray = new JSONArray(result);
             nonce = jArray.getJSONObject(0).getString("nonce");

        } catch (JSONException e) {
            e.printStackTrace();
            hideProgressDialog();
            callback.onReportResult(1);//REQUEST_1_FAILED
            return;
        }

        String md5Pass;
        // The digest input is nonce, then user, then password, joined with no separator and
        // encoded as UTF-8.
        String stringToBeMd5 = nonce + user + password;
        Log.d("http", "String to be md5 prepared for user " + user);
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
            md.update(stringToBeMd5.getBytes("UTF-8"));
        }catch (Exception ex){
            ex.printStackTrace();
        }

        byte byteData[] = md.digest();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < byteData.length; i++)
            sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        md5Pass = sb.toString();
        // Clears the first reply so the second read starts from an empty string.
        result = "";
        //fromdate,todate,nonce,password,user
        urlRechargeReport0 = "https://billing.dialer.example/api/rechargeHistoryAPI.jsp?user=" + Uri.encode(user) + "&password=" + md5Pass + "&nonce=" + Uri.encode(nonce) + "&fromTime=" + milliFromTime
                + "&toTime=" + milliToTime + "&currentTime=" + milliCurrentTime + "&requestType=BOTH";

        Log.e("Thread :109", "second url requested for user = " + user);
        // The query carries the user and nonce URI-encoded, the 32-character hex digest in place
        // of the password, the time window as epoch milliseconds, and requestType=BOTH.
        httpget = new HttpGet(urlRechargeReport0);

        try {
            httpEntity = httpClient.execute(httpget).getEntity();
            InputStream ims1 = httpEntity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(ims1));
            String line2;
            while ((line2 = reader.readLine()) != null) {
                result += line2;
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            hideProgressDialog();
            callback.onReportResult(2);//REQUEST_2_FAILED
            return;
        }

        Log.e("Thread :", "second response is" + result);
        // Entries are appended to the list held by the activity's adapter. The activity is told to
        // refresh only through code 4.
        boolean parse  = ReportItem.parseReportList(historyType, result, items);
        if (parse == false)
        {
            hideProgressDialog();
            callback.onReportResult(3);//PARSE_FAILED
            return;
        }
        hideProgressDialog();
        callback.onReportResult(4);//POPULATE
    }

    /**
     * Dismissal is posted so that it runs on the handler's thread after the earlier create and
     * show posts.
     */
    public void hideProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();

            }
        });
    }
}
