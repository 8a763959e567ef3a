/*
 * Binds each view in the drawing fragment's layout to its matching DrawingFragment field by id,
 * and routes clicks on the save button to onSaveClick. DrawingFragment calls inject from
 * onCreateView through ButterKnife.inject and reset from onDestroyView through ButterKnife.reset,
 * so the fields hold views only between those two calls.
 */
package com.evvevan.messenger.ui.fragment;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.evvevan.messenger.R;
import com.evvevan.messenger.ui.drawing.Drawing;
import com.evvevan.messenger.ui.drawing.PainterPreview;

public class DrawingFragment$$ViewInjector<T extends DrawingFragment> implements ButterKnife.Injector<T> {
  /**
   * Every lookup is required, so a missing id fails here, and the error message names the field in
   * the description string. castView then casts the found view to the field's declared type.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.background_image, "field 'backgroundImage'");
    target.backgroundImage = finder.castView(view, R.id.background_image, "field 'backgroundImage'");
    view = finder.findRequiredView(source, R.id.drawing, "field 'drawing'");
    target.drawing = finder.castView(view, R.id.drawing, "field 'drawing'");
    view = finder.findRequiredView(source, R.id.painter_settings_panel, "field 'settingsPanel'");
    target.settingsPanel = finder.castView(view, R.id.painter_settings_panel, "field 'settingsPanel'");
    view = finder.findRequiredView(source, R.id.painter_size_preview, "field 'painterPreview'");
    target.painterPreview = finder.castView(view, R.id.painter_size_preview, "field 'painterPreview'");
    view = finder.findRequiredView(source, R.id.painter_size_bar, "field 'sizeBar'");
    target.sizeBar = finder.castView(view, R.id.painter_size_bar, "field 'sizeBar'");
    view = finder.findRequiredView(source, R.id.painter_change_color, "field 'btnChangeColor'");
    target.btnChangeColor = finder.castView(view, R.id.painter_change_color, "field 'btnChangeColor'");
    view = finder.findRequiredView(source, R.id.painter_apply_filter, "field 'btnApplyFilter'");
    target.btnApplyFilter = finder.castView(view, R.id.painter_apply_filter, "field 'btnApplyFilter'");
    // One lookup serves both the field and the click binding, so its description names both.
    view = finder.findRequiredView(source, R.id.painter_save, "field 'btnSave' and method 'onSaveClick'");
    target.btnSave = finder.castView(view, R.id.painter_save, "field 'btnSave'");
    // DebouncingOnClickListener ignores further clicks until a re-enable that it posts to the main
    // thread has run, so a rapid double tap calls onSaveClick once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onSaveClick();
        }
      });
    view = finder.findRequiredView(source, R.id.drawing_filters, "field 'filters'");
    target.filters = finder.castView(view, R.id.drawing_filters, "field 'filters'");
    view = finder.findRequiredView(source, R.id.drawing_filters_container, "field 'filtersContainer'");
    target.filtersContainer = finder.castView(view, R.id.drawing_filters_container, "field 'filtersContainer'");
  }

  /**
   * Nulls every injected field. The click listener set on the save view is not removed here.
   */
  @Override public void reset(T target) {
    target.backgroundImage = null;
    target.drawing = null;
    target.settingsPanel = null;
    target.painterPreview = null;
    target.sizeBar = null;
    target.btnChangeColor = null;
    target.btnApplyFilter = null;
    target.btnSave = null;
    target.filters = null;
    target.filtersContainer = null;
  }
}
