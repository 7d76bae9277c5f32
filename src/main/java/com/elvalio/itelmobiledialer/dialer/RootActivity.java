package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;

public class RootActivity extends Activity {

    /**
     * Whether the app runs on the demo account instead of the user's own.
     */
    public static boolean useDemoAccount = false;
}
