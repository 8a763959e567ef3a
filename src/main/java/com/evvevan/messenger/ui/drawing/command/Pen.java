package com.evvevan.messenger.ui.drawing.command;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Draws a line that follows finger/mouse movements. Logically executed by a press-move-release scheme. Draws the line
 * while press-move. When a mouse/finger is moved, the current point is added to the path.
 * Whereas the final release method finishes the algorithm.
 * <p/>
 */
public class Pen extends Command
{
    private Path path;

    // Last point added to the path
    private float previousX;
    private float previousY;

    public Pen(Paint paint, float startX, float startY){
        super(paint, startX, startY);

        this.path = new Path();
        // Move logical 'pen' to first point
        path.moveTo(startX, startY);
    }

    @Override
    public void update(float x, float y){
        super.update(x, y);

        // Only moves of more than DELTA on either axis are added; e.g. with DELTA 5, a move from
        // x=10 to x=14 is skipped.
        if(Math.abs(x - previousX) > DELTA || Math.abs(y - previousY) > DELTA){
            // Logical beginning of line adding
            path.lineTo(x, y);
            // Moving to each new point makes every segment start where the last one ended.
            path.moveTo(x, y);

            previousX = x;
            previousY = y;
        }
    }

    @Override
    public void end(float x, float y){
        super.end(x, y);

        // Drop the path if the finger barely moved, wherever it was released
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        if(bounds.width() < DELTA && bounds.height() < DELTA){
            path = null;
        }
    }

    @Override
    public void execute(Canvas canvas){
        // Paint the whole path
        if(path != null){
            canvas.drawPath(path, paint);
        }else{
            // If not valid path - draw point (without movement just press-release)
            canvas.drawPoint(startX, startY, paint);
        }
    }
}
