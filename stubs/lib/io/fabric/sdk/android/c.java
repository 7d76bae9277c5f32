package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, which no registry here serves, with the names as the app calls them: the
 * app starts it with its kits, which the stand-in has no work for.
 */
public class c {

    /** Starts Fabric with the given kits. */
    public static synchronized c a(Context context, Object... kits) {
        return new c();
    }
}
