package com.evvevan.messenger.ui.drawing;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiltersTest {

    /** A 20x20 picture: red left half, blue right half, one white dot at (5, 5). */
    private static Bitmap picture() {
        // The blue half starts at x = 10; the dot at (5, 5) lies in the red half.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int y = 0; y < 20; y++) {
            for (int x = 10; x < 20; x++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        bitmap.setPixel(5, 5, Color.WHITE);
        return bitmap;
    }

    @Test
    public void everyFilterReturnsANewBitmapChangedAsNamedAndLeavesItsInput() {
        Bitmap input = picture();
        Bitmap[] results = {Filters.blur(input, 5), Filters.greyscale(input), Filters.noise(input),
                Filters.sepia(input), Filters.sketch(input), Filters.vignette(input), Filters.vintage(input)};
        for (Bitmap result : results) {
            assertNotSame(input, result);
            assertEquals(20, result.getWidth());
            assertEquals(20, result.getHeight());
            // Each filter must return a new object of the same size whose pixels differ.
            assertFalse(result.sameAs(input));
        }
        // Compared with a fresh copy, to prove no filter wrote into its input.
        assertTrue(input.sameAs(picture()));

        // (2, 2) is pure red; a grey result has three equal channels.
        int grey = Filters.greyscale(input).getPixel(2, 2);
        assertEquals(Color.red(grey), Color.green(grey));
        assertEquals(Color.green(grey), Color.blue(grey));

        // The white dot spreads into its red neighbours, the far corner stays pure red
        Bitmap blurred = Filters.blur(input, 2);
        // Pure red has green 0, so any green at (6, 6), diagonal to the dot, comes from the dot.
        assertTrue(Color.green(blurred.getPixel(6, 6)) > 0);
        // (0, 19) is more than radius 2 from both the dot and the blue half at x = 10.
        assertEquals(Color.RED, blurred.getPixel(0, 19));

        int sepia = Filters.sepia(input).getPixel(15, 15);
        // Even in the blue half, sepia orders red > green > blue.
        assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia));

        Bitmap vignette = Filters.vignette(input);
        // The corner ends up darker than (9, 9) near the centre.
        assertTrue(Color.red(vignette.getPixel(0, 0)) < Color.red(vignette.getPixel(9, 9)));
    }
}
