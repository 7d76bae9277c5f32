package com.elvalio.itelmobiledialer.data;

import android.content.ContentValues;
import android.content.Context;

import com.elvalio.itelmobiledialer.database.CallLogManager;

/**
 * The log of sent messages and files, kept in the message log table of CallLogManager.
 */
public class MessageStore {

    private final CallLogManager log;

    private MessageStore(CallLogManager log) {
        this.log = log;
    }

    public static MessageStore getInstance(Context context) {
        return new MessageStore(CallLogManager.getInstance(context));
    }

    public long insertMessage(MessageEntry entry) {
        ContentValues values = new ContentValues();
        values.put("time", entry.time);
        values.put("number", entry.number);
        values.put("group_id", "");
        values.put("read", entry.readFlag);
        values.put("content", entry.content);
        values.put("message", entry.message);
        values.put("message_type", entry.type);
        values.put("call_id", entry.callId);
        values.put("status", entry.deliveryStatus);
        return log.getWritableDatabase().insert(CallLogManager.MESSAGE_TABLE, null, values);
    }

    public void updateStatus(String callId, short status) {
        log.updateStatus(callId, status);
    }
}
