/*
 * A vertical panel with a backspace button on top and a grid of every emoji below it, both
 * reporting to one listener. The grid's cells come from the code array, taken once from
 * Emoji.getSmileys, and show the bitmap from Emoji.getBitmap; a click sends the code at that
 * position.
 */
package com.evvevan.messenger.ui.emoji;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The emoji panel shown in place of the keyboard: a grid of every emoji and a backspace key.
 */
public class EmojiView extends LinearLayout {

    public interface Listener {
        void onBackspace();

        void onEmojiSelected(String emoji);
    }

    /**
     * Copied at construction in map order, so a grid position maps to the same code in getView and
     * onItemClick.
     */
    private final String[] codes = Emoji.getSmileys().keySet().toArray(new String[0]);
    private final GridView grid;
    /**
     * Null until setListener; clicks before then are ignored.
     */
    private Listener listener;

    public EmojiView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        ImageButton backspace = new ImageButton(context);
        backspace.setImageResource(android.R.drawable.ic_input_delete);
        backspace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBackspace();
                }
            }
        });
        LayoutParams backspaceParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        backspaceParams.gravity = Gravity.END;
        // Added before the grid so it sits above it, at the end side.
        addView(backspace, backspaceParams);

        grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(Utilities.dp(45));
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return codes.length;
            }

            @Override
            public Object getItem(int position) {
                return codes[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = (ImageView) convertView;
                // Only new cells get size and padding; recycled ones keep theirs and just get a
                // new bitmap.
                if (view == null) {
                    view = new ImageView(parent.getContext());
                    view.setLayoutParams(new GridView.LayoutParams(Utilities.dp(45), Utilities.dp(45)));
                    view.setPadding(Utilities.dp(6), Utilities.dp(6), Utilities.dp(6), Utilities.dp(6));
                }
                // A code not cached yet is decoded here, on the thread that lays out the grid.
                view.setImageBitmap(Emoji.getBitmap(codes[position]));
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onEmojiSelected(codes[position]);
                }
            }
        });
        // Height 0 with weight 1 lets the grid fill all space left under the backspace button.
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void invalidateViews() {
        // Redraws the visible cells, so bitmaps cached since the last layout show up.
        grid.invalidateViews();
    }
}
