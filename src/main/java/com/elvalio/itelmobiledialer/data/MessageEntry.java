package com.elvalio.itelmobiledialer.data;

/**
 * A message or file that this side sends; deliveryStatus is -1 queued, 100 sending, 200 sent and
 * 404 failed.
 */
public class MessageEntry {
    public long time;
    public String number;
    public String message;
    public int type;
    public String content;
    public int readFlag;
    public String callId;
    public int deliveryStatus;
}
