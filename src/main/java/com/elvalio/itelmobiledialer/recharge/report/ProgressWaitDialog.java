/*
 * Shows a progress dialog with the given message that the user cannot cancel.
 */
package com.elvalio.itelmobiledialer.recharge.report;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressWaitDialog extends ProgressDialog {
    public ProgressWaitDialog(Context context, String message) {
        super(context);
        setCancelable(false);
        setMessage(message);
    }
}
