package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;

/**
 * The conversation screen. Only the state that the file transfer reads is here: whether the
 * screen is open, and with which number or group.
 */
public class SendMessageActivity extends Activity {
    public static boolean isActive = false;
    public static String currentNumber = "";
    public static String currentGroupId = "";
}
