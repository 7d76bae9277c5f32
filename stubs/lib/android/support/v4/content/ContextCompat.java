package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat, which the support-v4 release served here
 * (r7) does not have yet: the colour lookup that the app calls.
 */
public class ContextCompat {

    public static int getColor(Context context, int id) {
        // Calls Context.getColor, which needs API 23; the library falls back to Resources.getColor
        // below it.
        return context.getColor(id);
    }
}
