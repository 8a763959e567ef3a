/*
 * Dialog body that hosts a color picker with a title and up to three buttons, and forwards button
 * clicks to a standard DialogInterface listener so that a hosting Dialog can handle them like
 * built-in buttons. Every constructor inflates the layout into this view, caches the child views
 * and wires the clicks. setDialog must be called before clicks have any effect, and
 * getCurrentValue reads the picker's selected color.
 */
package com.evvevan.messenger.ui.view;

import afzkl.development.colorpickerview.view.ColorPickerView;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvevan.messenger.R;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;

public class ColorPickerDialogView extends RelativeLayout implements View.OnClickListener {

    private TextView title;

    private ColorPickerView content;

    private Button positiveButton;
    private Button neutralButton;
    private Button negativeButton;

    private Dialog dialog;
    private DialogInterface.OnClickListener dialogOnClickListener;

    public ColorPickerDialogView(Context context) {
        super(context);
        init(context);
    }

    public ColorPickerDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorPickerDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The four-argument super constructor exists only from Lollipop on, so this overload needs
     * that API level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ColorPickerDialogView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * The layout is inflated with attachToRoot true, so its children become children of this view;
     * that is why findViewById in initViews can find them.
     */
    private void init(Context context) {
        setLayoutParams(buildLayoutParams());
        LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, this, true);
        initViews();
        initListeners();
    }

    private LayoutParams buildLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    private void initViews() {
        title = (TextView) findViewById(R.id.tv_color_picker_title);
        content = (ColorPickerView) findViewById(R.id.v_color_picker_content);
        positiveButton = (Button) findViewById(R.id.btn_color_picker_positive);
        neutralButton = (Button) findViewById(R.id.btn_color_picker_neutral);
        negativeButton = (Button) findViewById(R.id.btn_color_picker_negative);
        setPreLollipopPadding();
    }

    /**
     * Below Lollipop, adds bottom padding taken from the message-editor dialog's dimension
     * resource.
     */
    private void setPreLollipopPadding() {
        if (!Utils.hasLollipop()) {
            setPadding(0, 0, 0, Res.getDimensionPixelSize(R.dimen.dialog_default_message_editor_bottom_padding));
        }
    }

    private void initListeners() {
        positiveButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
    }

    /**
     * Returns the color currently selected in the picker as a packed int.
     */
    public int getCurrentValue() {
        return content.getColor();
    }

    /**
     * Both arguments must be non-null, or onClick forwards nothing.
     */
    public void setDialog(Dialog dialog, DialogInterface.OnClickListener dialogOnClickListener) {
        this.dialog = dialog;
        this.dialogOnClickListener = dialogOnClickListener;
    }

    public final void showNeutralButton(boolean show) {
        showButton(neutralButton, show);
    }

    public final void showNegativeButton(boolean show) {
        showButton(negativeButton, show);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
     */
    private void showButton(Button button, boolean show) {
        button.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Maps each button id to the matching DialogInterface constant. Clicks are dropped until
     * setDialog has supplied both the dialog and the listener.
     */
    @Override
    public void onClick(View v) {
        if (dialog != null && dialogOnClickListener != null) {
            switch (v.getId()) {
                case R.id.btn_color_picker_positive:
                    dialogOnClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    break;
                case R.id.btn_color_picker_neutral:
                    dialogOnClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                    break;
                case R.id.btn_color_picker_negative:
                    dialogOnClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    break;
            }
        }
    }

}
