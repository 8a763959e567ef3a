/*
 * Image filters: the colour-matrix filters draw the source through a ColorMatrixColorFilter onto a
 * fresh bitmap, while blur, noise and sketch read the pixels into an int array, change them and
 * copy them into a new bitmap. Sketch builds on greyscale and box blur, and vintage on a colour
 * matrix followed by vignette.
 */
package com.evvevan.messenger.ui.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.Random;

/**
 * Picture filters for the drawing screen. Each returns a new mutable bitmap and leaves its input as
 * it was.
 */
public class Filters
{
    /**
     * Largest change noise adds to or takes from each channel.
     */
    private static final int NOISE = 40;
    /**
     * Blur radius used for the negative in sketch.
     */
    private static final int SKETCH_RADIUS = 5;

    /** Box blur: each pixel becomes the average of the (2 * radius + 1) square around it. */
    public static Bitmap blur(Bitmap src, int radius){
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = pixels(src);
        boxBlur(pixels, w, h, radius);
        return create(pixels, w, h);
    }

    public static Bitmap greyscale(Bitmap src){
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        return withMatrix(src, matrix);
    }

    public static Bitmap noise(Bitmap src){
        int[] pixels = pixels(src);
        Random random = new Random();
        for(int i = 0; i < pixels.length; i++){
            // One delta in -40..40 per pixel, added to red, green and blue alike, so the grain is
            // grey-toned; alpha is kept.
            int delta = random.nextInt(2 * NOISE + 1) - NOISE;
            int c = pixels[i];
            // Each channel is clamped after the change, e.g. red 250 plus 40 gives 255.
            pixels[i] = (c & 0xFF000000) | clamp(((c >> 16) & 0xFF) + delta) << 16
                        | clamp(((c >> 8) & 0xFF) + delta) << 8 | clamp((c & 0xFF) + delta);
        }
        return create(pixels, src.getWidth(), src.getHeight());
    }

    public static Bitmap sepia(Bitmap src){
        return withMatrix(src, new ColorMatrix(new float[]{
                0.393f, 0.769f, 0.189f, 0, 0,
                0.349f, 0.686f, 0.168f, 0, 0,
                0.272f, 0.534f, 0.131f, 0, 0,
                0, 0, 0, 1, 0}));
    }

    /** Pencil look: the grey picture colour-dodged with its blurred negative. */
    public static Bitmap sketch(Bitmap src){
        int w = src.getWidth();
        int h = src.getHeight();
        // After greyscale all three channels match, so the low byte alone gives the grey value.
        int[] grey = pixels(greyscale(src));
        int[] negative = new int[grey.length];
        for(int i = 0; i < grey.length; i++){
            // Flips the colour bits and keeps alpha: grey 100 becomes 155.
            negative[i] = grey[i] ^ 0x00FFFFFF;
        }
        boxBlur(negative, w, h, SKETCH_RADIUS);
        for(int i = 0; i < grey.length; i++){
            // Colour dodge: grey 100 over a blurred negative of 155 gives 100 * 255 / 101 = 252.
            // The divisor runs from 1 to 256, so it never reaches zero.
            int value = Math.min(255, (grey[i] & 0xFF) * 255 / (256 - (negative[i] & 0xFF)));
            grey[i] = (grey[i] & 0xFF000000) | value * 0x010101;
        }
        return create(grey, w, h);
    }

    /** Darkens the picture towards its corners. */
    public static Bitmap vignette(Bitmap src){
        // The copy is mutable so the canvas can draw on it.
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        float cx = result.getWidth() / 2f;
        float cy = result.getHeight() / 2f;
        Paint paint = new Paint();
        // Transparent from the centre out to half the gradient radius, then darkening towards the
        // corners, which lie exactly on that radius.
        paint.setShader(new RadialGradient(cx, cy, (float) Math.hypot(cx, cy),
                                           new int[]{0x00000000, 0x00000000, 0xCC000000},
                                           new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        new Canvas(result).drawRect(0, 0, result.getWidth(), result.getHeight(), paint);
        return result;
    }

    /** Faded warm colours with a vignette. */
    public static Bitmap vintage(Bitmap src){
        return vignette(withMatrix(src, new ColorMatrix(new float[]{
                0.9f, 0.1f, 0.1f, 0, 20,
                0.1f, 0.8f, 0.1f, 0, 10,
                0.1f, 0.1f, 0.6f, 0, 0,
                0, 0, 0, 1, 0})));
    }

    private static Bitmap withMatrix(Bitmap src, ColorMatrix matrix){
        // The filter is applied as the source is drawn onto a new blank bitmap of the same size.
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(src, 0, 0, paint);
        return result;
    }

    /**
     * Horizontal pass into tmp, then vertical pass back into pixels, so the result lands in the
     * array passed in.
     */
    private static void boxBlur(int[] pixels, int w, int h, int radius){
        int[] tmp = new int[pixels.length];
        boxPass(pixels, tmp, w, h, radius, 1, w);
        // Lines are now columns: len is the height, step w walks down a column and lineStep 1
        // moves to the next one.
        boxPass(tmp, pixels, h, w, radius, w, 1);
    }

    /** Averages each pixel with up to radius neighbours on each side, along lines of len pixels. */
    private static void boxPass(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep){
        for(int line = 0; line < lines; line++){
            int base = line * lineStep;
            for(int i = 0; i < len; i++){
                int a = 0, r = 0, g = 0, b = 0;
                // At the edges the window is cut short and n counts only what was summed: radius 1
                // at i = 0 averages 2 pixels, not 3.
                int from = Math.max(0, i - radius);
                int to = Math.min(len - 1, i + radius);
                for(int k = from; k <= to; k++){
                    int c = in[base + k * step];
                    // Unsigned shift so the alpha sum is not sign-extended for alpha above 127.
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                }
                int n = to - from + 1;
                // Integer division truncates each channel average.
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
            }
        }
    }

    private static int[] pixels(Bitmap src){
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        // Stride w, so row y starts at index y * w.
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    private static Bitmap create(int[] pixels, int w, int h){
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    private static int clamp(int value){
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }
}
