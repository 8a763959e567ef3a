/*
 * Applies the user's customization colors from Prefs to Android views: the status bar, toolbars
 * and their icons, text and hint colors, menu items, search views, seek bar thumbs and the content
 * background. The toolbar overloads narrow down to one that sets the status bar color and then the
 * toolbar background, title colors and icon tint. Icon tinting and background loading run as
 * Runnables that are posted or handed to Utils.doOnPreDraw, so they act on the views' children and
 * sizes at that later moment. Hint and secondary colors come from the base color with an alpha
 * chosen by whether the dark theme is set.
 */
package com.evvevan.messenger.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSeekBar;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvevan.messenger.R;
import com.evvevan.messenger.util.library.ColorUtils;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CustomizationUtil {

    /**
     * File name of the chosen background image, kept in the app's files directory.
     */
    private static final String BACKGROUND_IMAGE = "background_image.png";
    /**
     * File name for a camera capture, placed in the shared external Pictures directory rather than
     * the app's own files.
     */
    private static final String BACKGROUND_CAMERA_IMAGE = "background_camera_image.jpg";

    public static void updateToolbarColors(Activity activity, Toolbar toolbar) {
        updateToolbarColors(activity, toolbar, false);
    }

    /**
     * Reads primary, dark primary and text colors from Prefs; isPopup only changes the status bar
     * color.
     */
    public static void updateToolbarColors(Activity activity, Toolbar toolbar, boolean isPopup) {
        updateToolbarColors(activity, toolbar, Prefs.getCustomPrimaryColor(), Prefs.getCustomDarkPrimaryColor(), Prefs.getCustomToolbarTextColor(), isPopup);
    }

    public static void updateToolbarColors(Activity activity, Toolbar toolbar, int primaryColor, int primaryDarkColor, int textColor) {
        updateToolbarColors(activity, toolbar, primaryColor, primaryDarkColor, textColor, false);
    }

    /**
     * The status bar color is set only on Lollipop and later, where Window.setStatusBarColor
     * exists; on older versions only the toolbar itself is colored.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void updateToolbarColors(Activity activity, Toolbar toolbar, int primaryColor, int primaryDarkColor, int textColor, boolean isPopup) {
        if (Utils.hasLollipop()) {
            activity.getWindow().setStatusBarColor(isPopup ? Color.TRANSPARENT : primaryDarkColor);
        }
        updateToolbar(toolbar, primaryColor, textColor);
    }

    /**
     * A saved background image wins over the plain background color, and is cropped to the view's
     * size. If the image cannot be loaded this returns null, and updateBackground then leaves the
     * current background unchanged.
     */
    public static Drawable getBackground(View view) {
        final Uri backgroundImage = Prefs.getCustomBackgroundImage();

        if (backgroundImage != null) {
            return getBackgroundDrawable(view, backgroundImage);
        } else {
            return new ColorDrawable(Prefs.getCustomBackgroundColor());
        }
    }

    /**
     * The title and subtitle views are looked up inside the Runnable, so the lookup happens at
     * pre-draw time rather than now.
     */
    public static void updateActionModeTextColor(ActionBarContextView actionBarContextView) {
        Utils.doOnPreDraw(actionBarContextView, false, new UpdateActionMode(actionBarContextView));
    }

    public static void updateTextColor(TextView textView) {
        final int color = Prefs.getCustomToolbarTextColor();
        updateTextColor(textView, color);
    }

    public static void updateTextColor(int color, int hintColor, TextView... textViews) {
        for (TextView textView : textViews) {
            updateTextColor(textView, color, hintColor);
        }
    }

    /**
     * The hint color is the same color with a reduced alpha: with the dark theme set, white text
     * gets 0.30 opacity, and with the light theme, black text gets 0.26.
     */
    public static void updateTextColor(TextView textView, int color) {
        updateTextColor(textView, color, getHintColor(color));
    }

    /**
     * A null TextView is skipped, so callers may pass findViewById results that may not have found
     * a view.
     */
    public static void updateTextColor(TextView textView, int color, int hintColor) {
        if (textView != null) {
            textView.setTextColor(color);
            textView.setHintTextColor(hintColor);
        }
    }

    public static void updateToolbarForegroundColor(Toolbar toolbar, int textColor) {
        toolbar.setTitleTextColor(textColor);
        toolbar.setSubtitleTextColor(textColor);

        updateOverflowButtonColor(toolbar, textColor);
    }

    /**
     * The icon scan runs later through the toolbar's post queue rather than now, so it tints
     * whichever child views exist at that time.
     */
    public static void updateOverflowButtonColor(Toolbar toolbar, int color) {
        toolbar.post(new UpdateToolbarIcons(toolbar, color));
    }

    public static File getBackgroundFile() {
        return getBackgroundFile(Utils.getApp().getFilesDir(), BACKGROUND_IMAGE);
    }

    public static File getBackgroundCameraFile() {
        return getBackgroundFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), BACKGROUND_CAMERA_IMAGE);
    }

    private static File getBackgroundFile(File directory, String fileName) {
        return new File(directory, fileName);
    }

    public static Uri getBackgroundFileUri() {
        return Uri.fromFile(getBackgroundFile());
    }

    public static Uri getBackgroundCameraFileUri() {
        return Uri.fromFile(getBackgroundCameraFile());
    }

    /**
     * Returns the longer side of the full screen, counting system bars, so one square size covers
     * both orientations. For example, 1080 by 1920 gives 1920. Before Jelly Bean MR1 it calls the
     * Display methods getRawWidth and getRawHeight by reflection. Any reflection failure is
     * printed and leaves both sides at zero, so the result is 0.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int getBackgroundImageSize(Activity activity) {
        int realScreenWidth = 0;
        int realScreenHeight = 0;

        if (Utils.hasJellyBeanMr1()) {
            Point realSize = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(realSize);
            realScreenWidth = realSize.x;
            realScreenHeight = realSize.y;
        } else {
            try {
                Display display = activity.getWindowManager().getDefaultDisplay();

                Method getRawHeight = Display.class.getMethod("getRawHeight");
                Method getRawWidth = Display.class.getMethod("getRawWidth");

                realScreenWidth = (Integer) getRawWidth.invoke(display);
                realScreenHeight = (Integer) getRawHeight.invoke(display);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        return Math.max(realScreenHeight, realScreenWidth);
    }

    /**
     * For example, with the light theme an opaque black text color gets 0.26 alpha.
     */
    public static int getHintColor(int color) {
        return getAlphaColor(color, getHintAlpha());
    }

    /**
     * Same scheme as the hint color, with the secondary alphas: 0.70 for dark and 0.54 for light.
     */
    public static int getSecondaryColor(int color) {
        return getAlphaColor(color, getSecondaryAlpha());
    }

    /**
     * Unlike getSecondaryColor, this takes a fixed resource color chosen by theme instead of
     * deriving it from a given color.
     */
    public static int getSecondaryTextColor() {
        return Res.getColor(Prefs.getCustomIsDark() ? R.color.text_secondary_white : R.color.text_secondary);
    }

    public static int getHintTextColor() {
        return Res.getColor(R.color.message_input_hint);
    }

    /**
     * Opacity fractions from 0 to 1. The WHITE values apply to the white text of the dark theme
     * and the BLACK values to the black text of the light theme.
     */
    private static interface Alpha {
        float BLACK_SECONDARY = 0.54F;
        float WHITE_SECONDARY = 0.70F;

        float BLACK_HINT = 0.26F;
        float WHITE_HINT = 0.30F;
    }

    private static int getAlphaColor(int color, float alpha) {
        return ColorUtils.setColorAlpha(color, alpha);
    }

    /**
     * A dark theme, whose text is white, uses the white-text alpha, and a light theme the
     * black-text one.
     */
    private static float getHintAlpha() {
        return Prefs.getCustomIsDark() ? Alpha.WHITE_HINT : Alpha.BLACK_HINT;
    }

    /**
     * Chooses the secondary-text alpha with the same dark or light rule as getHintAlpha.
     */
    private static float getSecondaryAlpha() {
        return Prefs.getCustomIsDark() ? Alpha.WHITE_SECONDARY : Alpha.BLACK_SECONDARY;
    }

    /**
     * The background is applied to the window's decor view, so it sits behind the whole activity
     * layout.
     */
    public static void updateContentBackground(Activity activity) {
        updateContentBackground(activity.getWindow().getDecorView());
    }

    public static void updateContentBackground(View view) {
        Utils.doOnPreDraw(view, false, new UpdateBackground(view));
    }

    /**
     * A null drawable leaves the view untouched. setBackground is used from Jelly Bean on, and the
     * older setBackgroundDrawable before that.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void updateBackground(View view, Drawable backgroundDrawable) {
        if (backgroundDrawable != null) {

            if (Utils.hasJellyBean()) {
                view.setBackground(backgroundDrawable);
            } else {
                view.setBackgroundDrawable(backgroundDrawable);
            }
        }
    }

    /**
     * Tints given {@link Drawable} with the specified color
     */
    public static void tint(Drawable drawable, int color) {
        // The MULTIPLY filter is only used below Lollipop; newer versions take the plain color
        // through setTint.
        tint(drawable, new PorterDuffColorFilter(color, Mode.MULTIPLY), color);
    }

    /**
     * Callers must pass a filter and a color that describe the same tint, because the API level
     * decides which one of the two is applied. A null drawable is ignored.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void tint(Drawable drawable, ColorFilter colorFilter, int color) {
        if (drawable != null) {
            if (Utils.hasLollipop()) {
                drawable.setTint(color);
            } else {
                drawable.setColorFilter(colorFilter);
            }
        }
    }

    /**
     * One filter object is built and shared by every drawable. Null entries are skipped by
     * updateViewDrawable.
     */
    public static void updateViewsDrawable(int color, Drawable... drawables) {
        final ColorFilter colorFilter = new PorterDuffColorFilter(color, Mode.MULTIPLY);
        for (Drawable drawable : drawables) {
            updateViewDrawable(colorFilter, drawable);
        }
    }

    public static void updateViewDrawable(ColorFilter colorFilter, Drawable drawable) {
        if (drawable != null) {
            drawable.setColorFilter(colorFilter);
        }
    }

    /**
     * Null menu items are skipped, and a null icon is skipped inside tint.
     */
    public static void updateMenuItems(MenuItem... items) {
        final int color = Prefs.getCustomToolbarTextColor();
        final ColorFilter colorFilter = new PorterDuffColorFilter(color, Mode.MULTIPLY);

        for (MenuItem item : items) {
            if (item != null) {
                tint(item.getIcon(), colorFilter, color);
            }
        }
    }

    /**
     * Loads the AppCompat back arrow and tints it with the toolbar text color before returning it.
     */
    public static Drawable getBackButtonIcon() {
        final Drawable drawable = Res.getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        tint(drawable, Prefs.getCustomToolbarTextColor());
        return drawable;
    }

    public static void updateSearchViews(SearchView... searchViews) {
        for (SearchView searchView : searchViews) {
            updateSearchView(searchView);
        }
    }

    /**
     * Finds the search view's inner icon, plate and text views by their AppCompat ids. It tints
     * both icons, makes the plate background transparent, colors the input text and hint, and
     * resets its cursor drawable field.
     */
    public static void updateSearchView(SearchView searchView) {
        if (searchView != null) {
            final int color = Prefs.getCustomToolbarTextColor();
            final ColorFilter colorFilter = new PorterDuffColorFilter(color, Mode.MULTIPLY);

            final AppCompatImageView searchMagIcon = (AppCompatImageView) searchView.findViewById(R.id.search_mag_icon);
            final AppCompatImageView searchCloseIcon = (AppCompatImageView) searchView.findViewById(R.id.search_close_btn);
            final ViewGroup searchPlate = (ViewGroup) searchView.findViewById(R.id.search_plate);
            final SearchView.SearchAutoComplete input = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

            searchMagIcon.getDrawable().setColorFilter(colorFilter);
            searchCloseIcon.getDrawable().setColorFilter(colorFilter);

            updateBackground(searchPlate, new ColorDrawable(Color.TRANSPARENT));

            updateTextColor(input);
            updateCursorDrawable(input);
        }
    }

    /**
     * Writes 0 into TextView's private mCursorDrawableRes field through reflection. Any failure,
     * such as a missing field, is logged through L.e and leaves the cursor as it was.
     */
    private static void updateCursorDrawable(SearchView.SearchAutoComplete autoCompleteTextView) {
        try {
            final Field cursorDrawableField = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorDrawableField.setAccessible(true);
            cursorDrawableField.set(autoCompleteTextView, 0);
        } catch (Exception e) {
            L.e(e);
        }
    }

    /**
     * Reads AbsSeekBar's private mThumb field through reflection and multiplies it by the toolbar
     * text color. Failures are logged and the thumb keeps its look.
     */
    public static void updateSeekBarThumb(AbsSeekBar seekBar) {
        try {
            final Field thumb = AbsSeekBar.class.getDeclaredField("mThumb");
            thumb.setAccessible(true);

            updateViewDrawable(new PorterDuffColorFilter(Prefs.getCustomToolbarTextColor(), Mode.MULTIPLY), (Drawable) thumb.get(seekBar));
        } catch (Exception e) {
            L.e(e);
        }
    }

    /**
     * Runs the same toolbar icon scan as updateOverflowButtonColor, but through Utils.doOnPreDraw
     * instead of post. A null toolbar does nothing.
     */
    public static void updateSearchViewBackButton(Toolbar toolbar) {
        if (toolbar != null) {
            Utils.doOnPreDraw(toolbar, false, new UpdateToolbarIcons(toolbar, Prefs.getCustomToolbarTextColor()));
        }
    }

    /**
     * Sets the background color first, then the title, subtitle and icon colors.
     */
    private static void updateToolbar(Toolbar toolbar, int primaryColor, int textColor) {
        toolbar.setBackgroundColor(primaryColor);
        updateToolbarForegroundColor(toolbar, textColor);
    }

    /**
     * Center-crops the decoded image to the view's current width and height. For example, a 1200
     * by 2000 image in a 1080 by 1920 view gives x = 60 and y = 40. If Bitmaps.getFromUri returns
     * null, the result is null.
     */
    private static Drawable getBackgroundDrawable(View view, Uri backgroundUri) {
        final int width = view.getWidth();
        final int height = view.getHeight();

        BitmapDrawable imageDrawable = null;
        final Bitmap image = Bitmaps.getFromUri(backgroundUri.toString());
        if (image != null) {
            final int x = (image.getWidth() - width) / 2;
            final int y = (image.getHeight() - height) / 2;

            final Bitmap croppedImage = Bitmap.createBitmap(image, x, y, width, height);
            // The source bitmap is recycled only after the crop has been taken from it, and not
            // when createBitmap returns the source itself (a full-size crop).
            if (croppedImage != image) {
                image.recycle();
            }
            imageDrawable = new BitmapDrawable(Res.get(), croppedImage);
        }
        return imageDrawable;
    }

    /**
     * Deferred step that loads and sets the background once the view has a size for
     * getBackgroundDrawable to crop to.
     */
    private static class UpdateBackground implements Runnable {

        private final View view;

        private UpdateBackground(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            updateBackground(view, getBackground(view));
        }

    }

    /**
     * Deferred step that colors the action mode title and subtitle with the toolbar text color and
     * its derived hint color.
     */
    private static class UpdateActionMode implements Runnable {

        private final ActionBarContextView view;

        private UpdateActionMode(ActionBarContextView view) {
            this.view = view;
        }

        @Override
        public void run() {
            final int customTextColor = Prefs.getCustomToolbarTextColor();

            final TextView actionBarTitle = (TextView) view.findViewById(R.id.action_bar_title);
            final TextView actionBarSubtitle = (TextView) view.findViewById(R.id.action_bar_subtitle);

            updateTextColor(actionBarTitle, customTextColor);
            updateTextColor(actionBarSubtitle, customTextColor);
        }
    }

    /**
     * Tints the ImageView children placed directly in the toolbar, such as the navigation icon,
     * and the ImageViews inside any ActionMenuView child, such as the overflow button. The filter
     * is built once in the constructor and reused for every icon.
     */
    private static class UpdateToolbarIcons implements Runnable {

        private final Toolbar toolbar;
        private final ColorFilter filter;

        private UpdateToolbarIcons(Toolbar toolbar, int color) {
            this.toolbar = toolbar;
            this.filter = new PorterDuffColorFilter(color, Mode.MULTIPLY);
        }

        @Override
        public void run() {
            // Only two levels are scanned: the toolbar's own children and the children of an
            // ActionMenuView.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                final View childView = toolbar.getChildAt(i);

                if (childView instanceof ActionMenuView) {
                    for (int j = 0; j < ((ActionMenuView) childView).getChildCount(); j++) {
                        final View innerChildView = ((ActionMenuView) childView).getChildAt(j);
                        if (innerChildView instanceof ImageView) {
                            (((ImageView) innerChildView).getDrawable()).setColorFilter(filter);
                        }
                    }
                }

                if (childView instanceof ImageView) {
                    ((ImageView) childView).getDrawable().setColorFilter(filter);
                }
            }
        }
    }

}
