package com.evvevan.messenger.ui.drawing.command;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws a circle from the starting point to the end point.
 * <p/>
 */
public class Circle extends  Command
{
    private float radius;

    public Circle(Paint paint, float startX, float startY)
    {
        super(paint, startX, startY);
    }

    @Override
    public void update(float x, float y)
    {
        super.update(x, y);

        // The radius is worked out only on move, so a press-release with no move leaves it 0.
        radius = getRadius();
    }

    @Override
    public void execute(Canvas canvas)
    {
        canvas.drawCircle(startX, startY, radius, paint);
    }

    private float getRadius(){
        float result = 0;

        // JIC, ensure some touch has been occurred
        if(stopX > 0 && stopY > 0){
            // Distance from the centre at the start point; e.g. a 3 by 4 offset gives 5.
            result = (float)  Math.hypot(Math.abs(startX - stopX), Math.abs(startY - stopY));
        }

        return result;
    }
}
