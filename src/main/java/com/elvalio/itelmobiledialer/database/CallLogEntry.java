package com.elvalio.itelmobiledialer.database;

/**
 * One row of the message log: a message or file sent to or received from a number.
 */
public class CallLogEntry {
    public long time;
    public String number;
    public String groupId;
    public int read;
    public String content;
    public int messageType;
    public String callId;
    public int status;
}
