/*
 * Lets the user customize app colors and a chat background image through a preference screen, and
 * reports each change to the host activity through OnCustomizationChangedListener. A preference
 * click opens either a color picker over a fixed palette or an image chooser. Color picks go
 * through ColorPickerListener, which for the toolbar looks up the matching dark color and flag in
 * parallel arrays. Background images flow through onActivityResult: camera shots are
 * media-scanned, possibly rotated and then cropped, gallery picks go straight to cropping, and the
 * crop result is saved in Prefs. A progress dialog and an orientation lock cover camera processing
 * from the scan start until its completion.
 */
package com.evvevan.messenger.ui.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.camera.CropImageIntentBuilder;
import com.evvevan.messenger.R;
import com.evvevan.messenger.ui.colorpicker.ColorPickerDialog;
import com.evvevan.messenger.ui.colorpicker.ColorPickerSwatch;
import com.evvevan.messenger.util.Bitmaps;
import com.evvevan.messenger.util.CustomizationUtil;
import com.evvevan.messenger.util.Dialogs;
import com.evvevan.messenger.util.Dialogs.IndeterminateProgress;
import com.evvevan.messenger.util.Prefs;
import com.evvevan.messenger.util.library.Fragments;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Toasts;
import com.evvevan.messenger.util.library.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class CustomizationFragment extends PreferenceFragment {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell a
	 * pick result from a crop result.
	 */
	public interface RequestCode {
		int PICK_BACKGROUND_IMAGE = 101;
		int CROP_BACKGROUND_IMAGE = 201;
	}

	/**
	 * Tags given to each ColorPickerListener so one listener class can tell which setting a picked
	 * color belongs to. The annotation below limits ColorPickerType parameters to these four
	 * values.
	 */
	public interface ColorPickerTypes {
		int TOOLBAR = 1201;
		int BACKGROUND = 1202;
		int TOOLBAR_TEXT = 1203;
		int TEXT = 1204;
	}

	@Retention(RetentionPolicy.SOURCE)
	@IntDef({ColorPickerTypes.TOOLBAR, ColorPickerTypes.BACKGROUND, ColorPickerTypes.TOOLBAR_TEXT, ColorPickerTypes.TEXT})
	public @interface ColorPickerType {}

	private static final String[] IMAGE_MIME_TYPES = {
			"image/*"
	};

	/**
	 * Returned by getPrimaryColorIndex when a color is not in primaryColors.
	 */
	private static final int INVALID_INDEX = -1;

	private final ColorPickerListener toolbarColorListener = new ColorPickerListener(ColorPickerTypes.TOOLBAR);
	private final ColorPickerListener toolbarTextColorListener = new ColorPickerListener(ColorPickerTypes.TOOLBAR_TEXT);
	private final ColorPickerListener backgroundColorListener = new ColorPickerListener(ColorPickerTypes.BACKGROUND);
	private final ColorPickerListener textColorListener = new ColorPickerListener(ColorPickerTypes.TEXT);

	/**
	 * Three parallel arrays of 21 entries, filled in onCreate. Entry i of primaryDarkColors and
	 * isDark belongs to the palette color at primaryColors[i], so all three must keep the same
	 * length and order.
	 */
	private int[] primaryColors;
	private int[] primaryDarkColors;
	private boolean[] isDark;

	/**
	 * Set when a camera photo starts processing in onActivityResult. onResume then shows the
	 * progress dialog, because the result arrives before the fragment resumes.
	 */
	private boolean showImageProcessingDialog = false;
	/**
	 * Cached so that the show in onResume and the dismiss in onScanCompleted act on the same
	 * dialog instance.
	 */
	private IndeterminateProgress imageProcessingDialog;

	private OnCustomizationChangedListener customizationChangedListener;

	public static CustomizationFragment newInstance() {
		return new CustomizationFragment();
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement the listener; otherwise the cast fails and is
			// rethrown with a message naming the activity class.
			customizationChangedListener = (OnCustomizationChangedListener) activity;
		} catch (final ClassCastException exception) {
			throw new ClassCastException(activity.getLocalClassName() +
					" should implement " + OnCustomizationChangedListener.class);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_customization);
		// Colors are loaded here, before any preference click can open a picker that reads
		// primaryColors.
		initColors();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Sets the action bar title each time the view is created.
		prepareActionBar();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (showImageProcessingDialog) {
			Dialogs.show(getImageProcessingDialog(), ((AppCompatActivity) getActivity()).getSupportFragmentManager(),
					IndeterminateProgress.class.getSimpleName());

			// Cleared so the dialog is shown only once per camera result, not on every later
			// resume.
			showImageProcessingDialog = false;
		}
	}

	@Override
	public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
		boolean result = true;
		String key;
		// A null preference or key skips every match and falls through to the superclass handler.
		if (preference != null && (key = preference.getKey()) != null) {
			// Keys are compared with string resources, so the keys in the preferences XML must
			// match these resources exactly.
			if (Res.getString(R.string.pref_key_primary_color).equals(key)) {
				showColorPickerDialog(R.string.color_picker_toolbar_title, Prefs.getCustomPrimaryColor(), toolbarColorListener);
			} else if (Res.getString(R.string.pref_key_toolbar_text_color).equals(key)) {
				showColorPickerDialog(R.string.color_picker_toolbar_text_title, Prefs.getCustomToolbarTextColor(), toolbarTextColorListener);
			} else if (Res.getString(R.string.pref_key_background_color).equals(key)) {
				showColorPickerDialog(R.string.color_picker_background_title, Prefs.getCustomBackgroundColor(), backgroundColorListener);
			} else if (Res.getString(R.string.pref_key_background_image).equals(key)) {
				selectImage();
			} else if (Res.getString(R.string.pref_key_text_color).equals(key)) {
				showColorPickerDialog(R.string.color_picker_text_title, Prefs.getCustomTextColor(), textColorListener);
			} else if (Res.getString(R.string.pref_key_reset_to_default).equals(key)) {
				// Reset writes the default palette, a white background, no background image and a
				// false dark flag, then tells the host to reapply them.
				Prefs.setCustomPrimaryColor(Res.getColor(R.color.primary));
				Prefs.setCustomDarkPrimaryColor(Res.getColor(R.color.primary_dark));
				Prefs.setCustomBackgroundColor(Color.WHITE);
				Prefs.setCustomToolbarTextColor(Res.getColor(R.color.text_color_white));
				Prefs.setCustomTextColor(Res.getColor(R.color.text_color_black));
				Prefs.setCustomBackgroundImage(null);
				Prefs.setCustomIsDark(false);
				if (customizationChangedListener != null) {
					customizationChangedListener.onReset();
				}
			} else {
				result = super.onPreferenceTreeClick(preferenceScreen, preference);
			}
		} else {
			result = super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		return result;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored: nothing is saved and no crop starts.
		if (resultCode == Activity.RESULT_OK) {
			// The crop destination is the same for both request codes, so the crop step writes
			// there and the crop result stores that URI.
			final Uri backgroundImageUri = CustomizationUtil.getBackgroundFileUri();
			switch (requestCode) {
				case RequestCode.PICK_BACKGROUND_IMAGE:
					final boolean isCamera = isFromCamera(data);
					final Uri selectedImageUri = getSelectedImage(data, isCamera);

					// Camera shots are media-scanned first. The crop starts only from
					// MediaScannerConnectionCallback once the scan completes, with the screen
					// orientation held fixed meanwhile.
					if (isCamera) {
						showImageProcessingDialog = true;
						lockOrientation(getActivity());

						MediaScannerConnection.scanFile(getActivity().getApplicationContext(),
								new String[]{CustomizationUtil.getBackgroundCameraFile().getAbsolutePath()}, IMAGE_MIME_TYPES,
								new MediaScannerConnectionCallback(selectedImageUri, backgroundImageUri));
					} else {
						startCropImageActivity(selectedImageUri, backgroundImageUri);
					}

					break;
				case RequestCode.CROP_BACKGROUND_IMAGE:
					final String message = String.format(Res.getString(R.string.customization_changed_message),
							Res.getString(R.string.pref_customization_title_background_image));
					Toasts.showLong(message);

					// Stores the crop destination URI rather than the picked image, so the saved
					// background is the cropped copy.
					Prefs.setCustomBackgroundImage(backgroundImageUri);
					break;
			}
		}
	}

	private void prepareActionBar() {
		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.actionbar_title_customization);
		}
	}

	private void initColors() {
		initPrimaryColors();
		initPrimaryDarkColors();
		initIsDarkValues();
	}

	private void initPrimaryColors() {
		primaryColors = new int[]{
				Res.getColor(R.color.primary_color_red),
				Res.getColor(R.color.primary_color_pink),
				Res.getColor(R.color.primary_color_purple),
				Res.getColor(R.color.primary_color_deep_purple),
				Res.getColor(R.color.primary_color_indigo),
				Res.getColor(R.color.primary_color_blue),
				Res.getColor(R.color.primary_color_light_blue),
				Res.getColor(R.color.primary_color_cyan),
				Res.getColor(R.color.primary_color_teal),
				Res.getColor(R.color.primary_color_green),
				Res.getColor(R.color.primary_color_light_green),
				Res.getColor(R.color.primary_color_lime),
				Res.getColor(R.color.primary_color_yellow),
				Res.getColor(R.color.primary_color_amber),
				Res.getColor(R.color.primary_color_orange),
				Res.getColor(R.color.primary_color_deep_orange),
				Res.getColor(R.color.primary_color_brown),
				Res.getColor(R.color.primary_color_blue_grey),
				Res.getColor(R.color.text_color_black),
				Res.getColor(R.color.primary_color_grey),
				Res.getColor(R.color.text_color_white)
		};
	}

	private void initPrimaryDarkColors() {
		primaryDarkColors = new int[]{
				Res.getColor(R.color.primary_dark_color_red),
				Res.getColor(R.color.primary_dark_color_pink),
				Res.getColor(R.color.primary_dark_color_purple),
				Res.getColor(R.color.primary_dark_color_deep_purple),
				Res.getColor(R.color.primary_dark_color_indigo),
				Res.getColor(R.color.primary_dark_color_blue),
				Res.getColor(R.color.primary_dark_color_light_blue),
				Res.getColor(R.color.primary_dark_color_cyan),
				Res.getColor(R.color.primary_dark_color_teal),
				Res.getColor(R.color.primary_dark_color_green),
				Res.getColor(R.color.primary_dark_color_light_green),
				Res.getColor(R.color.primary_dark_color_lime),
				Res.getColor(R.color.primary_dark_color_yellow),
				Res.getColor(R.color.primary_dark_color_amber),
				Res.getColor(R.color.primary_dark_color_orange),
				Res.getColor(R.color.primary_dark_color_deep_orange),
				Res.getColor(R.color.primary_dark_color_brown),
				Res.getColor(R.color.primary_dark_color_blue_grey),
				Res.getColor(R.color.text_color_black_extra),
				Res.getColor(R.color.primary_dark_color_grey),
				Res.getColor(R.color.text_color_white_extra)
		};
	}

	private void initIsDarkValues() {
		isDark = new boolean[]{
				false,
				false,
				false,
				false,
				false,
				false,
				true,
				true,
				false,
				true,
				true,
				true,
				true,
				true,
				true,
				false,
				false,
				true,
				false,
				true,
				true
		};
	}

	private void showColorPickerDialog(final int titleResId, final int selectedColor, final ColorPickerListener listener) {
		// Every picker, including the background and text color pickers, offers the same
		// primaryColors palette with the current setting preselected.
		final ColorPickerDialog colorPicker = ColorPickerDialog.newInstance(titleResId, primaryColors,
				selectedColor, 3, 2);
		colorPicker.setOnColorSelectedListener(listener);

		Dialogs.show(colorPicker, ((AppCompatActivity) getActivity()).getSupportFragmentManager(), null);
	}

	/**
	 * One instance per color setting. A pick shows a confirmation toast naming the setting, then
	 * forwards the color to the host listener.
	 */
	private class ColorPickerListener implements ColorPickerSwatch.OnColorSelectedListener {

		private final int colorPickerType;

		private ColorPickerListener(@ColorPickerType final int colorPickerType) {
			this.colorPickerType = colorPickerType;
		}

		@Override
		public void onColorSelected(final int color) {
			final String message = String.format(Res.getString(R.string.customization_changed_message),
					Res.getString(getMessageResId()));
			Toasts.showLong(message);

			switch (colorPickerType) {
				case ColorPickerTypes.TOOLBAR:
					// For example, picking the third palette entry gives index 2, so the host gets
					// primaryDarkColors[2] and isDark[2], which is false. A color not in the
					// palette gives INVALID_INDEX and no callback.
					final int index = getPrimaryColorIndex(color);
					if (index != INVALID_INDEX && customizationChangedListener != null) {
						customizationChangedListener.onToolbarColorSelected(color, primaryDarkColors[index], isDark[index]);
					}
					break;
				case ColorPickerTypes.BACKGROUND:
					customizationChangedListener.onBackgroundColorSelected(color);
					break;
				case ColorPickerTypes.TOOLBAR_TEXT:
					customizationChangedListener.onToolbarTextColorSelected(color);
					break;
				case ColorPickerTypes.TEXT:
					customizationChangedListener.onTextColorSelected(color);
					break;
			}
		}

		private int getMessageResId() {
			final int result;
			switch (colorPickerType) {
				case ColorPickerTypes.TOOLBAR:
					result = R.string.pref_customization_title_toolbar;
					break;
				case ColorPickerTypes.BACKGROUND:
					result = R.string.pref_customization_title_background_color;
					break;
				case ColorPickerTypes.TOOLBAR_TEXT:
					result = R.string.pref_customization_title_toolbar_text_color;
					break;
				case ColorPickerTypes.TEXT:
					result = R.string.pref_customization_title_text_color;
					break;
				default:
					// Reached only if a listener was built with a value outside ColorPickerTypes.
					// onColorSelected calls this before its switch, so such a pick fails before
					// any toast is shown.
					throw new IllegalArgumentException("Color picker type must be from " + ColorPickerTypes.class);
			}
			return result;
		}
	}

	/**
	 * A linear search that returns the first position whose value equals color exactly.
	 */
	private int getPrimaryColorIndex(final int color) {
		int result = INVALID_INDEX;
		int index = 0;
		for (final int colorValue : primaryColors) {
			if (colorValue == color) {
				result = index;
				break;
			}

			index++;
		}

		return result;
	}

	/**
	 * Decides the image source from the result intent. No intent counts as camera, an
	 * ACTION_IMAGE_CAPTURE action counts as camera, and any other action counts as gallery. With
	 * no action, a missing data URI counts as camera. For example, a gallery pick with a null
	 * action and a content URI returns false.
	 */
	private boolean isFromCamera(final Intent data) {
		final boolean result;
		if (data == null) {
			result = true;
		} else {
			final String action = data.getAction();
			if (action != null) {
				result = MediaStore.ACTION_IMAGE_CAPTURE.equals(action);
			} else {
				result = data.getData() == null;
			}
		}
		return result;
	}

	private Uri getSelectedImage(final Intent data, final boolean isCamera) {
		// Camera shots are read from the fixed camera file that the capture intents wrote to, not
		// from the result intent.
		return isCamera ? CustomizationUtil.getBackgroundCameraFileUri() : dataFromIntent(data);
	}

	private Uri dataFromIntent(final Intent data) {
		return data == null ? null : data.getData();
	}

	/**
	 * Offers a chooser that combines a gallery pick with every installed camera app; the camera
	 * apps save to the background camera file URI.
	 */
	private void selectImage() {
		final Uri outputFileUri = CustomizationUtil.getBackgroundCameraFileUri();
		final Intent[] cameraIntents = getCameraIntents(outputFileUri);
		final Intent chooserIntent = getImageChooserIntent(cameraIntents);

		startActivityForResult(chooserIntent, RequestCode.PICK_BACKGROUND_IMAGE);
	}

	private Intent[] getCameraIntents(final Uri outputFileUri) {
		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		final List<ResolveInfo> cameras = getActivity().getPackageManager().queryIntentActivities(captureIntent, 0);

		return buildCameraIntents(outputFileUri, captureIntent, cameras);
	}

	private Intent[] buildCameraIntents(final Uri outputFileUri, final Intent captureIntent, final List<ResolveInfo> cameras) {
		// Builds one explicit intent per activity that resolves ACTION_IMAGE_CAPTURE, each copying
		// the capture action and adding EXTRA_OUTPUT. With no camera apps the array is empty and
		// only the gallery entry remains.
		final Intent[] cameraIntents = new Intent[cameras.size()];

		Intent intent;
		ActivityInfo activityInfo;
		for (int i = 0; i < cameras.size(); i++) {
			activityInfo = cameras.get(i).activityInfo;
			intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
			intent.setPackage(activityInfo.packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			cameraIntents[i] = intent;
		}
		return cameraIntents;
	}

	@NonNull
	private Intent getImagePickerIntent() {
		return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
	}

	@NonNull
	private Intent getImageChooserIntent(final Intent[] cameraIntents) {
		final Intent galleryIntent = getImagePickerIntent();

		final String title = Res.getString(R.string.background_image_chooser_title);

		// EXTRA_INITIAL_INTENTS adds the camera intents as extra entries beside the apps that
		// handle the gallery intent.
		return Intent.createChooser(galleryIntent, title).putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents);
	}

	private void startCropImageActivity(final Uri selectedImageUri, final Uri backgroundImageUri) {
		// Crops to a square of size by size pixels, with the size taken from CustomizationUtil,
		// and writes the output to the background image URI.
		final int size = CustomizationUtil.getBackgroundImageSize(getActivity());

		final CropImageIntentBuilder builder = new CropImageIntentBuilder(size, size, backgroundImageUri);
		builder.setSourceImage(selectedImageUri);
		startActivityForResult(builder.getIntent(getActivity()), RequestCode.CROP_BACKGROUND_IMAGE);
	}

	private class MediaScannerConnectionCallback implements MediaScannerConnection.MediaScannerConnectionClient {
		private final Uri selectedImageUri;
		private final Uri backgroundImageUri;

		private MediaScannerConnectionCallback(final Uri selectedImageUri, final Uri backgroundImageUri) {
			this.selectedImageUri = selectedImageUri;
			this.backgroundImageUri = backgroundImageUri;
		}

		@Override
		public void onMediaScannerConnected() { }

		@Override
		public void onScanCompleted(final String path, final Uri uri) {
			// Order matters here. The image is rotated before cropping so the crop sees the
			// corrected file, and the dialog and orientation lock are released before the crop
			// activity starts.
			rotateImageIfNeeded(selectedImageUri);

			Dialogs.dismiss(getImageProcessingDialog());

			unlockOrientation(getActivity());

			startCropImageActivity(selectedImageUri, backgroundImageUri);
		}
	}

	private void rotateImageIfNeeded(final Uri selectedImageUri) {
		final int rotation = Bitmaps.getOrientationFromContentUri(Utils.getApp().getContentResolver(), selectedImageUri);

		// For example, an orientation of 90 rotates the image by 90, while 0 or 360 leave the file
		// untouched because the remainder is 0.
		if (rotation % 360 != 0) {
			final Bitmap rotatedBitmap = Bitmaps.rotate(Bitmaps.getFromUri(selectedImageUri.toString()), rotation);

			// The rotated bitmap is written back as PNG to the camera file, replacing the captured
			// image. Any exception is only logged, and processing continues to the crop.
			final File file = CustomizationUtil.getBackgroundCameraFile();
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			} catch (final Exception exception) {
				L.e(exception);
			}
		}
	}

	@SuppressWarnings("WrongConstant")
	private void lockOrientation(final Activity activity) {
		// NOSENSOR stops the screen from rotating with the device until unlockOrientation restores
		// the default after the scan.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	@SuppressWarnings("WrongConstant")
	private void unlockOrientation(final Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	private IndeterminateProgress getImageProcessingDialog() {
		if (imageProcessingDialog == null) {
			// Looks first for a dialog already in the fragment manager under the class-name tag,
			// such as one shown before the activity was recreated, and creates a new one only if
			// none exists.
			imageProcessingDialog = (IndeterminateProgress) Fragments.getByTag(((AppCompatActivity) getActivity())
					.getSupportFragmentManager(), IndeterminateProgress.class.getSimpleName());
			if (imageProcessingDialog == null) {
				imageProcessingDialog = IndeterminateProgress.get(Res.getString(R.string.background_image_processing_chosen_image));
			}
		}

		return imageProcessingDialog;
	}

	/**
	 * Implemented by the host activity. Each color callback arrives after the confirmation toast,
	 * and the toolbar callback carries the paired dark color and flag from the parallel arrays.
	 */
	public interface OnCustomizationChangedListener {

		void onToolbarColorSelected(int color, int darkColor, boolean isDark);

		void onBackgroundColorSelected(int color);

		void onToolbarTextColorSelected(int color);

		void onTextColorSelected(int color);

		void onReset();
	}
}
