package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the v7 support library's LinearLayoutManager, with the member names as the app
 * calls them: what the vertical list that it manages has in view.
 */
public class LinearLayoutManager {

    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    /** The number of rows in view. */
    public int v() {
        return recyclerView.getChildCount();
    }

    /** The number of rows in the adapter. */
    public int F() {
        return recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getCount();
    }

    /** The position of the first row in view. */
    public int m() {
        return recyclerView.getFirstVisiblePosition();
    }
}
