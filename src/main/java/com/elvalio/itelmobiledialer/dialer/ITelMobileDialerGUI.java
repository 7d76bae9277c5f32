package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;

public class ITelMobileDialerGUI extends Activity {

    /**
     * The balance text that the switch last reported, shown in the screens' headers.
     */
    public static String balanceText = "";
}
