/*
 * Shows a colour palette as a dialog fragment whose state lives in its arguments: newInstance
 * stores title, colours, selection and column count, and onCreateDialog rebuilds the swatch grid
 * from them on every creation. Each swatch reports clicks back to this dialog, which stores the
 * pick in the arguments, passes it to its own listener and dismisses.
 */
package com.evvevan.messenger.ui.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;

import com.evvevan.messenger.R;

/**
 * A titled grid of colour swatches, the selected colour marked. Picking one reports it to the
 * listener and closes the dialog; the pick becomes the selection the next time it is shown.
 */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    private static final String ARG_TITLE_ID = "title_id";
    private static final String ARG_COLORS = "colors";
    private static final String ARG_SELECTED_COLOR = "selected_color";
    private static final String ARG_COLUMNS = "columns";

    /**
     * Not part of the arguments; while it is null a pick still closes the dialog.
     */
    private ColorPickerSwatch.OnColorSelectedListener listener;

    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, titleResId);
        args.putIntArray(ARG_COLORS, colors);
        args.putInt(ARG_SELECTED_COLOR, selectedColor);
        args.putInt(ARG_COLUMNS, columns);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.color_picker_dialog, null);
        GridLayout palette = (GridLayout) view.findViewById(R.id.color_picker_palette);
        // The column count decides how the swatches wrap into rows, e.g. ten colours in four
        // columns make three rows.
        palette.setColumnCount(args.getInt(ARG_COLUMNS));

        int swatchSize = getResources().getDimensionPixelSize(R.dimen.color_swatch_small);
        int margin = getResources().getDimensionPixelSize(R.dimen.color_swatch_margin);
        int selectedColor = args.getInt(ARG_SELECTED_COLOR);
        // A swatch is marked when its int equals the stored selection exactly, alpha included.
        for (int color : args.getIntArray(ARG_COLORS)) {
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = swatchSize;
            params.height = swatchSize;
            params.setMargins(margin, margin, margin, margin);
            // This dialog is the listener of every swatch, so each click comes back to
            // onColorSelected.
            palette.addView(new ColorPickerSwatch(getActivity(), color, color == selectedColor, this), params);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(ARG_TITLE_ID))
                .setView(view)
                .create();
    }

    @Override public void onColorSelected(int color) {
        // Written back to the arguments so the next onCreateDialog marks this colour.
        getArguments().putInt(ARG_SELECTED_COLOR, color);
        if (listener != null) {
            listener.onColorSelected(color);
        }
        dismiss();
    }
}
