package com.evvevan.messenger.ui.drawing.command;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws a rectangle with the starting point and the end point as opposite corners.
 * <p>
 */
public class Rectangle extends Command
{
    public Rectangle(Paint paint, float startX, float startY){
        super(paint, startX, startY);
    }

    @Override
    public void execute(Canvas canvas){
        // min and max order the corners, so the rectangle shows whichever way the drag went.
        canvas.drawRect(Math.min(startX, stopX), Math.min(startY, stopY),
                        Math.max(startX, stopX), Math.max(startY, stopY), paint);
    }
}
