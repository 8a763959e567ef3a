/*
 * Hosts a drawing screen where the user paints over an optional background image, can apply one of
 * seven filters to that image, and saves the result as a JPEG that is handed to the attachment
 * manager. A shared Painter singleton holds the strokes, mode, color and size. The fragment clears
 * it in newInstance, registers itself as its listener, and mirrors its save, undo and redo state
 * into the toolbar buttons. Image decoding, filtering and file writing run on a single-thread
 * executor and post their results back through Utils.runOnUiThread; a progress dialog is shown
 * before each job and dismissed when it finishes. The loaded bitmap sets the size and position of
 * both the background image and the drawing view. On save, the painter draws onto a mutable copy
 * of the filtered or original image.
 */
package com.evvevan.messenger.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.miriria.mms.compat.Telephony;
import com.evvevan.messenger.R;
import com.evvevan.messenger.ui.attachment.AttachmentManager;
import com.evvevan.messenger.ui.colorpicker.ColorPickerDialog;
import com.evvevan.messenger.ui.colorpicker.ColorPickerSwatch;
import com.evvevan.messenger.ui.drawing.Drawing;
import com.evvevan.messenger.ui.drawing.Filters;
import com.evvevan.messenger.ui.drawing.Painter;
import com.evvevan.messenger.ui.drawing.PainterPreview;
import com.evvevan.messenger.util.Animators;
import com.evvevan.messenger.util.App;
import com.evvevan.messenger.util.Bitmaps;
import com.evvevan.messenger.util.ComponentCallback;
import com.evvevan.messenger.util.CustomizationUtil;
import com.evvevan.messenger.util.Dialogs;
import com.evvevan.messenger.util.Prefs;
import com.evvevan.messenger.util.library.Fragments;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Toasts;
import com.evvevan.messenger.util.library.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DrawingFragment extends Fragment implements ComponentCallback, SeekBar.OnSeekBarChangeListener,
                                                         ColorPickerSwatch.OnColorSelectedListener,
                                                         Dialogs.OnSaveDialogListener, View.OnClickListener,
                                                         View.OnLongClickListener, Painter.OnStateChanged {
    /**
     * Filled by ButterKnife.inject in onCreateView and nulled in onDestroyView; the null checks in
     * background callbacks below depend on this.
     */
    @InjectView(R.id.background_image) ImageView backgroundImage;
    @InjectView(R.id.drawing) Drawing drawing;

    @InjectView(R.id.painter_settings_panel) LinearLayout settingsPanel;
    @InjectView(R.id.painter_size_preview) PainterPreview painterPreview;
    @InjectView(R.id.painter_size_bar) SeekBar sizeBar;
    @InjectView(R.id.painter_change_color) ImageView btnChangeColor;
    @InjectView(R.id.painter_apply_filter) ImageView btnApplyFilter;
    @InjectView(R.id.painter_save) TextView btnSave;

    @InjectView(R.id.drawing_filters) HorizontalScrollView filters;
    @InjectView(R.id.drawing_filters_container) LinearLayout filtersContainer;

    /**
     * Found in prepareActionBar from the custom toolbar layout rather than injected, so they stay
     * null when the activity has no support action bar.
     */
    private ImageView btnUndo;
    private ImageView btnRedo;
    private ImageView btnPen;
    private ImageView btnLine;
    private ImageView btnRectangle;
    private ImageView btnCircle;

    private static final String ARG_IMAGE_URI = "arg_image_uri";
    private static final String ARG_THREAD_ID = "arg_thread_id";
    /**
     * A saved file is named prefix + current millis + extension, for example
     * "tempImageDrawing123.jpg"; fileFilter matches exactly this shape so that old saves can be
     * cleaned up.
     */
    private static final String TEMP_FILE_NAME = "tempImageDrawing";
    private static final String TEMP_FILE_EXT = ".jpg";

    /**
     * The single running height animation of the filters bar; showFilters and hideFilters end it
     * before starting a new one.
     */
    private Animator animation;
    private Dialogs.SaveChanges  saveChangesDialog;
    private DialogFragment progressDialog;
    private ColorPickerDialog colorPicker;

    private Uri imageUri;
    /**
     * source is the background bitmap after it is fitted to the view, and it is replaced on save.
     * sourceWithFilter is the latest filter result, computed from the full source.
     */
    private Bitmap source;
    private Bitmap sourceWithFilter;
    private Painter painter;
    private FilenameFilter fileFilter;
    /**
     * A single thread, so loading, filtering and saving jobs run one at a time in the order they
     * were submitted.
     */
    private ExecutorService executor;
    /**
     * True while the background shows sourceWithFilter; saveImage uses it to choose which bitmap
     * gets the strokes.
     */
    private boolean isFilterApplied = false;

    /**
     * Clears the shared painter so strokes from an earlier session do not carry over. Without
     * arguments no image is loaded, source stays null, and saving only dismisses the progress
     * dialog.
     */
    public static DrawingFragment newInstance() {
        Painter.getInstance().clear();
        return new DrawingFragment();
    }

    /**
     * The thread id is read back at save time to delete that thread's draft MMS; the image URI is
     * loaded once the view is laid out.
     */
    public static DrawingFragment newInstance(long threadId, Uri image) {
        Painter.getInstance().clear();
        DrawingFragment fragment = new DrawingFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_THREAD_ID, threadId);
        args.putParcelable(ARG_IMAGE_URI, image);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fixes the screen at its current rotation until onDetach releases it, so the image fitted to
     * the view's size is not re-laid out by a rotation.
     */
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        lockOrientation(Utils.getScreenRotation());
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Created per fragment instance and shut down in onDestroy.
        executor = Executors.newSingleThreadExecutor();
        painter = Painter.getInstance();
        painter.setListener(this);
        // Accepts only non-empty names that start with TEMP_FILE_NAME and end with ".jpg", so
        // deleteOldImageFiles touches nothing else in the files directory.
        fileFilter = new FilenameFilter() {
            @Override public boolean accept(File dir, String filename) {
                return !TextUtils.isEmpty(filename) && filename.startsWith(TEMP_FILE_NAME) &&
                           filename.endsWith(TEMP_FILE_EXT);
            }
        };

        // Only the image URI is read here; the thread id is read in saveImageToFile.
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_IMAGE_URI)) {
            imageUri = args.getParcelable(ARG_IMAGE_URI);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawing, container, false);
        ButterKnife.inject(this, view);

        // Must run before the lines below, because it assigns btnUndo and btnRedo.
        prepareActionBar();

        // Progress 0..100 maps linearly onto 0..SIZE_MAX. The start position is size / SIZE_MAX *
        // 100, truncated by the cast, so a size of half SIZE_MAX starts the bar at 50.
        sizeBar.setMax(100);
        sizeBar.setOnSeekBarChangeListener(this);
        sizeBar.setProgress((int)(Painter.getInstance().getSize() / Painter.SIZE_MAX * 100));


        drawing.setPainter(painter);
        painterPreview.setColor(painter.getColor());
        painterPreview.setSize(painter.getSize());

        // State lists give these buttons a separate look when disabled, as createStateList builds.
        btnApplyFilter.setImageDrawable(createStateList(R.drawable.ic_blur_on_white));
        btnUndo.setImageDrawable(createStateList(R.drawable.ic_undo_white));
        btnRedo.setImageDrawable(createStateList(R.drawable.ic_redo_white));

        // Loading waits for layout so the drawing view has real width and height to fit the image
        // into, then moves to the executor. The progress dialog shown here is dismissed by
        // resizeImageView or by the failure branch of loadImage.
        if (imageUri != null) {
            Dialogs.show(getProgressDialog(), getChildFragmentManager(), null);
            Utils.doAfterLayout(drawing, new Runnable() {
                @Override public void run() {
                    executor.execute(new Runnable() {
                        @Override public void run() {
                            // Gives the executor thread a Looper the first time; the check matters
                            // because Looper.prepare throws if the thread already has one.
                            if (Looper.myLooper() == null) {
                                Looper.prepare();
                            }
                            loadImage();
                        }
                    });
                }
            });
        }

        return view;
    }

    /**
     * Ending a running animation jumps it to its final state, so an interrupted hide still runs
     * its end listener and sets the bar to GONE.
     */
    @Override public void onStop() {
        super.onStop();
        if (animation != null && animation.isRunning()) {
            animation.end();
        }
    }

    /**
     * After reset the injected fields are null, which background callbacks test before touching
     * views.
     */
    @Override public void onDestroyView() {
        restoreActionBar();
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    /**
     * The executor's thread ends once the work already given to it is done.
     */
    @Override public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override public void onDetach() {
        unlockOrientation();
        super.onDetach();
    }

    @Override public void onRestart() {}

    /**
     * While the painter reports unsaved changes, shows the save-changes dialog and returns false;
     * its onSave, onDiscard or onCancel then decides what happens. Otherwise returns true.
     */
    @Override public boolean onBackPressed() {
        if (painter.needToSave()) {
            Dialogs.show(getSaveChangesDialog(), getChildFragmentManager(), null);
            return false;
        }
        return true;
    }

    /**
     * Swaps the title for a custom view holding the mode, undo and redo buttons, and wires every
     * toolbar button to this fragment's click and long-click handlers. The whole setup, including
     * the theming, is skipped when there is no support action bar.
     */
    private void prepareActionBar() {
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            // Inflated without a parent; setCustomView attaches it below.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.include_painter_menu, null);
            btnPen = (ImageView) view.findViewById(R.id.painter_mode_pen);
            btnLine = (ImageView) view.findViewById(R.id.painter_mode_line);
            btnRectangle = (ImageView) view.findViewById(R.id.painter_mode_rectangle);
            btnCircle = (ImageView) view.findViewById(R.id.painter_mode_circle);
            btnUndo = (ImageView) view.findViewById(R.id.painter_undo);
            btnRedo = (ImageView) view.findViewById(R.id.painter_redo);

            btnPen.setOnClickListener(this);
            btnPen.setOnLongClickListener(this);

            btnLine.setOnClickListener(this);
            btnLine.setOnLongClickListener(this);

            btnRectangle.setOnClickListener(this);
            btnRectangle.setOnLongClickListener(this);

            btnCircle.setOnClickListener(this);
            btnCircle.setOnLongClickListener(this);

            btnUndo.setOnClickListener(this);
            btnUndo.setOnLongClickListener(this);

            btnRedo.setOnClickListener(this);
            btnRedo.setOnLongClickListener(this);

            btnChangeColor.setOnClickListener(this);
            btnChangeColor.setOnLongClickListener(this);

            btnApplyFilter.setOnClickListener(this);
            btnApplyFilter.setOnLongClickListener(this);

            // Initial enabled states match what onStateChanged sets later, so the buttons are
            // right before the painter first changes.
            btnSave.setEnabled(painter.needToSave());
            btnUndo.setEnabled(painter.canUndo());
            btnRedo.setEnabled(painter.canRedo());
            updatePainterModeButtons(painter.getMode());

            actionBar.setCustomView(view);

            btnSave.setTextColor(initSaveStateList());

            // The toolbar and the settings panel get the same primary-color drawable; the filters
            // bar gets its own instance.
            Drawable background = new ColorDrawable(Prefs.getCustomPrimaryColor());
            CustomizationUtil.updateBackground(view, background);
            CustomizationUtil.updateBackground(settingsPanel, background);
            CustomizationUtil.updateSeekBarThumb(sizeBar);
            CustomizationUtil.updateViewsDrawable(Prefs.getCustomToolbarTextColor(), sizeBar.getProgressDrawable(),
                                                  btnChangeColor.getDrawable(), btnPen.getDrawable(), btnLine.getDrawable(),
                                                  btnRectangle.getDrawable(), btnCircle.getDrawable(),
                                                  btnUndo.getDrawable(), btnRedo.getDrawable());
            CustomizationUtil.updateBackground(filters, new ColorDrawable(Prefs.getCustomPrimaryColor()));
        }
    }

    private void restoreActionBar() {
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
        }
    }

    /**
     * The empty state set matches every state, and the first matching entry wins. So an enabled
     * button uses the toolbar text color, and any other state falls through to its secondary
     * color.
     */
    private ColorStateList initSaveStateList() {
        int textColor = Prefs.getCustomToolbarTextColor();
        int[][] states = new int[][] {
            new int[] { android.R.attr.state_enabled },
            new int[] { }
        };
        int[] colors = new int[] {
            textColor,
            CustomizationUtil.getSecondaryColor(textColor)
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Disabling first keeps a second tap from starting another save. onStateChanged and the filter
     * toggle enable the button again from painter.needToSave().
     */
    @OnClick(R.id.painter_save) public void onSaveClick() {
        btnSave.setEnabled(false);
        onSave();
    }

    /**
     * Handles both the toolbar buttons and the filter preview items; each preview's tag holds its
     * filter index 0..6.
     */
    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.painter_mode_pen:
                painter.setMode(Painter.PEN);
                updatePainterModeButtons(Painter.PEN);
                break;
            case R.id.painter_mode_line:
                painter.setMode(Painter.LINE);
                updatePainterModeButtons(Painter.LINE);
                break;
            case R.id.painter_mode_rectangle:
                painter.setMode(Painter.RECTANGLE);
                updatePainterModeButtons(Painter.RECTANGLE);
                break;
            case R.id.painter_mode_circle:
                painter.setMode(Painter.CIRCLE);
                updatePainterModeButtons(Painter.CIRCLE);
                break;
            case R.id.painter_undo:
                painter.undo();
                break;
            case R.id.painter_redo:
                painter.redo();
                break;
            case R.id.painter_change_color:
                getColorPicker().show(getChildFragmentManager(), null);
                break;
            // Only one branch runs per click, because isFilterApplied is not changed by the first.
            // With no filter applied, the click toggles the filters bar. With a filter applied, it
            // puts back the unfiltered source and re-enables saving from the painter's state;
            // sourceWithFilter is kept.
            case R.id.painter_apply_filter:
                if (!isFilterApplied) {
                    if (filters.getVisibility() != View.VISIBLE) {
                        showFilters();
                    } else {
                        hideFilters();
                    }
                }
                if (isFilterApplied) {
                    isFilterApplied = false;
                    backgroundImage.setImageDrawable(new BitmapDrawable(Res.get(), source));
                    btnApplyFilter.setImageDrawable(Res.getDrawable(R.drawable.ic_blur_on_white));
                    btnSave.setEnabled(painter.needToSave());
                    btnApplyFilter.setEnabled(true);
                }
                break;
            case R.id.filter_item:
                // The tag was set as an int in addFiltersPreview and is autoboxed to Integer.
                Integer filter = (Integer)view.getTag();
                onFilterSelection(filter);
                break;
        }
    }

    /**
     * Shows each button's label as a toast next to it; unknown ids return false so the long click
     * is not consumed.
     */
    @Override public boolean onLongClick(View view) {
        boolean isConsumed = true;
        switch (view.getId()) {
            case R.id.painter_mode_pen:
                showButtonToast(btnPen, R.string.pen);
                break;
            case R.id.painter_mode_line:
                showButtonToast(btnLine, R.string.line);
                break;
            case R.id.painter_mode_rectangle:
                showButtonToast(btnRectangle, R.string.rectangle);
                break;
            case R.id.painter_mode_circle:
                showButtonToast(btnCircle, R.string.circle);
                break;
            case R.id.painter_undo:
                showButtonToast(btnUndo, R.string.undo);
                break;
            case R.id.painter_redo:
                showButtonToast(btnRedo, R.string.redo);
                break;
            case R.id.painter_change_color:
                showButtonToast(btnChangeColor, R.string.change_color);
                break;
            case R.id.painter_apply_filter:
                showButtonToast(btnApplyFilter, R.string.apply_filter);
                break;
            default:
                isConsumed = false;
                break;
        }
        return isConsumed;
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_drawing, menu);
    }

    /**
     * The Up arrow is routed to the activity's back handling; other items go to the default
     * handling.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                isConsumed = true;
                break;
            default:
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return isConsumed;
    }

    /**
     * Redraws the canvas and refreshes the save, undo and redo buttons from the painter.
     */
    @Override public void onStateChanged() {
        drawing.invalidate();
        btnSave.setEnabled(painter.needToSave());
        btnUndo.setEnabled(painter.canUndo());
        btnRedo.setEnabled(painter.canRedo());
    }

    /**
     * Switches to the filtered background only while that bitmap exists and has not been recycled;
     * the apply-filter button stays disabled until onFilterCancel.
     */
    @Override public void onFilterApply() {
        if (sourceWithFilter != null && !sourceWithFilter.isRecycled()) {
            isFilterApplied = true;
            btnApplyFilter.setEnabled(false);
            backgroundImage.setImageDrawable(new BitmapDrawable(Res.get(), sourceWithFilter));
        }
    }

    @Override public void onFilterCancel() {
        if (source != null && !source.isRecycled()) {
            isFilterApplied = false;
            btnApplyFilter.setEnabled(true);
            backgroundImage.setImageDrawable(new BitmapDrawable(Res.get(), source));
        }
    }

    /**
     * Reached from onSaveClick and from the save-changes dialog. The progress dialog is dismissed
     * once the file is written, or right away in saveImage when there is no source.
     */
    @Override public void onSave() {
        Dialogs.show(getProgressDialog(), getChildFragmentManager(), null);
        saveImage();
    }

    /**
     * Leaves without saving; the singleton painter keeps its strokes until the next newInstance
     * clears them.
     */
    @Override public void onDiscard() {
        Fragments.popBackStack(getFragmentManager());
    }

    @Override public void onCancel() {}

    @Override public void onColorSelected(int color) {
        painter.setColor(color);
        painterPreview.setColor(color);
    }

    /**
     * Only the preview follows the drag. For example, progress 50 gives SIZE_MAX / 2, and progress
     * 0 is raised to SIZE_MIN; the painter itself is updated in onStopTrackingTouch.
     */
    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        float size = Painter.SIZE_MAX * progress / 100.0f;
        if (size < Painter.SIZE_MIN) {
            size = Painter.SIZE_MIN;
        }
        painterPreview.setSize(size);
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {}

    /**
     * Commits the previewed size to the painter once, when the drag ends.
     */
    @Override public void onStopTrackingTouch(SeekBar seekBar) {
        painter.setSize(painterPreview.getSize());
    }

    /**
     * Places the toast one button width left of the button's visible left edge, at its bottom edge
     * less the status bar height. For example, a button with left 300 and width 48 gives x = 252.
     */
    private void showButtonToast(View view, int textId) {
        final Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        final int x = rect.left - view.getWidth();
        final int y = rect.bottom - Res.getStatusBarHeight();

        Toasts.showShortAt(textId, x, y);
    }

    /**
     * Exactly the button matching mode is activated; a mode that is none of the four leaves all of
     * them off.
     */
    private void updatePainterModeButtons(int mode) {
        btnPen.setActivated(Painter.PEN == mode);
        btnLine.setActivated(Painter.LINE == mode);
        btnRectangle.setActivated(Painter.RECTANGLE == mode);
        btnCircle.setActivated(Painter.CIRCLE == mode);
    }

    /**
     * Runs the chosen filter on the full source on the executor, using the same index order as the
     * preview tags. An index outside 0..6 leaves sourceWithFilter as it was. The UI step then
     * marks the filter applied, tells the painter, shows the result, disables the apply-filter
     * button, hides the bar and dismisses the progress dialog.
     */
    private void onFilterSelection(final int newFilter) {
        Dialogs.show(getProgressDialog(), getChildFragmentManager(), null);
        executor.execute(new Runnable() {
            @Override public void run() {
                switch (newFilter) {
                    case 0:
                        sourceWithFilter = Filters.blur(source, 5);
                        break;
                    case 1:
                        sourceWithFilter = Filters.greyscale(source);
                        break;
                    case 2:
                        sourceWithFilter = Filters.noise(source);
                        break;
                    case 3:
                        sourceWithFilter = Filters.sepia(source);
                        break;
                    case 4:
                        sourceWithFilter = Filters.sketch(source);
                        break;
                    case 5:
                        sourceWithFilter = Filters.vignette(source);
                        break;
                    case 6:
                        sourceWithFilter = Filters.vintage(source);
                        break;
                }
                Utils.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        isFilterApplied = true;
                        painter.onFilter();
                        backgroundImage.setImageDrawable(new BitmapDrawable(Res.get(), sourceWithFilter));
                        btnApplyFilter.setEnabled(false);
                        hideFilters();
                        Dialogs.dismiss(getProgressDialog());
                    }
                });
            }
        });
    }

    /**
     * Runs on the executor. It decodes the image by one of three routes and fits it inside the
     * drawing view's width and height, keeping the aspect ratio and never enlarging it: a content
     * URI containing "mms" is read through a resolver stream, a URI with a file path is decoded
     * with sampling and EXIF rotation, and anything else goes through MediaStore.
     */
    private void loadImage() {
        if (imageUri != null && drawing != null) {
            final int height = drawing.getHeight();
            final int width = drawing.getWidth();
            final String filePath = AttachmentManager.getFilePathFromUri(imageUri);

            if ("content".equals(imageUri.getScheme()) && imageUri.toString().contains("mms")) {
                InputStream is = null;
                try {
                    is = App.getResolver().openInputStream(imageUri);
                    final Bitmap raw = BitmapFactory.decodeStream(is);

                    // The fit ratio is the smaller of the two axis ratios. For example, a 2000
                    // wide by 1000 high image in a 1000 by 1000 view gives min(1.0, 0.5) = 0.5,
                    // producing 1000 by 500.
                    float ratio = 1.0f;
                    if (raw.getHeight() > height || raw.getWidth() > width) {
                        float heightRatio = (float)height / raw.getHeight();
                        float widthRatio = (float)width / raw.getWidth();
                        ratio = Math.min(heightRatio, widthRatio);
                    }
                    int newHeight = (int)(raw.getHeight() * ratio);
                    int newWidth = (int)(raw.getWidth() * ratio);

                    source = Bitmap.createScaledBitmap(raw, newWidth, newHeight, false);
                    // createScaledBitmap can return its input unchanged when the size does not
                    // change, as with ratio 1; recycling it then would destroy source itself.
                    if (raw != source) {
                        raw.recycle();
                    }
                } catch (FileNotFoundException e) {
                    //Ignore
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // Ignore
                        }
                    }
                }
            }
            // Determine the dimensions of the image
            else if (!TextUtils.isEmpty(filePath)) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);

                int bitmapHeight = options.outHeight;
                int bitmapWidth = options.outWidth;

                // We went over the maximum size of the image
                if (bitmapHeight > height || bitmapWidth > width) {
                    // Find out how much we exceeded the limit
                    int bitmapHeightExceed = bitmapHeight;
                    int bitmapWidthExceed = bitmapWidth;
                    int amountToShrink = 1;
                    // Halves while either half would still reach the view size. For example,
                    // 4000x3000 into a 1000x800 view becomes 2000x1500 with sample 2, then
                    // 1000x750 with sample 4, then stops because 500 < 1000 and 375 < 800; the
                    // ratio step below then finds 1000x750 already fits.
                    while (((bitmapWidthExceed / 2) >= width) || ((bitmapHeightExceed / 2) >= height)) {
                        bitmapWidthExceed /= 2;
                        bitmapHeightExceed /= 2;
                        amountToShrink *= 2;
                    }

                    options.inSampleSize = amountToShrink;
                    options.inJustDecodeBounds = false;

                    Bitmap raw = BitmapFactory.decodeFile(filePath, options);
                    // Rotation happens before fitting, so the fit ratio uses the rotated width and
                    // height.
                    raw = Bitmaps.rotate(raw, Bitmaps.getExifOrientation(filePath));

                    float ratio = 1.0f;
                    if (raw.getHeight() > height || raw.getWidth() > width) {
                        float heightRatio = (float)height / raw.getHeight();
                        float widthRatio = (float)width / raw.getWidth();
                        ratio = Math.min(heightRatio, widthRatio);
                    }
                    int newHeight = (int)(raw.getHeight() * ratio);
                    int newWidth = (int)(raw.getWidth() * ratio);

                    source = Bitmap.createScaledBitmap(raw, newWidth, newHeight, false);
                    if (raw != source) {
                        raw.recycle();
                    }
                } else {
                    // An image within the view bounds is decoded at full size and rotated by EXIF,
                    // without any scaling.
                    source = Bitmaps.rotate(BitmapFactory.decodeFile(filePath), Bitmaps.getExifOrientation(filePath));
                }
            } else {
                // The outer catch turns an out-of-memory decode into a null source, like the
                // swallowed IOException.
                try {
                    try {
                        Bitmap raw = MediaStore.Images.Media.getBitmap(App.getResolver(), imageUri);

                        float ratio = 1.0f;
                        if (raw.getHeight() > height || raw.getWidth() > width) {
                            ratio = Math.min((float)height / raw.getHeight(), (float)width / raw.getWidth());
                        }
                        int newHeight = (int)(raw.getHeight() * ratio);
                        int newWidth = (int)(raw.getWidth() * ratio);

                        source = Bitmap.createScaledBitmap(raw, newWidth, newHeight, false);
                        if (raw != source) {
                            raw.recycle();
                        }
                    } catch (IOException e) {
                        // Ignore
                    }
                } catch (OutOfMemoryError e) {
                    // Ignore
                }
            }

            // Filter preview bitmaps are built on this background thread and their views added on the
            // UI thread; the views are then sized on the UI thread only if they still exist.
            if (source != null) {
                prepareFiltersPreviews();

                Utils.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (backgroundImage != null && drawing != null) {
                            resizeImageView();
                        }
                    }
                });
            } else {
                // On failure, filtering is disabled and the progress dialog is dismissed, leaving
                // a plain canvas at the drawing view's laid-out size.
                Utils.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (btnApplyFilter != null) {
                            btnApplyFilter.setEnabled(false);
                        }
                        Dialogs.dismiss(getProgressDialog());
                    }
                });
            }
        }
    }

    /**
     * Runs on the executor. The shorter side is scaled to the preview height; for example, 800x600
     * with a 120 px preview height gives ratio 0.2 and 160x120. The seven previews are added in
     * index order 0..6, the same order onFilterSelection uses.
     */
    private void prepareFiltersPreviews() {
        int size = Res.getDimensionPixelSize(R.dimen.drawing_filters_preview_height);
        int srcHeight = source.getHeight();
        int srcWidth = source.getWidth();

        float ratio;
        if (srcWidth > srcHeight) {
            ratio = (float)size / srcHeight;
        } else {
            ratio = (float)size / srcWidth;
        }

        Bitmap filtersPreviewSource = Bitmap.createScaledBitmap(source, (int)(srcWidth * ratio),
                                                                (int)(srcHeight * ratio), false);
        addFiltersPreview(Res.getString(R.string.blur), 0,
                          Filters.blur(filtersPreviewSource, 5), this);
        addFiltersPreview(Res.getString(R.string.greyscale), 1,
                          Filters.greyscale(filtersPreviewSource), this);
        addFiltersPreview(Res.getString(R.string.noise), 2,
                          Filters.noise(filtersPreviewSource), this);
        addFiltersPreview(Res.getString(R.string.sepia), 3,
                          Filters.sepia(filtersPreviewSource), this);
        addFiltersPreview(Res.getString(R.string.sketch), 4,
                          Filters.sketch(filtersPreviewSource), this);
        addFiltersPreview(Res.getString(R.string.vignette), 5,
                          Filters.vignette(filtersPreviewSource), this);
        addFiltersPreview(Res.getString(R.string.vintage), 6,
                          Filters.vintage(filtersPreviewSource), this);
    }

    /**
     * Each preview view is built on the UI thread and dropped if the view hierarchy is already
     * gone; its tag is the filter index that onClick reads back.
     */
    private void addFiltersPreview(final String text, final int tag, final Bitmap bmp,
                                   final View.OnClickListener listener) {
        Utils.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (filtersContainer == null) {
                    return;
                }
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_filter, filtersContainer,
                                                                       false);
                view.setTag(tag);
                view.setOnClickListener(listener);

                TextView filterText = (TextView) view.findViewById(R.id.filter_name);
                ImageView filterPreview = (ImageView) view.findViewById(R.id.filter_preview);

                filterText.setText(text);
                filterPreview.setImageDrawable(new BitmapDrawable(Res.get(), bmp));

                filtersContainer.addView(view);
            }
        });
    }

    /**
     * Enlarges source when it is smaller than the view on both axes, then gives the background and
     * the drawing view the same size and top-left margins, so strokes line up with image pixels.
     * For example, 500x400 in a 1000x1000 view gives ratio min(2, 2.5) = 2, so 1000x800 with
     * marginTop 100 and marginLeft 0.
     */
    private void resizeImageView() {
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        int width = backgroundImage.getWidth();
        int height = backgroundImage.getHeight();

        if (srcHeight < height && srcWidth < width) {
            float ratio = Math.min((float)width / srcWidth, (float)height / srcHeight);
            source = Bitmap.createScaledBitmap(source, (int)(srcWidth * ratio),
                                               (int)(srcHeight * ratio), false);
            srcWidth = source.getWidth();
            srcHeight = source.getHeight();
        }

        int marginTop = (height - srcHeight) / 2;
        int marginLeft = (width - srcWidth) / 2;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) backgroundImage.getLayoutParams();
        params.height = srcHeight;
        params.width = srcWidth;
        params.setMargins(marginLeft, marginTop, 0, 0);
        backgroundImage.setLayoutParams(params);

        params = (FrameLayout.LayoutParams) drawing.getLayoutParams();
        params.height = srcHeight;
        params.width = srcWidth;
        params.setMargins(marginLeft, marginTop, 0, 0);
        drawing.setLayoutParams(params);

        Dialogs.dismiss(getProgressDialog());
        backgroundImage.setImageDrawable(new BitmapDrawable(Res.get(), source));
    }

    /**
     * Runs on the UI thread. When a filter is applied, the original is recycled and the filtered
     * bitmap becomes source. A mutable copy is made if needed, because a Canvas cannot wrap an
     * immutable bitmap. The painter draws its strokes and is cleared before the file write is
     * queued on the executor.
     */
    private void saveImage() {
        if (source != null) {
            if (isFilterApplied && sourceWithFilter != null) {
                source.recycle();
                source = sourceWithFilter;
            }
            if (!source.isMutable()) {
                source = source.copy(source.getConfig(), true);
            }
            Canvas canvas = new Canvas(source);
            painter.paint(canvas);
            painter.clear();

            executor.execute(new Runnable() {
                @Override public void run() {
                    saveImageToFile(source);
                }
            });
        } else {
            Dialogs.dismiss(getProgressDialog());
        }
    }

    /**
     * Runs on the executor. It removes stale temp files, writes a new JPEG at quality 100, and
     * deletes the thread's draft MMS when a thread id was given. Back on the UI thread it
     * dismisses the progress dialog, pops this fragment and attaches the file URI.
     */
    private void saveImageToFile(Bitmap image) {
        final File filesDir = getActivity().getFilesDir();
        deleteOldImageFiles(filesDir);

        File outputFile = new File(filesDir, TEMP_FILE_NAME + System.currentTimeMillis() +
                                                     TEMP_FILE_EXT);

        try {
            FileOutputStream out = new FileOutputStream(outputFile);
            try {
                image.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    // Ignore
                }
            }

            Bundle args = getArguments();
            if (args != null && args.containsKey(ARG_THREAD_ID)) {
                deleteDraftMmsMessage(App.getResolver(), String.valueOf(args.getLong(ARG_THREAD_ID)));
            }

            final Uri imageUri = Uri.fromFile(outputFile);
            Utils.runOnUiThread(new Runnable() {
                @Override public void run() {
                    Dialogs.dismiss(getProgressDialog());
                    Fragments.popBackStack(getFragmentManager());
                    AttachmentManager.getInstance().onImageAttached(imageUri);
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only files matching fileFilter that were last modified more than one hour ago; a
     * save from 30 minutes earlier is kept.
     */
    private void deleteOldImageFiles(@NonNull File dir) {
        File[] files = dir.listFiles(fileFilter);
        for (File file : files) {
            if (file.exists() && System.currentTimeMillis() - file.lastModified() >
                                     TimeUnit.HOURS.toMillis(1)) {
                file.delete();
            }
        }
    }

    /**
     * Maps the current rotation to the matching fixed orientation; any other value leaves the
     * requested orientation unchanged.
     */
    private void lockOrientation(int rotation) {
        switch (rotation) {
            case Utils.ROTATION_PORTRAIT:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Utils.ROTATION_LANDSCAPE:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Utils.ROTATION_REVERSE_PORTRAIT:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Utils.ROTATION_REVERSE_LANDSCAPE:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }
    }

    /**
     * Lets the orientation follow the device sensor again.
     */
    private void unlockOrientation() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * The disabled state uses a copy of the icon passed through Bitmaps.applyTransparency and is
     * added first, keyed on state_enabled being absent. The MULTIPLY filter then tints both states
     * with the toolbar text color.
     */
    private StateListDrawable createStateList(int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(Res.get(), resId);
        Bitmap transparent = Bitmaps.applyTransparency(bitmap, 0.3f);
        BitmapDrawable enabled = new BitmapDrawable(Res.get(), bitmap);
        BitmapDrawable disabled = new BitmapDrawable(Res.get(), transparent);

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {-android.R.attr.state_enabled}, disabled);
        states.addState(new int[] {android.R.attr.state_enabled}, enabled);
        states.setColorFilter(new PorterDuffColorFilter(Prefs.getCustomToolbarTextColor(),
                                                        PorterDuff.Mode.MULTIPLY));
        return states;
    }

    /**
     * Grows the bar from 0 to its full height and makes it visible as the animation starts.
     */
    private void showFilters() {
        if (animation != null && animation.isRunning()) {
            animation.end();
        }
        if (filters.getVisibility() != View.VISIBLE) {
            final int height = Res.getDimensionPixelSize(R.dimen.drawing_filters_bar_height);

            animation = Animators.height(filters, 0, height,
                                         Res.getInt(R.integer.send_rise_duration), 0,
                                         new AnimatorListenerAdapter() {
                                             @Override public void onAnimationStart(Animator animation) {
                                                 filters.setVisibility(View.VISIBLE);
                                             }
                                         });
            animation.start();
        }
    }

    /**
     * Shrinks the bar to 0, then sets it GONE and puts its layout height back to the full bar
     * height. The null check covers a view destroyed before the animation ends.
     */
    private void hideFilters() {
        if (animation != null && animation.isRunning()) {
            animation.end();
        }
        if (filters.getVisibility() == View.VISIBLE) {
            final int height = Res.getDimensionPixelSize(R.dimen.drawing_filters_bar_height);

            animation = Animators.height(filters, height, 0,
                                         Res.getInt(R.integer.send_rise_duration), 0,
                                         new AnimatorListenerAdapter() {
                                             @Override public void onAnimationEnd(Animator animation) {
                                                 if (filters != null) {
                                                     filters.setVisibility(View.GONE);
                                                     ViewGroup.LayoutParams params = filters.getLayoutParams();
                                                     params.height = height;
                                                     filters.setLayoutParams(params);
                                                 }
                                             }
                                         });
            animation.start();
        }
    }

    /**
     * Created once and reused; this fragment receives its save, discard and cancel callbacks.
     */
    private Dialogs.SaveChanges getSaveChangesDialog() {
        if (saveChangesDialog == null) {
            saveChangesDialog = Dialogs.SaveChanges.get();
            saveChangesDialog.setListener(this);
        }
        return saveChangesDialog;
    }

    /**
     * Created once, so every show and dismiss call in this class acts on the same dialog instance.
     */
    private DialogFragment getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = Dialogs.IndeterminateProgress.get(Res.getString(R.string.drawing_progress_title));
        }
        return progressDialog;
    }

    /**
     * Created once with the twelve palette colors; the painter's color at first open is the one
     * passed as selected.
     */
    private ColorPickerDialog getColorPicker() {
        if (colorPicker == null) {
            colorPicker = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                                                        getColors(), painter.getColor(), 3, 
                                                        2);
            colorPicker.setOnColorSelectedListener(this);
        }
        return colorPicker;
    }

    /**
     * Twelve palette colors, in the order the color picker receives them.
     */
    private int[] getColors() {
        return new int[] { Res.getColor(R.color.painter_red), Res.getColor(R.color.painter_pink),
                                   Res.getColor(R.color.painter_purple), Res.getColor(R.color.painter_blue),
                                   Res.getColor(R.color.painter_light_blue), Res.getColor(R.color.painter_green),
                                   Res.getColor(R.color.painter_light_green), Res.getColor(R.color.painter_yellow),
                                   Res.getColor(R.color.painter_orange), Res.getColor(R.color.painter_brown),
                                   Res.getColor(R.color.painter_grey), Res.getColor(R.color.painter_black) };
    }

    /**
     * Removes the draft MMS rows whose thread_id equals the given id; an empty id deletes nothing.
     */
    private void deleteDraftMmsMessage(final ContentResolver resolver, String threadId) {
        if (!TextUtils.isEmpty(threadId)) {
            resolver.delete(Telephony.Mms.Draft.CONTENT_URI, "thread_id = ?", new String[] { threadId });
        }
    }
}
