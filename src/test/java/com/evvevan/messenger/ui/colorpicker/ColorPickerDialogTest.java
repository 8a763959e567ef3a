package com.evvevan.messenger.ui.colorpicker;

import android.app.Application;
import android.graphics.Color;
import android.widget.GridLayout;

import androidx.fragment.app.FragmentActivity;

import com.evvevan.messenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ColorPickerDialogTest {

    @Test
    public void showsTheColoursWithTheSelectedMarkedAndReportsAPick() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.BLACK};
        final List<Integer> picked = new ArrayList<>();
        // The 3 is the column count asserted below, so the four colours fill one row of three and
        // a second row of one.
        ColorPickerDialog dialog = ColorPickerDialog.newInstance(R.string.color_picker_default_title, colors,
                                                                 Color.GREEN, 3, 2);
        dialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
            @Override public void onColorSelected(int color) {
                picked.add(color);
            }
        });

        GridLayout palette = show(dialog, activity);
        assertEquals(3, palette.getColumnCount());
        assertEquals(4, palette.getChildCount());
        assertFalse(palette.getChildAt(0).isSelected());
        // Child 1 is GREEN, the initial selection.
        assertTrue(palette.getChildAt(1).isSelected());

        // Child 2 is BLUE.
        palette.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLUE, (int) picked.get(0));
        // A pick dismisses the dialog.
        assertNull(dialog.getDialog());

        // Shown again, the pick is the selection
        palette = show(dialog, activity);
        // The same dialog instance, shown again, marks its last pick instead of the initial
        // colour.
        assertFalse(palette.getChildAt(1).isSelected());
        assertTrue(palette.getChildAt(2).isSelected());
    }

    private static GridLayout show(ColorPickerDialog dialog, FragmentActivity activity) {
        dialog.show(activity.getSupportFragmentManager(), null);
        // The dialog and its palette exist only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return (GridLayout) dialog.getDialog().findViewById(R.id.color_picker_palette);
    }
}
