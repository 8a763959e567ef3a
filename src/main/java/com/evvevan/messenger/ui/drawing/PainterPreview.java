/*
 * A view showing a filled circle centred in itself; setColor and setSize change the paint and
 * diameter and ask for a redraw.
 */
package com.evvevan.messenger.ui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the painter's current colour and stroke size as a dot of that colour and diameter.
 */
public class PainterPreview extends View
{
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The diameter in pixels; until setSize is called it is 0, giving a zero radius.
     */
    private float size;

    public PainterPreview(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void setColor(int color){
        paint.setColor(color);
        invalidate();
    }

    public float getSize(){
        return size;
    }

    public void setSize(float size){
        this.size = size;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas){
        // The radius is half the size, so a size of 20 draws a dot 20 pixels across.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2f, paint);
    }
}
