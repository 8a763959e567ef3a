package com.evvevan.messenger.util.library;

import android.content.ContentResolver;
import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Several cursors read as one, their rows merged by a column: newest first by a number
 * ({@code SortCursor(cursors, column, Long.class)}) or ascending by text. Null cursors are
 * skipped; the columns are those of the cursor that holds the current row.
 */
public class SortCursor extends AbstractCursor {

    private final List<Cursor> cursors = new ArrayList<Cursor>();
    /** For each merged row: the index of its cursor and its position there. */
    private final List<int[]> rows = new ArrayList<int[]>();
    private Cursor current;

    public SortCursor(Cursor[] cursors, String column) {
        this(cursors, column, String.class);
    }

    public SortCursor(Cursor[] cursors, final String column, final Class<?> type) {
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                this.cursors.add(cursor);
            }
        }
        for (int i = 0; i < this.cursors.size(); i++) {
            Cursor cursor = this.cursors.get(i);
            for (int position = 0; position < cursor.getCount(); position++) {
                rows.add(new int[]{i, position});
            }
        }
        final boolean numeric = Long.class.equals(type);
        Collections.sort(rows, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                if (numeric) {
                    long first = getLong(a, column);
                    long second = getLong(b, column);
                    return first > second ? -1 : first < second ? 1 : 0;
                }
                return getString(a, column).compareToIgnoreCase(getString(b, column));
            }
        });
        current = this.cursors.isEmpty() ? null : this.cursors.get(0);
    }

    private Cursor moveTo(int[] row) {
        Cursor cursor = cursors.get(row[0]);
        cursor.moveToPosition(row[1]);
        return cursor;
    }

    private long getLong(int[] row, String column) {
        Cursor cursor = moveTo(row);
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getLong(index);
    }

    private String getString(int[] row, String column) {
        Cursor cursor = moveTo(row);
        int index = cursor.getColumnIndex(column);
        String value = index < 0 ? null : cursor.getString(index);
        return value == null ? "" : value;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        if (newPosition < 0 || newPosition >= rows.size()) {
            return false;
        }
        current = moveTo(rows.get(newPosition));
        return true;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public String[] getColumnNames() {
        return current == null ? new String[0] : current.getColumnNames();
    }

    @Override
    public int getColumnIndex(String columnName) {
        return current == null ? -1 : current.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        if (current == null) {
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        }
        return current.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getString(int column) {
        return current.getString(column);
    }

    @Override
    public short getShort(int column) {
        return current.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return current.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return current.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return current.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return current.getDouble(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return current.getBlob(column);
    }

    @Override
    public int getType(int column) {
        return current.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return current.isNull(column);
    }

    @Override
    public void close() {
        for (Cursor cursor : cursors) {
            cursor.close();
        }
        super.close();
    }

    /** A merge dropped for a newer one leaves the cursors it shares with that one open. */
    @Override
    protected void finalize() {
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        for (Cursor cursor : cursors) {
            cursor.registerContentObserver(observer);
        }
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        for (Cursor cursor : cursors) {
            cursor.unregisterContentObserver(observer);
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        for (Cursor cursor : cursors) {
            cursor.registerDataSetObserver(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        for (Cursor cursor : cursors) {
            cursor.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public void setNotificationUri(ContentResolver resolver, Uri uri) {
        for (Cursor cursor : cursors) {
            cursor.setNotificationUri(resolver, uri);
        }
    }
}
