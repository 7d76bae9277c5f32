package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Fabric, which no registry here serves, with the names as the app calls them: it
 * keeps the kits that the app starts.
 */
public class c {

    private static c instance;
    private final List<Object> kits;

    private c(Object... kits) {
        this.kits = Arrays.asList(kits);
    }

    /** Starts Fabric with the given kits. */
    public static synchronized c a(Context context, Object... kits) {
        instance = new c(kits);
        return instance;
    }
}
