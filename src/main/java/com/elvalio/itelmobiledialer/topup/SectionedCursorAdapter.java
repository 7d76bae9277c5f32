package com.elvalio.itelmobiledialer.topup;

import android.database.Cursor;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.BaseAdapter;

import java.text.DateFormat;
import java.util.Date;

/**
 * A list of a cursor's rows, sorted by a date column, with a header before each day's rows.
 * Positions count headers and rows together: sectionHeaders holds the text of each header
 * position, and sectionOffsets, for each row position, the number of headers before it, so that
 * the row's cursor position is its list position less that number.
 */
public abstract class SectionedCursorAdapter extends BaseAdapter {

    protected SparseIntArray sectionOffsets = new SparseIntArray();
    protected SparseArray<String> sectionHeaders = new SparseArray<String>();
    private int count;

    public SectionedCursorAdapter(Cursor cursor, String dateColumn) {
        setCursor(cursor, dateColumn);
    }

    /** Rebuilds the headers and offsets from the cursor's rows. */
    public void setCursor(Cursor cursor, String dateColumn) {
        sectionOffsets.clear();
        sectionHeaders.clear();
        count = 0;
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        String lastDay = null;
        int column = cursor.getColumnIndex(dateColumn);
        // moveToPosition returns false past the last row, so an empty cursor leaves count at 0.
        for (int row = 0; cursor.moveToPosition(row); row++) {
            // Days are compared as formatted text in the default locale and time zone. Rows that
            // are not sorted by date repeat a day's header.
            String day = dayFormat.format(new Date(cursor.getLong(column)));
            if (!day.equals(lastDay)) {
                sectionHeaders.put(count++, day);
                lastDay = day;
            }
            // For rows on days A, A, B the positions are: 0 header A, 1 and 2 rows (offset 1), 3
            // header B, 4 row (offset 2). Position 4 is cursor row 4 - 2 = 2.
            sectionOffsets.put(count++, sectionHeaders.size());
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Only the position is returned. Subclasses map it to a header or a cursor row.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // This must match the two values getItemViewType returns.
        return 2;
    }

    /** 0 for a row, 1 for a header. */
    @Override
    public int getItemViewType(int position) {
        return sectionHeaders.get(position) != null ? 1 : 0;
    }
}
