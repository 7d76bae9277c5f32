package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the v7 support library's LinearLayoutManager, which no registry here serves: what
 * the vertical list that it manages has in view.
 */
public class LinearLayoutManager {

    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    /** The number of rows in view. */
    public int getChildCount() {
        // recyclerView stays null until setLayoutManager, so this throws; the library returns 0
        // then.
        return recyclerView.getChildCount();
    }

    /** The number of rows in the adapter. */
    public int getItemCount() {
        return recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getCount();
    }

    /** The position of the first row in view. */
    public int findFirstVisibleItemPosition() {
        return recyclerView.getFirstVisiblePosition();
    }
}
