/*
 * Dialog body for editing a default message: a title, an editable text field and up to three
 * buttons, whose clicks are forwarded to a DialogInterface listener so that a hosting Dialog can
 * handle them like built-in buttons. Every constructor inflates the layout into this view, caches
 * the children and wires the clicks. setDialog must be called before clicks do anything, and
 * setContent and getContent move text into and out of the field.
 */
package com.evvevan.messenger.ui.view;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvevan.messenger.R;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;

public class DefaultMessageEditorDialogView extends RelativeLayout implements View.OnClickListener {

    private TextView title;

    private EditText content;

    private Button positiveButton;
    private Button neutralButton;
    private Button negativeButton;

    private Dialog dialog;
    private DialogInterface.OnClickListener dialogOnClickListener;

    public DefaultMessageEditorDialogView(Context context) {
        super(context);
        init(context);
    }

    public DefaultMessageEditorDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DefaultMessageEditorDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The four-argument super constructor exists only from Lollipop on, so this overload needs
     * that API level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DefaultMessageEditorDialogView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * The layout is inflated with attachToRoot true, so its children belong to this view before
     * initViews looks them up.
     */
    private void init(Context context) {
        setLayoutParams(buildLayoutParams());
        LayoutInflater.from(context).inflate(R.layout.dialog_default_message_editor, this, true);
        initViews();
        initListeners();
    }

    private LayoutParams buildLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    private void initViews() {
        title = (TextView) findViewById(R.id.tv_default_message_editor_title);
        content = (EditText) findViewById(R.id.tv_default_message_editor_content);
        positiveButton = (Button) findViewById(R.id.btn_default_message_editor_positive);
        neutralButton = (Button) findViewById(R.id.btn_default_message_editor_neutral);
        negativeButton = (Button) findViewById(R.id.btn_default_message_editor_negative);
        setPreLollipopPadding();
    }

    /**
     * Below Lollipop, adds bottom padding taken from a dimension resource.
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
     * Appends rather than replaces, so calling it twice joins both strings; appending also leaves
     * the cursor after the added text.
     */
    public final void setContent(String content) {
        this.content.append(content);
    }

    /**
     * Returns the field's current text, including any edits the user made.
     */
    public String getContent() {
        return content.getText().toString();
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
     * Maps each button id to the matching DialogInterface constant. Clicks are ignored until
     * setDialog has supplied both the dialog and the listener.
     */
    @Override
    public void onClick(View v) {
        if (dialog != null && dialogOnClickListener != null) {
            switch (v.getId()) {
                case R.id.btn_default_message_editor_positive:
                    dialogOnClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    break;
                case R.id.btn_default_message_editor_neutral:
                    dialogOnClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                    break;
                case R.id.btn_default_message_editor_negative:
                    dialogOnClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    break;
            }
        }
    }

}
