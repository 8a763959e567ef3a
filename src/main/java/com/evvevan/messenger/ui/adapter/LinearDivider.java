/*
 * Draws a line between consecutive items of a RecyclerView laid out by a linear layout manager,
 * vertical or horizontal, and reserves room for that line around each item. getItemOffsets adds
 * half the divider thickness on both sides of every item. onDraw strokes a line centred in the gap
 * after each visible child except the adapter's last item. Holders that implement Dividable can
 * skip their own line, and setPadding shortens the lines at their ends.
 */
package com.evvevan.messenger.ui.adapter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import androidx.annotation.IntDef;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This is a divider for recycler view linear layout manager.
 */
public class LinearDivider extends RecyclerView.ItemDecoration {

    /**
     * Returning false suppresses the line after that holder's item; holders that don't implement
     * this interface always get one.
     */
    public interface Dividable {
        boolean showDivider();
    }

    public static final int HORIZONTAL_LIST = LinearLayoutManager.HORIZONTAL;
    public static final int VERTICAL_LIST = LinearLayoutManager.VERTICAL;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ HORIZONTAL_LIST, VERTICAL_LIST })
    public @interface DividerOrientation {}

    private Paint paint;
    private int dividerHeight;
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;
    private int orientation;

    /**
     * height is used both as the stroke width and, through getItemOffsets, as the space reserved
     * between items.
     */
    public LinearDivider(@DividerOrientation int orientation, int height, int color) {
        this.orientation = orientation;
        this.dividerHeight = height;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(height);
        paint.setColor(color);
    }

    // set padding to divider
    public void setPadding(int start, int end) {
        if (orientation == VERTICAL_LIST) {
            paddingLeft = start;
            paddingRight = end;
        } else {
            paddingTop = start;
            paddingBottom = end;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == VERTICAL_LIST) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        int itemsAmount = parent.getChildCount();

        //draw divider for each item excluding last item
        for (int childIndex = 0; childIndex < itemsAmount; ++childIndex) {
            View child = parent.getChildAt(childIndex);

            //Exclude LAST ITEM
            int viewPosition = parent.getChildPosition(child);
            // Positions are compared with the adapter's item count, so only the last adapter item
            // goes without a line, even when other children are on screen. parent must have an
            // adapter.
            if (viewPosition < parent.getAdapter().getItemCount() - 1) {
                RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);

                if (showDivider(viewHolder)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // we calculate this way in order to draw divider across the child line
                    int y = child.getBottom() + params.bottomMargin + (dividerHeight / 2);

                    // Example: a child bottom of 200, a bottomMargin of 0 and a height of 4 give y
                    // = 202. Its 2 px bottom offset and the next item's 2 px top offset make the
                    // gap 200..204, which the 4 px stroke centred at 202 fills.
                    c.drawLine(paddingLeft, y, parent.getWidth() - paddingRight, y, paint);
                }
            }
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        int itemsAmount = parent.getChildCount();

        //draw divider for each item excluding last item
        for (int childIndex = 0; childIndex < itemsAmount; ++childIndex) {
            View child = parent.getChildAt(childIndex);

            //Exclude LAST ITEM
            int viewPosition = parent.getChildPosition(child);
            if (viewPosition < parent.getAdapter().getItemCount() - 1) {
                RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);

                if (showDivider(viewHolder)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // we calculate this way in order to draw divider across the child line
                    int x = child.getRight() + params.rightMargin + (dividerHeight / 2);

                    // Same geometry turned sideways: x sits half a divider past the child's right
                    // edge plus margin, and the line runs between the top and bottom insets.
                    c.drawLine(x, paddingTop, x, parent.getHeight() - paddingBottom, paint);
                }
            }
        }
    }

    // return true; if current view holder needs dividing, else false
    private boolean showDivider(RecyclerView.ViewHolder viewHolder) {
        // Defaults to showing the divider when the holder doesn't implement Dividable.
        boolean result = true;

        if (viewHolder instanceof LinearDivider.Dividable) {
            Dividable dividable = (Dividable) viewHolder;

            result = dividable.showDivider();
        }
        return result;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Integer division: a height of 5 gives 2 px per side, so the gap is 4 px under a 5 px
        // stroke. The offsets are applied to every item, the first and last included.
        final int offset = dividerHeight / 2;
        if (orientation == VERTICAL_LIST) {
            // offset outRect
            outRect.set(0, offset, 0, offset);
        } else {
            // offset outRect
            outRect.set(offset, 0, offset, 0);
        }
    }
}
