package com.evvevan.messenger.ui.drawing.command;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Base class for all objects that draw the specific points on canvas (point, line, circle, rectangle).
 * <p>
 */
public abstract class Command
{
    /**
     * Minimum movement in pixels along an axis before Pen adds a point or keeps a path.
     */
    protected static final float DELTA = 5.0f;

    protected Paint paint;

    protected float startX;
    protected float startY;

    protected float stopX;
    protected float stopY;

    public Command(Paint paint, float startX, float startY){
        // To keep paint unique for this command
        if(paint != null) {
            this.paint = new Paint(paint);
        }
        this.startX = startX;
        this.startY = startY;

        // Until any move occurred
        this.stopX = startX;
        this.stopY = startY;
    }

    public abstract void execute(Canvas canvas);

    /**
     * Subclasses that override this must call super so stopX and stopY stay current.
     */
    public void update(float x, float y){
        // Update temporary points according to finger/mouse
        stopX = x;
        stopY = y;
    }

    public void end(float x, float y){}

    public boolean isFilter(){
        return false;
    }
}
