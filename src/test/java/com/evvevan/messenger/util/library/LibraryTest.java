/*
 * Tests SortCursor, which merges several cursors into one ordered view, and
 * CursorRecyclerAdapter's two ways of replacing its cursor, using in-memory MatrixCursors. Running
 * with a plain Application keeps the app's own Application class out of these tests.
 */
package com.evvevan.messenger.util.library;

import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryTest {

    @Test
    public void sortCursorMergesNewestFirstAndAnswersColumnsOfTheCurrentRow() {
        MatrixCursor phone = new MatrixCursor(new String[]{"_id", "date"});
        phone.addRow(new Object[]{1, 100L});
        phone.addRow(new Object[]{2, 300L});
        MatrixCursor messenger = new MatrixCursor(new String[]{"_id", "account_type", "date"});
        messenger.addRow(new Object[]{3, 2, 200L});

        // The null entry is skipped: the count is 2 + 1 = 3, and rows are ordered by the date
        // column read as Long.
        SortCursor cursor = new SortCursor(new Cursor[]{phone, null, messenger}, "date", Long.class);

        assertEquals(3, cursor.getCount());
        long[] dates = new long[3];
        boolean[] messengerRow = new boolean[3];
        // Stops when moveToPosition returns false past the last row.
        for (int i = 0; cursor.moveToPosition(i); i++) {
            dates[i] = cursor.getLong(cursor.getColumnIndex("date"));
            // Column lookups follow the current row's source cursor: only the messenger cursor has
            // account_type, so the index is found only on its row, the one dated 200.
            messengerRow[i] = cursor.getColumnIndex("account_type") >= 0;
        }
        assertEquals(300L, dates[0]);
        assertEquals(200L, dates[1]);
        assertEquals(100L, dates[2]);
        assertFalse(messengerRow[0]);
        assertTrue(messengerRow[1]);
        cursor.close();
        // Closing the merged cursor closes each of its sources.
        assertTrue(phone.isClosed() && messenger.isClosed());
    }

    @Test
    public void sortCursorByTextIsAscending() {
        MatrixCursor first = new MatrixCursor(new String[]{"display_name"});
        first.addRow(new Object[]{"bob"});
        MatrixCursor second = new MatrixCursor(new String[]{"display_name"});
        second.addRow(new Object[]{"Carol"});
        second.addRow(new Object[]{"alice"});

        // Without a type, the column is compared as text, ignoring case: a case-sensitive order
        // would put "Carol" before "alice", since 'C' sorts before 'a'.
        SortCursor cursor = new SortCursor(new Cursor[]{first, second}, "display_name");

        StringBuilder names = new StringBuilder();
        while (cursor.moveToNext()) {
            names.append(cursor.getString(0)).append(' ');
        }
        assertEquals("alice bob Carol ", names.toString());
    }

    @Test
    public void swapKeepsTheOldCursorOpenAndChangeClosesIt() {
        MatrixCursor first = new MatrixCursor(new String[]{"name"});
        first.addRow(new Object[]{"a"});
        first.addRow(new Object[]{"b"});
        MatrixCursor second = new MatrixCursor(new String[]{"name"});
        second.addRow(new Object[]{"c"});
        // Binding does nothing, because the test only checks items and counts.
        CursorRecyclerAdapter<RecyclerView.ViewHolder> adapter = new CursorRecyclerAdapter<RecyclerView.ViewHolder>(first) {
            @Override
            public void onBindViewHolderCursor(RecyclerView.ViewHolder holder, Cursor cursor) {
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }
        };

        // getItem returns the cursor moved to that row, so column 0 reads the second row's "b".
        assertEquals("b", ((Cursor) adapter.getItem(1)).getString(0));
        // swapCursor hands back the old cursor and leaves it open for the caller.
        assertSame(first, adapter.swapCursor(second));
        assertFalse(first.isClosed());
        assertEquals(1, adapter.getItemCount());

        // changeCursor closes the cursor it replaces, here the one-row second.
        adapter.changeCursor(first);
        assertTrue(second.isClosed());
        assertEquals(2, adapter.getItemCount());
    }
}
