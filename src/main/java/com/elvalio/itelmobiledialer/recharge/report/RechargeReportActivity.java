/*
 * Shows a list of recharge history entries that are fetched in the background. On creation it
 * reads an optional history type from the launching intent and stored credentials from private
 * preferences. If some network is connected it starts a ReportThread; otherwise it shows a toast.
 * The thread fills the same items list that the adapter renders and reports back through
 * onReportResult. That call arrives on the worker thread, so each UI change is posted through the
 * handler.
 */
package com.elvalio.itelmobiledialer.recharge.report;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ariwodo_uche.aritel.R;

import java.util.ArrayList;

public class RechargeReportActivity extends Activity implements View.OnClickListener, ReportCallback {

    ArrayList<ReportItem> items = new ArrayList<ReportItem>();
    ReportAdapter adapter;
    ListView listView;

    /**
     * The handler is created with the activity, so its posts run on the UI thread. The worker uses
     * it for the progress dialog and, through the callback, to update this screen.
     */
    Handler handler = new Handler();
    private String username;
    private String password;
    private SharedPreferences prefs;

    LinearLayout noDataView;
    /**
     * Stays 0 when the intent has no historyType extra. The value is passed on to the worker
     * thread.
     */
    int historyType = 0;


    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.recharge_report_main);
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            if (bundle.containsKey("historyType")) {
                historyType = bundle.getInt("historyType");
            }
        }
        Log.i("ReportDebug","listType = " +historyType);
        noDataView = (LinearLayout) findViewById(R.id.noDataAvailable);
        noDataView.setVisibility(View.GONE);
        prefs = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // Missing credentials come back as empty strings. The request is still sent, and the
        // server's reply decides the outcome.
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");

        adapter = new ReportAdapter(
                RechargeReportActivity.this, getLayoutInflater(), items);

        listView = (ListView) findViewById(android.R.id.list);
        // The adapter is attached to the list whether or not this check passes, so with no network
        // the screen shows an empty list.
        if (isNetworkAvailable(this)) {
            Thread thread = new Thread(new ReportThread(this, handler, historyType, username, password, items, this));
            thread.start();
        }
        else
        {
            Toast.makeText(RechargeReportActivity.this, "No active internet connection", Toast.LENGTH_SHORT).show();
        }

        listView.setAdapter(adapter);
    }



    /**
     * Returns true as soon as any network reports CONNECTED. A missing connectivity service, a
     * null info array or no connected entry all give false.
     */
    private boolean isNetworkAvailable(Context context){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null){
            return false;
        }
        else{
            NetworkInfo[] netInfoArray = cm.getAllNetworkInfo();

            if (netInfoArray != null){
                for (int i = 0; i < netInfoArray.length; i++){
                    if (netInfoArray[i].getState() == NetworkInfo.State.CONNECTED){
                        return true;
                    }
                }
            }
        }
        return false;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the rows when the screen resumes, picking up any items the worker added while
        // the activity was paused.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onReportResult(int i) {
        switch (i){
            case 1:
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        Toast.makeText(RechargeReportActivity.this, "Timeout.Please try again later", Toast.LENGTH_SHORT).show();
                    }
                });
                Log.d("http", "First request failed");
                break;
            case 2:
                Log.d("http","Second Request failed");
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        Toast.makeText(RechargeReportActivity.this, "Timeout.Please try again later", Toast.LENGTH_SHORT).show();
                    }
                });

                break;
            case 3:
                Log.d("http","Parse Failure");
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        noDataView.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case 4:
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        // A successful reply whose array holds only the status object adds no
                        // items, so the empty-state layout is shown here as well.
                        if (items.size() == 0){
                            noDataView.setVisibility(View.VISIBLE);
                        }
                    }
                });

                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {

        }
    }
}
