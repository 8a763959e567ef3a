package com.evvevan.messenger.ui.drawing.command;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws a line from the starting point to the end point.
 * <p>
 */
public class Line extends Command
{
    /**
     * Stop starts equal to start, so before any move the line has zero length.
     */
    public Line(Paint paint, float startX, float startY){
        super(paint, startX, startY);
    }

    @Override
    public void execute(Canvas canvas){
        canvas.drawLine(startX, startY, stopX, stopY, paint);
    }
}
