package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads a cursor in the background like the support CursorLoader; subclasses query in
 * loadInBackground and hand the cursor to setupCursor, after which a change notified on its uri
 * loads it again.
 */
public abstract class TopUpCursorLoader extends AsyncTaskLoader<Cursor> {

    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    public TopUpCursorLoader(Context context) {
        super(context);
    }

    /** Watches the cursor: a change notified on uri reloads. */
    public void setupCursor(Cursor cursor, Uri uri) {
        cursor.registerContentObserver(observer);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }

    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
