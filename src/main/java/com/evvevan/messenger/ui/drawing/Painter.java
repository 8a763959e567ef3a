/*
 * Keeps one shared drawing session that turns touch gestures into shape commands, chosen by the
 * current mode and built from a template paint whose size, color and mode are loaded from Prefs.
 * Finished commands go on an active list that paint() replays in order. Undo and redo move the
 * last command between the active and inactive lists. Starting a stroke or pushing a filter
 * empties the inactive list, so redo cannot restore an abandoned branch. The listener hears about
 * every finished stroke, filter push, undo and redo.
 */
package com.evvevan.messenger.ui.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import androidx.annotation.IntDef;
import android.view.MotionEvent;

import com.evvevan.messenger.R;
import com.evvevan.messenger.ui.drawing.command.Circle;
import com.evvevan.messenger.ui.drawing.command.Command;
import com.evvevan.messenger.ui.drawing.command.Filter;
import com.evvevan.messenger.ui.drawing.command.Line;
import com.evvevan.messenger.ui.drawing.command.Pen;
import com.evvevan.messenger.ui.drawing.command.Rectangle;
import com.evvevan.messenger.util.Prefs;
import com.evvevan.messenger.util.library.Res;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.LinkedList;

/**
 * This class contains the drawing logic and holds the list of executed commands. The executed commands are needed for
 * undo/redo, switching modes and draw colors, sizes per interaction.
 */
public class Painter
{

    public static final int PEN = 0;

    public static final int LINE = 1;

    public static final int RECTANGLE = 2;

    public static final int CIRCLE = 3;

    public static final int SIZE_DEFAULT = Res.getDimensionPixelSize(R.dimen.painter_paint_stroke_default);
    public static final int SIZE_MIN = Res.getDimensionPixelSize(R.dimen.painter_paint_stroke_min);
    public static final int SIZE_MAX = Res.getDimensionPixelSize(R.dimen.painter_paint_stroke_max);

    private static Painter instance;

    // Each command keeps its own copy of the paint settings
    private Command currentCommand;
    /**
     * Insertion order is drawing order, and the last element is the one undo removes.
     */
    private LinkedList<Command> activeCommands = new LinkedList<>();
    /**
     * Undone commands, newest at the end, so redo restores them in the reverse order they were
     * undone.
     */
    private LinkedList<Command> inactiveCommands = new LinkedList<>();

    /**
     * Template paint; setColor and setSize only affect commands started after the change, because
     * each command copies it when built.
     */
    private Paint paint = new Paint();
    private Paint emptyPaint;

    private OnStateChanged listener;

    private float size;

    @PainterMode
    private int mode;


    /**
     * Later calls rerun init, which reloads size, mode and color from Prefs but keeps the command
     * lists and the listener, so an earlier drawing survives.
     */
    public static Painter getInstance(){
        if(instance == null){
            instance = new Painter();
        }else{
            instance.init();
        }
        return instance;
    }

    private Painter(){
        // Create original painter and keep it for future opertion sessions
        paint.setAntiAlias(true);
        paint.setDither(true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        emptyPaint = new Paint();
        emptyPaint.setColor(Res.getColor(android.R.color.transparent));

        init();
    }

    /**
     * Called from the constructor, getInstance and clear; it writes the saved stroke width and
     * color into whatever paint is current, including one set through setPaint.
     */
    private void init(){
        // Init save settings
        size = Prefs.getPainterSize();
        mode = Prefs.getPainterMode();

        paint.setStrokeWidth(size);
        paint.setColor(Prefs.getPainterColor());
    }

    public void setListener(OnStateChanged listener){
        this.listener = listener;
    }

    /**
     * MOVE, UP and CANCEL dereference currentCommand, so they expect a preceding DOWN. The
     * listener is only told once the gesture ends.
     */
    public void onTouch(MotionEvent event){
        float x = event.getX();
        float y = event.getY();

        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                currentCommand = newCommand(x, y);
                activeCommands.addLast(currentCommand);

                // A new stroke discards redo history: after undoing two strokes and drawing a
                // third, neither undone stroke can be redone.
                inactiveCommands.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                currentCommand.update(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
            // Cancel is treated like a release, so an interrupted gesture keeps its stroke.
            case MotionEvent.ACTION_UP:
                currentCommand.end(x, y);

                currentCommand = null;

                if(listener != null){
                    listener.onStateChanged();
                }
        }
    }

    public void paint(Canvas canvas){
        for(Command command : activeCommands){
            command.execute(canvas);
        }

        // With at most one command, also draw an invisible point
        if(activeCommands.size() <= 1){
            canvas.drawPoint(0, 0, emptyPaint);
        }
    }

    /**
     * Only a marker is recorded; onFilterApply is not called here, only when a filter is redone.
     */
    public void onFilter(){
        activeCommands.addLast(new Filter());
        inactiveCommands.clear();

        if(listener != null){
            listener.onStateChanged();
        }
    }

    /**
     * Does nothing without a listener, even when canUndo is true. Example: active [Pen, Filter]
     * leads to onFilterCancel, Filter moving to the inactive list, then onStateChanged.
     */
    public void undo(){
        // Move to inactive stack
        if(canUndo() && listener != null){
            Command command = activeCommands.removeLast();

            // Just notify
            if(command.isFilter()){
                listener.onFilterCancel();
            }

            inactiveCommands.addLast(command);

            listener.onStateChanged();
        }
    }

    /**
     * Mirrors undo: with inactive [Filter], it calls onFilterApply, makes the filter active again,
     * then calls onStateChanged.
     */
    public void redo(){
        // Move from inactive to active stack
        if(canRedo() && listener != null){
            Command command = inactiveCommands.removeLast();

            if(command.isFilter()){
                listener.onFilterApply();
            }

            activeCommands.addLast(command);

            listener.onStateChanged();
        }
    }

    public boolean canUndo(){
        return !activeCommands.isEmpty();
    }

    public boolean canRedo(){
        return !inactiveCommands.isEmpty();
    }

    /**
     * True even when the only active command is a filter marker.
     */
    public boolean needToSave(){
        return canUndo();
    }

    /**
     * Because the setters persist to Prefs, init restores the most recently chosen size, mode and
     * color rather than the defaults.
     */
    public void clear(){
        activeCommands.clear();
        inactiveCommands.clear();

        currentCommand = null;

        init();
    }

    /**
     * Commands already created keep their own copies and are not affected by the replacement.
     */
    public void setPaint(Paint paint){
        this.paint = paint;
    }

    @PainterMode
    public int getMode(){
        return mode;
    }

    /**
     * Takes effect at the next ACTION_DOWN, and is persisted so later sessions start in this mode.
     */
    public void setMode(@PainterMode int mode){
        this.mode = mode;

        Prefs.setPainterMode(mode);
    }

    public float getSize(){
        return size;
    }

    public void setSize(float size){
        this.size = size;
        paint.setStrokeWidth(size);

        Prefs.setPainterSize(size);
    }

    public int getColor(){
        return paint.getColor();
    }

    public void setColor(int color){
        paint.setColor(color);

        Prefs.setPainterColor(color);
    }

    /**
     * Returns null for any mode value outside the four declared constants.
     */
    private Command newCommand(float startX, float startY){
        Command command = null;

        switch(mode){
            case PEN:
                command = new Pen(paint, startX, startY);
                break;
            case LINE:
                command = new Line(paint, startX, startY);
                break;
            case RECTANGLE:
                command = new Rectangle(paint, startX, startY);
                break;
            case CIRCLE:
                command = new Circle(paint, startX, startY);
                break;
            default:
        }

        return command;
    }

    /** Defines operation modes (pen, line, rectangle, circle) */
    @IntDef({PEN, LINE, RECTANGLE, CIRCLE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PainterMode {}

    /** Fires when the available options are changed (e.g., user undo's something) */
    public interface OnStateChanged
    {
        /**
         * Fired after a stroke ends, a filter is pushed, or an undo or redo succeeds.
         */
        public void onStateChanged();

        /**
         * Only undo and redo trigger these, when the moved command is a filter marker.
         */
        public void onFilterApply();
        public void onFilterCancel();
    }
}
