package com.evvevan.messenger.ui.drawing.command;

import android.graphics.Canvas;

/**
 * A pseudo-command that puts a filter into the undo/redo stack. It draws nothing itself.
 * <p>
 */
public class Filter extends Command
{
    /**
     * Needs no paint or coordinates because execute draws nothing.
     */
    public Filter(){
        super(null, 0.0f, 0.0f);
    }

    /** Does nothing */
    @Override
    public void execute(Canvas canvas){}

    @Override
    public boolean isFilter(){
        return true;
    }
}
