/*
 * Shows stored top-up records as a date-sectioned list, lets the user delete chosen or all rows,
 * and polls a server for records that are still pending. A loader fills the shared cursor field
 * from CallLogManager in the background, and the adapter, the select-all box and selection mode
 * all read rows from that one cursor. Each time the activity resumes it reads the pending ids and
 * starts a five-second poll that sends them over the session socket. A TOP_UP_CHECK_STATUS
 * broadcast writes the returned statuses to the database, shows a result dialog when the pending
 * count drops, and stops polling once none are left. A local broadcast keeps the balance text and
 * registration icon current.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.database.CallLogManager;
import com.elvalio.itelmobiledialer.customview.TopUpCursorLoader;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.ForegroundTracker;

import java.net.Socket;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TopUpLogReportActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Views inside the response dialog; showTopUpResult sets their text and colour before showing
     * it.
     */
    private TextView titleView, messageView;

    private Button okButton;

    private LinearLayout selectAllHeader;
    private CheckBox selectAllBox;
    private ListView historyList;
    private HistoryAdapter historyAdapter;

    /**
     * Set by the loader's loadInBackground, not by onLoadFinished, and read by select-all, getView
     * and toggleSelectionMode; it stays null until the first load runs.
     */
    private Cursor cursor = null;
    /**
     * The _id values of checked rows; take_action joins them into the comma list passed to
     * deleteSelected.
     */
    private ArrayList<Long> selectedIds = null;
    private boolean selectionMode;
    /**
     * Row count captured when the cursor was loaded; it bounds the select-all loop.
     */
    private int cursorCount = 0;

    /**
     * Pending ids from the database, re-read in onResume and on each status broadcast; comparing
     * lengths before and after a re-read tells whether any request finished.
     */
    private String[] pendingIds;
    private Dialog responseDialog;
    private SessionManager session;
    private Handler uiHandler;
    /**
     * The last pending id seen in onResume; showTopUpResult reports only this record's status.
     */
    private String lastPendingId;

    private CallLogManager topUpDb;

    private void initViews() {
        session = SessionManager.getInstance(this);
        topUpDb = CallLogManager.getInstance(this);
        // The handler is built on the UI thread, so runnables posted through it from worker
        // threads touch views safely.
        uiHandler = new Handler();

        selectAllHeader = (LinearLayout) findViewById(R.id.select_all_header);
        selectAllBox = (CheckBox) findViewById(R.id.edit_option_select_all);
        selectAllBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Walks every row from the first and collects its _id, so the selection matches
                // the loaded cursor even for rows not yet drawn.
                if (selectAllBox.isChecked()) {
                    selectAllBox.setChecked(true);
                    cursor.moveToFirst();
                    // Cleared first so that pressing select-all again does not add duplicate ids.
                    selectedIds.clear();
                    for (int i = 0; i < cursorCount; i++) {
                        selectedIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
                        cursor.moveToNext(); // continue till all the rows are
                        // traversed
                    }
                    // Leaves the cursor at the start; getView repositions it for each row anyway.
                    cursor.moveToFirst();
                } else {
                    selectAllBox.setChecked(false);
                    selectedIds.clear();
                }
                historyAdapter.notifyDataSetChanged();

            }
        });

        selectedIds = new ArrayList<Long>();
        historyList = (ListView) findViewById(R.id.topup_history);
        // The adapter starts with no cursor; onLoadFinished supplies one, and "date" is the column
        // it groups sections by.
        historyAdapter = new HistoryAdapter(null, "date");
        historyList.setAdapter(historyAdapter);

        // The dialog is built once here and reused for every result.
        initResponseDialog();

    }

    private void initResponseDialog() {
        responseDialog = new Dialog(this);
        responseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        responseDialog.setContentView(R.layout.dialog_for_top_up_response);
        messageView = (TextView) responseDialog.findViewById(R.id.message);
        titleView = (TextView) responseDialog.findViewById(com.karumi.dexter.R.id.title);
        okButton = (Button) responseDialog.findViewById(R.id.ok_btn);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Stops foreground tracking when the user leaves for another app; onResume starts it
        // again.
        ForegroundTracker.stop();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_topup:
                // Connecting runs in an AsyncTask off the UI thread; the top-up screen opens only
                // if the session reports connected after the attempt.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        if (!session.isConnected()) {
                            session.connect();
                        }
                        if (session.isConnected()) {
                            Intent intent = new Intent(TopUpLogReportActivity.this, MobileTopUpActivity.class);
                            startActivity(intent);
                        } else {
                            // On failure the shared progress dialog is dismissed and the toast is
                            // posted through uiHandler, because doInBackground runs on a worker
                            // thread.
                            SessionManager.progressDialog.dismiss();
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TopUpLogReportActivity.this, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        return null;
                    }
                }.execute();

                Log.d("TopUpEngine", "onClick: " + SIPProvider.getInstance().mobileTopUpServerIP);
                Log.d("TopUpEngine", "onClick: " + SIPProvider.getInstance().mobileTopUpServerPort);

                break;

            case R.id.delete:
                toggleSelectionMode();
                break;

            case R.id.take_action:
                // Joins the selected ids with commas, the first one without a leading comma:
                // selected [3, 7, 9] gives "3,7,9".
                String ids = "";
                for (int i = 0; i < selectedIds.size(); i++) {
                    if (ids.length() == 0) {
                        ids += String.valueOf(selectedIds.get(i));
                    } else {
                        ids = ids + "," + String.valueOf(selectedIds.get(i));
                    }
                }

                // With select-all checked every stored record is deleted; otherwise only the
                // listed ids are.
                if (selectAllBox.isChecked()) {
                    CallLogManager.getInstance(getApplicationContext()).deleteAll();
                } else {
                    CallLogManager.getInstance(getApplicationContext()).deleteSelected(ids);
                }
                // Resets the select-all header and box, then leaves selection mode so the row
                // checkboxes are hidden again.
                selectAllHeader.setVisibility(View.GONE);
                selectAllBox.setChecked(false);
                historyAdapter.notifyDataSetChanged();
                hideSelectionMode();
                break;

            case R.id.cancel_topup:
                finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mtu_log);
        // initViews must run first, since the receiver registration, setInfoText and
        // setRegistrationStatus below all depend on fields it sets, such as uiHandler.
        initViews();
        // Listens for balance and registration updates; onDestroy unregisters this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        // Seeds the screen with the current static values so something shows before the first
        // broadcast arrives.
        setInfoText(ITelMobileDialerGUI.balanceText);
        setRegistrationStatus(SIPProvider.registered);
        // Loader 0 supplies the history cursor; onDestroy destroys it.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    private Handler pollHandler;
    /**
     * Reschedules itself every pollIntervalMs and sends a status request only when ids are
     * pending; onPause, or a status broadcast that finds nothing pending, removes it.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (pendingIds.length > 0) {
                checkPendingTopUps();
            }
            pollHandler.postDelayed(pollRunnable, pollIntervalMs);
        }
    };
    /**
     * 5000 ms, so the poll runs every five seconds.
     */
    private long pollIntervalMs = 5000;

    @Override
    protected void onResume() {
        // Pending ids are re-read each time the activity comes forward, so records added on the
        // top-up screen are polled too.
        pendingIds = topUpDb.getPendingIds();
        // A fresh handler on each resume; onPause removes the runnable from this same handler.
        pollHandler = new Handler();
        if (pendingIds != null && pendingIds.length > 0) {
            // Example: pending ids ["12", "15", "18"] give lastPendingId "18", and polling starts
            // five seconds later.
            lastPendingId = pendingIds[pendingIds.length - 1];
            pollHandler.postDelayed(pollRunnable, pollIntervalMs);
        }
        ForegroundTracker.start();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
        // The status receiver is registered only between resume and pause; broadcasts sent while
        // paused are not received here.
        registerReceiver(statusReceiver, intentFilter);
        hideSelectionMode();
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(statusReceiver);
        pollHandler.removeCallbacks(pollRunnable);
        super.onPause();
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For each entry in session.pendingTopUps, its id and requestId strings are parsed as
            // integers, and the requestId value is stored as that record's status.
            if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS")) {
                for (int i = 0; i < session.pendingTopUps.size(); i++) {
                    int id = Integer.parseInt(session.pendingTopUps.get(i).id);
                    int status = Integer.parseInt(session.pendingTopUps.get(i).requestId);
                    topUpDb.updateTopUpStatus(id, status);
                }

                SessionManager.progressDialog.dismiss();
                // Compares pending counts before and after the update: three pending before and
                // two after shows the result dialog, while an unchanged count shows nothing.
                int val = pendingIds.length;
                pendingIds = topUpDb.getPendingIds();
                if (pendingIds.length < val) {
                    showTopUpResult();
                }
                // Polling stops once the database reports no pending records; the next onResume
                // can start it again.
                if (pendingIds.length == 0) {
                    pollHandler.removeCallbacks(pollRunnable);
                }
            }
        }
    };

    /**
     * A status of 0 shows the failure dialog and any other finished one success. A last request
     * that is still pending shows nothing: its result comes when it finishes.
     */
    private void showTopUpResult() {
        // Null when onResume found no pending ids, in which case no dialog is shown.
        if (lastPendingId != null) {
            // The status is read fresh from the database, after statusReceiver has written the new
            // values.
            int status = topUpDb.getTopUpStatus(lastPendingId);
            if (status == CallLogManager.TOPUP_PENDING) {
                return;
            }
            if (status == 0) {
                messageView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.top_up_failed_text_color));
                titleView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.top_up_failed_text_color));
                messageView.setText("Topup Failed");
                titleView.setText("FAILED");
            } else {
                messageView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.top_up_success_text_color));
                titleView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.top_up_success_text_color));
                messageView.setText("Topup Successful");
                titleView.setText("SUCCESS");
            }
            // The OK listener only dismisses the dialog; it is set again each time the dialog is
            // shown.
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    responseDialog.dismiss();
                }
            });
            responseDialog.show();
        }
    }

    /**
     * Sends the current pending ids to the server from a background task; the database is updated
     * later, in statusReceiver.
     */
    public void checkPendingTopUps() {
        new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                // Any dialog already showing is dismissed before the shared static reference is
                // replaced, so at most one progress dialog stays up.
                SessionManager.progressDialog.dismiss();
                SessionManager.progressDialog = ProgressDialog.show(TopUpLogReportActivity.this, getString(R.string.getting_data), getString(R.string.please_wait));
                SessionManager.progressDialog.setCancelable(true);
            }

            @Override
            protected String doInBackground(String... params) {
                if (!session.isConnected()) {
                    session.connect();
                }
                if (session.isConnected()) {
                    // The progress dialog stays up after sending; statusReceiver dismisses it when
                    // a status broadcast arrives.
                    if (pendingIds.length > 0) {
                        Socket sock = session.getSocket();
                        TopUpProtocol.sendPendingIds(sock, pendingIds, SessionManager.serverHost);
                    } else {
                        SessionManager.progressDialog.dismiss();
                    }
                } else {
                    // Connection failure: dismiss the dialog and post the toast to the UI thread.
                    SessionManager.progressDialog.dismiss();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TopUpLogReportActivity.this, R.string.update_failed_alert, Toast.LENGTH_LONG).show();

                        }
                    });
                }
                return null;
            }
        }.execute("");
    }


    @Override
    public void onBackPressed() {
        // The network work runs on its own thread, which is started before super.onBackPressed, so
        // the activity finishes without waiting for the send or the disconnect; any exception is
        // only printed.
        SessionManager.progressDialog.dismiss();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (session.isConnected()) {
                        // The message is built from the username, server host and device key
                        // joined with no separator, and it is sent only on a live connection.
                        TopUpProtocol.sendCommand(session.getSocket(), SessionManager.serverHost, TopUpProtocol.buildMessage(session.username + SessionManager.serverHost + SessionManager.deviceKey));
                    }
                    session.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration and loader set up in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if (data != null) {
                // The balance key is checked first, so an intent carrying both keys updates only
                // the balance.
                if (data.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    setInfoText(data.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                } else if (data.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    setRegistrationStatus(data.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    };

    public void setInfoText(final String text) {
        // Posting through uiHandler makes this callable from any thread; it needs initViews to
        // have run already.
        uiHandler.post(new Runnable() {
            public void run() {
                ((TextView) findViewById(com.karumi.dexter.R.id.info)).setText(text);
            }
        });
    }

    public void setRegistrationStatus(boolean isRegistered) {
        // The drawable is chosen before posting so that the runnable can capture it as a final
        // value.
        final int resId = isRegistered ? R.drawable.active : R.drawable.inactive;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ((ImageView) findViewById(R.id.registration_status)).setBackgroundResource(resId);
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // loadInBackground both assigns the activity's cursor field and returns it, so the adapter
        // and the loader result refer to the same cursor.
        return new TopUpCursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                try {
                    // If the query throws SQLException, the field keeps its previous value and
                    // that cursor is returned again.
                    cursor = CallLogManager.getInstance(getContext()).getHistoryCursor();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (cursor != null) {
                    // cursorCount is refreshed only when a cursor exists, so it always matches the
                    // last cursor that loaded.
                    cursorCount = cursor.getCount();
                    setupCursor(cursor, CallLogManager.historyUri);
                }
                return cursor;
            }

        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // changeCursor rebuilds the date sections from the new cursor and redraws the list.
        historyAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // With no cursor, the adapter clears its sections.
        historyAdapter.changeCursor(null);
    }

    /**
     * View type 0 is a record row and any other type is a date header; rows read from the
     * activity's cursor field rather than from a cursor held by the adapter.
     */
    private class HistoryAdapter extends SectionedCursorAdapter {

        public HistoryAdapter(Cursor c, String column) {
            super(c, column);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            final View view;

            // With an empty cursor the recycled view is returned unchanged, and it may be null.
            if (cursor.getCount() <= 0) {
                view = convertView;
                return view;
            }

            if (viewType == 0) {
                final RowViewHolder holder;

                if (convertView == null) {
                    view = getLayoutInflater().inflate(R.layout.mtu_log_items, null);
                    holder = new RowViewHolder();
                    holder.viewType = viewType;
                    holder.nameView = (TextView) view.findViewById(R.id.pcl_name);
                    holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
                    holder.numberView = (TextView) view.findViewById(R.id.pcl_number);
                    holder.timeView = (TextView) view.findViewById(R.id.pcl_time);
                    holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
                    holder.durationView = (TextView) view.findViewById(R.id.pcl_duration);
                    holder.selectBox = (CheckBox) view.findViewById(R.id.item_select);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (RowViewHolder) convertView.getTag();
                    // A recycled view made for the other type has the wrong children, so they are
                    // looked up again and the type is updated.
                    if (holder.viewType != viewType) {
                        holder.viewType = viewType;
                        holder.nameView = (TextView) view.findViewById(R.id.pcl_name);
                        holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
                        holder.numberView = (TextView) view.findViewById(R.id.pcl_number);
                        holder.timeView = (TextView) view.findViewById(R.id.pcl_time);
                        holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
                        holder.durationView = (TextView) view.findViewById(R.id.pcl_duration);
                        holder.selectBox = (CheckBox) view.findViewById(R.id.item_select);
                    }
                }

                // List positions include header rows, and sectionOffsets gives the number of
                // headers above a position: position 5 with two headers above reads cursor row 3.
                cursor.moveToPosition(position - sectionOffsets.get(position));
                String number = cursor.getString(cursor.getColumnIndex("number"));
                String amount = cursor.getString(cursor.getColumnIndex("amount"));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                String contactName = ContactLookup.getDisplayName(TopUpLogReportActivity.this, number);

                // With no contact name, the number takes the name line and the second line shows
                // "unknown".
                if (contactName == null || contactName.equals("")) {
                    holder.nameView.setText(number);
                    holder.numberView.setText(R.string.unknown);
                } else {
                    holder.nameView.setText(contactName);
                    holder.numberView.setText(number);
                }
                // Only the short time is shown; the date comes from the section header.
                holder.timeView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));

                // Status 1 shows success and 0 shows failure; any other value, including pending,
                // shows the sending icon.
                if (status == 1) {
                    holder.typeIcon.setBackgroundResource(R.drawable.successful);
                } else if (status == 0) {
                    holder.typeIcon.setBackgroundResource(R.drawable.failed_icon);
                } else {
                    holder.typeIcon.setBackgroundResource(R.drawable.sending_icon);
                }

                Uri photoUri = ContactLookup.getPhotoUri(TopUpLogReportActivity.this, number);

                if (photoUri == null) {
                    holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                } else {
                    holder.contactImage.setImageURI(photoUri);
                }

                holder.durationView.setText(getString(R.string.amount) + ": " + amount);
                // The row id is kept in the holder so the checkbox listener can find it through
                // the row's tag.
                holder.rowId = cursor.getLong(cursor.getColumnIndex("_id"));

                // The check state comes from selectedIds, so a recycled row does not keep the
                // previous row's state.
                if (selectedIds.contains(holder.rowId)) {
                    holder.selectBox.setChecked(true);
                } else {
                    holder.selectBox.setChecked(false);
                }

                if (selectionMode) {
                    holder.selectBox.setVisibility(View.VISIBLE);
                } else {
                    // Outside selection mode the box is hidden and unchecked.
                    holder.selectBox.setVisibility(View.GONE);
                    holder.selectBox.setChecked(false);
                }

                holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The row is found two parents up from the checkbox, which assumes the
                        // checkbox is a grandchild of the inflated row view that holds the tag.
                        View v = (View) buttonView.getParent().getParent();
                        RowViewHolder h = (RowViewHolder) v.getTag();
                        if (selectedIds.contains(h.rowId) && !isChecked) {
                            // The cast to Long makes this call remove(Object), which removes by
                            // value rather than by list index.
                            selectedIds.remove((Long) h.rowId);
                            // Unchecking any row also unchecks select-all, so take_action then
                            // deletes only the listed ids instead of every record.
                            if (selectAllBox.isChecked()) {
                                selectAllBox.setChecked(false);
                            }
                        } else if (!selectedIds.contains(h.rowId) && isChecked) {
                            selectedIds.add(h.rowId);
                        }
                    }
                });
            } else {
                RowViewHolder holder;
                if (convertView == null) {
                    view = getLayoutInflater().inflate(R.layout.mtu_log_header, null);
                    holder = new RowViewHolder();
                    holder.viewType = viewType;
                    holder.timeView = (TextView) view.findViewById(R.id.pcl_header);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (RowViewHolder) view.getTag();
                    if (holder.viewType != viewType) {
                        holder.viewType = viewType;
                        holder.timeView = (TextView) view.findViewById(R.id.pcl_header);
                    }
                }
                // Header text is looked up by list position, not by cursor row.
                holder.timeView.setText(sectionHeaders.get(position));
            }
            return view;
        }

        public void changeCursor(Cursor cursor) {
            // Re-sections the rows by the date column whenever the cursor changes.
            super.setCursor(cursor, "date");
            notifyDataSetChanged();
        }

    }

    /**
     * Caches child views per recycled row; viewType records which layout they came from, and rowId
     * the record that the row shows.
     */
    static class RowViewHolder {
        int viewType;
        ImageView contactImage, typeIcon;
        TextView nameView, numberView, timeView, durationView;
        long rowId;
        CheckBox selectBox;

    }

    public void toggleSelectionMode() {
        if (!selectionMode) {
            // Selection mode starts only when the cursor has rows; the delete button switches to
            // its pressed image.
            if (cursor.getCount() != 0) {
                selectionMode = true;
                selectAllHeader.setVisibility(View.VISIBLE);
                selectAllBox.setChecked(false);
                findViewById(R.id.delete).setBackgroundResource(R.drawable.delete_down);
                historyAdapter.notifyDataSetChanged();
            }
        } else {
            hideSelectionMode();
        }
    }


    public void hideSelectionMode() {
        // Does nothing when selection mode is already off, so onResume and take_action can call it
        // at any time.
        if (selectionMode) {
            selectionMode = false;
            selectAllHeader.setVisibility(View.GONE);
            findViewById(R.id.delete).setBackgroundResource(R.drawable.delete_up);
            historyAdapter.notifyDataSetChanged();
        }
    }
}
