/*
 * Tests DrawingFragment inside a small Host activity that has a 120-pixel toolbar and a content
 * frame below it. Setup writes a known picture to disk, opens the fragment on it over a
 * placeholder fragment and waits for the background image to load. Tests choose tools by clicking
 * ids in the support action bar's custom view and draw with synthetic touch sequences through
 * drag. They then render only the drawing view into a bitmap and check single pixels, so empty
 * areas read as 0 and not as the picture. Painter is reached through getInstance, so its colour,
 * size and undo history are shared with the fragment.
 */
package com.evvevan.messenger.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evvevan.messenger.R;
import com.evvevan.messenger.ui.attachment.AttachmentManager;
import com.evvevan.messenger.ui.drawing.Painter;
import com.evvevan.messenger.util.library.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

import static com.evvevan.messenger.ui.MessengerChatsTest.await;
import static com.evvevan.messenger.ui.MessengerChatsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingFragmentTest {

    /**
     * A minimal AppCompat host that offers the two ids the fragment uses, R.id.toolbar and
     * R.id.fragment; GiphyFragmentsTest reuses it too.
     */
    public static class Host extends AppCompatActivity {
        @Override protected void onCreate(Bundle state) {
            // The theme is set before super.onCreate so that the AppCompat widgets inflate with
            // it.
            setTheme(R.style.AppTheme);
            super.onCreate(state);
            FrameLayout root = new FrameLayout(this);
            Toolbar toolbar = new Toolbar(this);
            toolbar.setId(R.id.toolbar);
            // -1 is MATCH_PARENT, so the toolbar spans the full width and is 120 pixels tall.
            root.addView(toolbar, new FrameLayout.LayoutParams(-1, 120));
            FrameLayout content = new FrameLayout(this);
            content.setId(R.id.fragment);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
            // The 120-pixel top margin starts the fragment area just below the toolbar, so touch
            // coordinates in the tests are relative to the drawing area.
            params.topMargin = 120;
            root.addView(content, params);
            setContentView(root);
            // Registers the toolbar as the support action bar, whose custom view holds the tool
            // buttons that actionBarView finds.
            setSupportActionBar(toolbar);
        }
    }

    private Host activity;
    private DrawingFragment fragment;

    /** A 200x150 picture, white with a blue square at its centre, as the attached image. */
    @Before
    public void openDrawingOnAPicture() throws Exception {
        activity = Robolectric.setupActivity(Host.class);
        // The square covers x 80 to 119 and y 55 to 94, a 40x40 block around the picture's centre
        // (100, 75), so a centre pixel still reads pure blue after scaling.
        Bitmap picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        for (int x = 80; x < 120; x++) {
            for (int y = 55; y < 95; y++) {
                picture.setPixel(x, y, Color.BLUE);
            }
        }
        File file = new File(activity.getFilesDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The first argument, 7, matches the value the save test passes to AttachmentManager.init.
        fragment = DrawingFragment.newInstance(7, Uri.fromFile(file));
        // A plain fragment is committed first so that the drawing fragment, added to the back
        // stack, has one to return to when it is left.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new Fragment())
                .commitNow();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment)
                .addToBackStack(null).commit();
        settle();
        // Loading the picture takes several main-looper turns, so the loop settles and sleeps up
        // to 200 times at 50 ms, about 10 seconds, before the assertion below.
        for (int i = 0; i < 200 && fragment.backgroundImage.getDrawable() == null; i++) {
            settle();
            Thread.sleep(50);
        }
        assertNotNull(fragment.backgroundImage.getDrawable());
    }

    @Test
    public void eachToolDrawsItsStrokeAndUndoRedoTakeItBack() {
        // The painter's starting colour, which the test calls red, is what every stroke below
        // should show.
        int red = Painter.getInstance().getColor();
        tool(R.id.painter_mode_pen);
        // Each drag is placed so that one asserted pixel lies on its stroke: the pen at y 20
        // crosses (50, 20) and the line at y 60 crosses (70, 60).
        drag(20, 20, 80, 20);
        tool(R.id.painter_mode_line);
        drag(20, 60, 120, 60);
        tool(R.id.painter_mode_rectangle);
        // The rectangle spans (20, 100) to (100, 180): (60, 100) is on its top edge, (100, 140) is
        // on its right edge, and (60, 140) is inside it and stays 0, so only the outline is drawn.
        drag(20, 100, 100, 180);
        tool(R.id.painter_mode_circle);
        // The asserted pixel (220, 50) lies 50 above the press point, the length of the drag, so
        // the circle is expected to be centred where the drag starts, with the drag as its radius.
        drag(220, 100, 220, 150);

        Bitmap drawn = drawing();
        assertEquals(red, drawn.getPixel(50, 20));
        assertEquals(red, drawn.getPixel(70, 60));
        assertEquals(red, drawn.getPixel(60, 100));
        assertEquals(red, drawn.getPixel(100, 140));
        assertEquals(red, drawn.getPixel(220, 50));
        assertEquals(0, drawn.getPixel(60, 140));
        assertTrue(fragment.btnSave.isEnabled());

        // Undo drops only the last stroke, the circle, and redo brings it back.
        click(R.id.painter_undo);
        assertEquals(0, drawing().getPixel(220, 50));
        click(R.id.painter_redo);
        assertEquals(red, drawing().getPixel(220, 50));
        // Four undos remove all four strokes, which leaves nothing to save or to undo.
        for (int i = 0; i < 4; i++) {
            click(R.id.painter_undo);
        }
        assertEquals(0, drawing().getPixel(50, 20));
        assertFalse(fragment.btnSave.isEnabled());
        assertFalse(actionBarView(R.id.painter_undo).isEnabled());
    }

    @Test
    public void penLoopReleasedNearItsStartIsKept() {
        tool(R.id.painter_mode_pen);
        long time = SystemClock.uptimeMillis();
        // The last point (22, 22) is 2 pixels from the start (20, 20), so the release ends close
        // to where the loop began.
        float[][] loop = {{20, 20}, {120, 20}, {120, 100}, {20, 100}, {22, 22}};
        // Makes loop.length + 1 events: DOWN at the first point, MOVE for each later point, then
        // UP again at the last point, with timestamps 1 ms apart.
        for (int i = 0; i <= loop.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == loop.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float[] point = loop[Math.min(i, loop.length - 1)];
            fragment.drawing.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, point[0], point[1], 0));
        }
        settle();
        // (70, 20) is halfway along the top side and (120, 60) halfway down the right side, so the
        // whole outline must be drawn.
        assertEquals(Painter.getInstance().getColor(), drawing().getPixel(70, 20));
        assertEquals(Painter.getInstance().getColor(), drawing().getPixel(120, 60));
    }

    @Test
    public void colourAndSizeApplyToTheNextStroke() {
        fragment.btnChangeColor.performClick();
        settle();
        // Takes the first child fragment as the colour picker, which assumes the picker is the
        // only child at this point.
        DialogFragment picker = (DialogFragment) fragment.getChildFragmentManager().getFragments().get(0);
        GridLayout palette = (GridLayout) picker.getDialog().findViewById(R.id.color_picker_palette);
        palette.getChildAt(3).performClick();
        settle();
        int blue = Res.getColor(R.color.painter_blue);
        assertEquals(blue, Painter.getInstance().getColor());

        // setProgress does not call onStopTrackingTouch, so the test calls it itself to apply 100
        // as the brush size.
        fragment.sizeBar.setProgress(100);
        fragment.onStopTrackingTouch(fragment.sizeBar);
        assertEquals(Painter.SIZE_MAX, Painter.getInstance().getSize(), 0.5f);

        tool(R.id.painter_mode_line);
        drag(20, 100, 200, 100);
        // The checked pixel is 2 pixels inside the lower edge of a SIZE_MAX-wide line centred on y
        // 100, so it is blue only if the stroke used both the new colour and the full size.
        assertEquals(blue, drawing().getPixel(100, 100 + Painter.SIZE_MAX / 2 - 2));
    }

    @Test
    public void aFilterChangesThePictureAndUndoRevertsIt() {
        // The filter strip is expected to offer 7 entries.
        assertEquals(7, fragment.filtersContainer.getChildCount());
        fragment.btnApplyFilter.performClick();
        settle();
        assertEquals(View.VISIBLE, fragment.filters.getVisibility());

        fragment.filtersContainer.getChildAt(1).performClick();  // greyscale
        settle();
        // The bitmap's centre lies in the blue square; after greyscale its red and blue channels
        // are equal.
        int centre = background().getPixel(background().getWidth() / 2, background().getHeight() / 2);
        assertEquals(Color.red(centre), Color.blue(centre));
        // After one filter is applied the filter button is disabled, and undo below enables it
        // again.
        assertFalse(fragment.btnApplyFilter.isEnabled());

        click(R.id.painter_undo);
        centre = background().getPixel(background().getWidth() / 2, background().getHeight() / 2);
        // Undo restores the exact original colour, pure Color.BLUE, at the centre.
        assertEquals(Color.BLUE, centre);
        assertTrue(fragment.btnApplyFilter.isEnabled());
    }

    /** Robolectric hands media-store pictures the size hinted for their uri in its legacy graphics only. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void aMediaStorePictureMuchWiderThanTheAreaIsFittedToIt() throws Exception {
        // The uri names no real file; the width and height hint below give Robolectric a 3000x1000
        // size to return for it.
        Uri uri = Uri.parse("content://media/external/images/media/1");
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, 3000, 1000);
        fragment = DrawingFragment.newInstance(7, uri);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commitNow();
        await(() -> fragment.backgroundImage.getDrawable() != null);
        View area = (View) fragment.backgroundImage.getParent();
        // The 3:1 picture has to fit inside the image view's parent in both dimensions.
        assertTrue(background().getWidth() <= area.getWidth() && background().getHeight() <= area.getHeight());
    }

    @Test
    public void leavingWithWorkAsksAndDiscardLeaves() {
        // With no tool chosen, the drag uses the painter's current mode, and that is enough to
        // count as unsaved work.
        drag(20, 20, 80, 20);
        // With unsaved work, back is expected to return false and show the save dialog.
        assertFalse(fragment.onBackPressed());
        settle();
        // The negative button discards the drawing: the fragment leaves and no .jpg is written.
        saveDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(fragment.isAdded());
        assertEquals(0, activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".jpg")).length);
    }

    @Test
    public void savingWritesAJpegAndAttachesIt() throws Exception {
        // The inflated conversation layout with the same id 7 gives AttachmentManager a place to
        // receive the saved picture.
        ViewGroup conversation = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.fragment_conversation, null);
        AttachmentManager.init(7, conversation, activity);
        tool(R.id.painter_mode_line);
        drag(20, 20, 200, 20);

        assertFalse(fragment.onBackPressed());
        settle();
        saveDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving runs over several main-looper turns, so the loop waits up to about 10 seconds for
        // the fragment to leave.
        for (int i = 0; i < 200 && fragment.isAdded(); i++) {
            settle();
            Thread.sleep(50);
        }

        assertFalse(fragment.isAdded());
        Uri attached = AttachmentManager.getInstance().getAttachment().getUri();
        assertTrue(attached.getPath().endsWith(".jpg"));
        Bitmap saved = BitmapFactory.decodeFile(attached.getPath());
        // The saved width is 320 even though the source picture is 200 wide.
        assertEquals(320, saved.getWidth());
        int stroke = saved.getPixel(100, 20);
        // The colour check is loose because JPEG compression shifts pixel values, so the stroke
        // only needs to be strongly red.
        assertTrue(Color.red(stroke) > 200 && Color.green(stroke) < 120);
        // A finished save leaves the painter with no undo history.
        assertFalse(Painter.getInstance().canUndo());
    }

    @Test
    public void savingWithoutAPictureTakesTheProgressDialogDown() {
        // newInstance() with no arguments opens the fragment with no background picture.
        fragment = DrawingFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commitNow();
        drag(20, 20, 80, 20);
        // Calls the save handler directly; afterwards every child fragment, including any progress
        // dialog, must be gone.
        fragment.onSaveClick();
        settle();
        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
            assertFalse(child.isAdded());
        }
    }

    /**
     * Returns the first child DialogFragment whose dialog is an AlertDialog, and fails the test if
     * there is none.
     */
    private AlertDialog saveDialog() {
        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
            if (child instanceof DialogFragment && ((DialogFragment) child).getDialog() instanceof AlertDialog) {
                return (AlertDialog) ((DialogFragment) child).getDialog();
            }
        }
        throw new AssertionError("no save dialog");
    }

    /**
     * The tool buttons are in the custom view of the support action bar, not in the fragment's own
     * layout.
     */
    private View actionBarView(int id) {
        return activity.getSupportActionBar().getCustomView().findViewById(id);
    }

    private void tool(int id) {
        click(id);
        // The chosen tool's button must become activated.
        assertTrue(actionBarView(id).isActivated());
    }

    private void click(int id) {
        actionBarView(id).performClick();
        settle();
    }

    /**
     * Sends DOWN at the start, ten MOVE events at tenths of the way and UP at the end; for
     * example, drag(20, 20, 80, 20) moves through x 26, 32, and on to 80 at y 20.
     */
    private void drag(float fromX, float fromY, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        fragment.drawing.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            fragment.drawing.dispatchTouchEvent(MotionEvent.obtain(time, time + i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        fragment.drawing.dispatchTouchEvent(MotionEvent.obtain(time, time + 11, MotionEvent.ACTION_UP, toX, toY, 0));
        settle();
    }

    /**
     * Renders only the drawing view, so the background picture never shows in these pixels.
     */
    private Bitmap drawing() {
        Bitmap bitmap = Bitmap.createBitmap(fragment.drawing.getWidth(), fragment.drawing.getHeight(),
                                            Bitmap.Config.ARGB_8888);
        fragment.drawing.draw(new Canvas(bitmap));
        return bitmap;
    }

    private Bitmap background() {
        return ((BitmapDrawable) fragment.backgroundImage.getDrawable()).getBitmap();
    }

}
