/*
 * Drives the customization screen end to end in Robolectric, starting from the settings list and
 * checking both the stored Prefs values and how MainActivity paints itself from them. Each colour
 * is chosen through pick, which opens the colour dialog and clicks one palette swatch by index.
 * The background image goes through the same hand-off a real gallery and crop screen would make,
 * with both steps fed straight into the activity. A fresh MainActivity is built after each change
 * because it reads the customization when it is set up. The flow ends with reset, and later
 * assertions rely on the state that earlier steps left in Prefs.
 */
package com.evvevan.messenger.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.android.camera.CropImage;
import com.evvevan.messenger.R;
import com.evvevan.messenger.ui.activity.MainActivity;
import com.evvevan.messenger.ui.activity.SettingsActivity;
import com.evvevan.messenger.ui.activity.SettingsActivityTest;
import com.evvevan.messenger.ui.colorpicker.ColorPickerDialog;
import com.evvevan.messenger.util.CustomizationUtil;
import com.evvevan.messenger.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomizationFragmentTest {

    /**
     * Customization: the four colours (the toolbar's the palette's last, white), then a gallery image
     * cropped as background, are applied to the chats list; reset brings the defaults back.
     */
    @Test
    public void coloursBackgroundImageAndReset() throws Exception {
        // setup() runs the activity through its lifecycle, so the settings PreferenceFragment is
        // already in its container when it is looked up.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment_container);
        // Preference 3 of the settings screen is expected to open customization, which replaces
        // the fragment in the same container, so the fragment is looked up again below.
        SettingsActivityTest.click(settings, settings.getPreferenceScreen().getPreference(3));
        PreferenceFragment customization = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment_container);
        assertTrue(customization instanceof CustomizationFragment);

        // The test expects a white primary colour to switch the dark flag on.
        pick(activity, customization, R.string.pref_key_primary_color, 20);
        assertEquals(Color.WHITE, Prefs.getCustomPrimaryColor());
        assertTrue(Prefs.getCustomIsDark());
        pick(activity, customization, R.string.pref_key_toolbar_text_color, 0);
        assertEquals(activity.getResources().getColor(R.color.primary_color_red), Prefs.getCustomToolbarTextColor());
        pick(activity, customization, R.string.pref_key_background_color, 1);
        int background = activity.getResources().getColor(R.color.primary_color_pink);
        assertEquals(background, Prefs.getCustomBackgroundColor());
        pick(activity, customization, R.string.pref_key_text_color, 2);
        assertEquals(activity.getResources().getColor(R.color.primary_color_purple), Prefs.getCustomTextColor());

        // Built only now so that its setup reads the colours stored above.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs any work still queued on the main looper before the toolbar and window backgrounds
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.WHITE, ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
        // The chats window takes the background colour chosen at index 1 and stored in the
        // background variable.
        assertEquals(background, ((ColorDrawable) main.getWindow().getDecorView().getBackground()).getColor());

        // A 300x200 solid blue PNG in the cache directory plays the picked gallery image.
        File picture = new File(activity.getCacheDir(), "gallery.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Calling onActivityResult directly stands in for the gallery returning the file uri; the
        // fragment is then expected to launch the crop screen for a result.
        customization.onActivityResult(CustomizationFragment.RequestCode.PICK_BACKGROUND_IMAGE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // Takes the crop request the fragment just started, so the CropImage activity can be built
        // from its own intent.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // Clicks the second child of the crop screen's top LinearLayout, which sets the crop
        // screen's result code.
        CropImage cropScreen = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        ((LinearLayout) ((ViewGroup) cropScreen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // Hands the crop screen's result code back with null data, so the fragment has to take the
        // stored image from CustomizationUtil's own file uri and not from the result intent.
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), null);
        assertEquals(CustomizationUtil.getBackgroundFileUri(), Prefs.getCustomBackgroundImage());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
        // an image of the screen's own size is the whole crop, and draws
        View decor = main.getWindow().getDecorView();
        // Overwrites the stored background file with an empty bitmap exactly as large as the decor
        // view.
        try (FileOutputStream out = new FileOutputStream(CustomizationUtil.getBackgroundFileUri().getPath())) {
            Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        decor = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        // Makes no assertion: the step passes as long as drawing the decor with that background
        // finishes without throwing.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));

        // Reset is expected to clear the background image and restore the default primary colour
        // and a white background colour.
        SettingsActivityTest.click(customization, customization.findPreference(activity.getString(R.string.pref_key_reset_to_default)));
        assertNull(Prefs.getCustomBackgroundImage());
        assertEquals(activity.getResources().getColor(R.color.primary), Prefs.getCustomPrimaryColor());
        assertEquals(Color.WHITE, Prefs.getCustomBackgroundColor());
    }

    /** Clicks the colour preference, then the palette's swatch at index. */
    private static void pick(SettingsActivity activity, PreferenceFragment fragment, int keyId, int index) {
        // Clicking the colour preference should add a ColorPickerDialog to the support fragment
        // manager.
        SettingsActivityTest.click(fragment, fragment.findPreference(activity.getString(keyId)));
        ColorPickerDialog dialog = null;
        // If several picker dialogs are present, the last one listed wins; if none was added,
        // dialog stays null and the next line throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ColorPickerDialog) {
                dialog = (ColorPickerDialog) f;
            }
        }
        GridLayout palette = (GridLayout) dialog.getDialog().findViewById(R.id.color_picker_palette);
        palette.getChildAt(index).performClick();
        // Lets the swatch click's queued work finish, so that the caller's Prefs checks see the
        // new colour.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
