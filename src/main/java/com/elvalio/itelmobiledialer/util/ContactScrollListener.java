package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Tracks the scroll state of a contact list, whose rows skip their photos while it flings. When a
 * fling settles, the adapter is refreshed so that the skipped photos are shown.
 */
public class ContactScrollListener implements AbsListView.OnScrollListener {

    private final BaseAdapter adapter;
    private int scrollState = SCROLL_STATE_IDLE;

    public ContactScrollListener(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public int getScrollState() {
        return scrollState;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int newState) {
        // The old state is compared before it is overwritten. A fling that ends in either idle or
        // touch scroll counts as settled, so the rows redraw with their photos.
        boolean settled = scrollState == SCROLL_STATE_FLING && newState != SCROLL_STATE_FLING;
        scrollState = newState;
        if (settled) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
