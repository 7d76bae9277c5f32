package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, which no registry here serves: the app starts it with its kits, which the
 * stand-in has no work for.
 */
public class Fabric {

    /** Starts Fabric with the given kits. */
    public static synchronized Fabric with(Context context, Object... kits) {
        // Starts no kits and gives a new instance on each call, unlike Fabric.
        return new Fabric();
    }
}
