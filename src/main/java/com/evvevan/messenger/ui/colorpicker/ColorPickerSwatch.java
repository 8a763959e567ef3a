/*
 * A round colour swatch view: the constructor sets the view's selected state, onDraw paints a
 * filled circle plus a white ring when selected, and clicks go to the listener.
 */
package com.evvevan.messenger.ui.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * One colour of the picker: a dot of that colour, ringed when it is the selected one. A click
 * reports the colour to the listener.
 */
public class ColorPickerSwatch extends View implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int color;
    private final OnColorSelectedListener listener;
    /**
     * One Paint serves both fill and ring, so onDraw sets style and colour again on every draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;
        setSelected(checked);
        setOnClickListener(this);
    }

    @Override protected void onDraw(Canvas canvas) {
        // The radius comes from the shorter side: a 40 by 40 swatch gets radius 20, a ring of
        // radius 10 and stroke width 4.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        if (isSelected()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius / 5);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius / 2, paint);
        }
    }

    @Override public void onClick(View v) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
    }
}
