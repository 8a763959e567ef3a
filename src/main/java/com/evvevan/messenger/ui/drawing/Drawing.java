/*
 * A view that hands drawing and touch to a Painter: onDraw asks it to paint the canvas, and each
 * touch is passed to it and followed by a redraw.
 */
package com.evvevan.messenger.ui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The surface over the background picture: draws the painter's commands and hands it the touches.
 */
public class Drawing extends View
{
    private Painter painter;

    public Drawing(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void setPainter(Painter painter){
        this.painter = painter;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas){
        if(painter != null){
            painter.paint(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        if(painter == null){
            // Without a painter the touch is not consumed and goes to the views underneath.
            return false;
        }
        painter.onTouch(event);
        invalidate();
        // Consuming the down event keeps the move and up events of the gesture coming here.
        return true;
    }
}
