package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The dialer's log database: the message log of sent and received messages and files, and the
 * mobile top-up history. A top-up's status is 0 failed, 1 successful, anything else pending.
 */
public class CallLogManager extends SQLiteOpenHelper {

    public static final String MESSAGE_TABLE = "message_log";
    public static final String TOPUP_TABLE = "topup_history";
    public static final int TOPUP_PENDING = 2;
    /** Notified on every change of the top-up history. */
    public static final Uri historyUri = Uri.parse("content://com.ariwodo_uche.aritel/topup_history");
    private static CallLogManager instance;
    private final Context appContext;

    private CallLogManager(Context appContext) {
        super(appContext, "calllog.db", null, 1);
        this.appContext = appContext;
    }

    public static synchronized CallLogManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new CallLogManager(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + MESSAGE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER,"
                + " number TEXT, group_id TEXT, read INTEGER, content TEXT, message TEXT, message_type INTEGER,"
                + " call_id TEXT, status INTEGER)");
        db.execSQL("CREATE TABLE " + TOPUP_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                + " amount TEXT, status INTEGER, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insertLog(CallLogEntry entry) {
        ContentValues values = new ContentValues();
        values.put("time", entry.time);
        values.put("number", entry.number);
        values.put("group_id", entry.groupId);
        values.put("read", entry.read);
        values.put("content", entry.content);
        values.put("message_type", entry.messageType);
        values.put("call_id", entry.callId);
        values.put("status", entry.status);
        return getWritableDatabase().insert(MESSAGE_TABLE, null, values);
    }

    public void updateStatus(String callId, short status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        getWritableDatabase().update(MESSAGE_TABLE, values, "call_id = ?", new String[]{callId});
    }

    public void updateReadFlag(String number, String callId) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        getWritableDatabase().update(MESSAGE_TABLE, values, "number = ? AND call_id = ?",
                new String[]{number, callId});
    }

    private void historyChanged() {
        appContext.getContentResolver().notifyChange(historyUri, null);
    }

    /** Records a new pending top-up and returns its id. */
    public long insertTopUp(String number, String amount) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("amount", amount);
        values.put("status", TOPUP_PENDING);
        values.put("date", System.currentTimeMillis());
        long id = getWritableDatabase().insert(TOPUP_TABLE, null, values);
        historyChanged();
        return id;
    }

    /** The top-up history, newest first: _id, number, amount, status and date in ms. */
    public Cursor getHistoryCursor() {
        return getReadableDatabase().query(TOPUP_TABLE, new String[]{"_id", "number", "amount", "status", "date"},
                null, null, null, null, "date DESC");
    }

    /** The ids of the top-ups that are neither failed nor successful. */
    public String[] getPendingIds() {
        Cursor cursor = getReadableDatabase().query(TOPUP_TABLE, new String[]{"_id"}, "status NOT IN (0, 1)",
                null, null, null, "_id");
        try {
            String[] ids = new String[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                ids[i] = cursor.getString(0);
            }
            return ids;
        } finally {
            cursor.close();
        }
    }

    public void updateTopUpStatus(int id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        getWritableDatabase().update(TOPUP_TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
        historyChanged();
    }

    /** The top-up's status, or -1 when there is no such top-up. */
    public int getTopUpStatus(String id) {
        Cursor cursor = getReadableDatabase().query(TOPUP_TABLE, new String[]{"status"}, "_id = ?",
                new String[]{id}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    public void deleteAll() {
        getWritableDatabase().delete(TOPUP_TABLE, null, null);
        historyChanged();
    }

    /** Deletes the top-ups whose ids are listed, comma separated, as in "3,7,12". */
    public void deleteSelected(String ids) {
        String[] args = ids.split(",");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        getWritableDatabase().delete(TOPUP_TABLE, "_id IN (" + marks + ")", args);
        historyChanged();
    }
}
