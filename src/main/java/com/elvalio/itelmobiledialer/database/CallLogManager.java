package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The dialer's log database: the message log of sent and received messages and files.
 */
public class CallLogManager extends SQLiteOpenHelper {

    public static final String MESSAGE_TABLE = "message_log";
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
}
