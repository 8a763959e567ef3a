/*
 * Manages a chat input area made of an EditText, a button that toggles an emoji panel shown in a
 * PopupWindow at the bottom of the window, and a horizontal RecyclerView strip of smileys.
 * setContainerView must run first: it stores the activity, builds the popup, looks up the views
 * and registers for size reports from the root layout. onSizeChanged treats a reported height
 * above zero as the keyboard being up. It uses that height to track keyboardVisible, saves it per
 * orientation and resizes or closes the popup. While the keyboard is hidden, the root gets bottom
 * padding equal to the panel height, and needShowEmojiPopup defers opening the panel until the
 * keyboard appears.
 */
package com.evvevan.messenger.ui.emoji;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.evvevan.messenger.R;
import com.evvevan.messenger.ui.adapter.SmileysAdapter;
import com.evvevan.messenger.ui.attachment.AttachmentManager;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.PrefUtils;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;

import java.lang.reflect.Field;
import java.util.Map;

public class ChatActivityEnterView implements SizeNotifierRelativeLayout.OnSizeChangeListener, SmileysAdapter.OnSmileyClickListener {
    private EditText messageEditText;
    private ImageButton emojiButton;
    private EmojiView emojiView;
    private SizeNotifierRelativeLayout sizeNotifierLayout;
    /**
     * Set only at the end of onSizeChanged, so checks earlier in that method still see the
     * previous state.
     */
    private boolean keyboardVisible;
    private PopupWindow emojiPopup;
    /**
     * Last known panel heights in pixels for portrait and landscape; 0 means unknown, and
     * showEmojiPopup then loads them from the "emoji" preferences.
     */
    private int keyboardHeight = 0;
    private int keyboardHeightLand = 0;
    private RecyclerView smileysView;
    private SmileysAdapter adapter;
    /**
     * Marks that the panel should open once onSizeChanged next reports a visible keyboard; cleared
     * when that happens.
     */
    private boolean needShowEmojiPopup;
    /**
     * When true and the keyboard is hidden, the emoji button opens the keyboard first instead of
     * the panel.
     */
    private boolean isPopup;

    private Activity parentActivity;

    /**
     * Runnables posted against sizeNotifierLayout check it for null, so they do nothing once this
     * has run.
     */
    public void onDestroy() {
        if (sizeNotifierLayout != null) {
            sizeNotifierLayout.removeOnSizeChangeListener(this);
            sizeNotifierLayout = null;
        }
    }

    @TargetApi(17)
    public void setContainerView(final Activity activity, View containerView) {
        parentActivity = activity;

        // parentActivity must be assigned before this call, because createEmojiPopup returns
        // without building anything when it is null.
        createEmojiPopup();

        // The root view must be a SizeNotifierRelativeLayout or this cast throws.
        sizeNotifierLayout = (SizeNotifierRelativeLayout)containerView.findViewById(R.id.root);
        sizeNotifierLayout.addOnSizeChangeListener(this);

        messageEditText = (EditText)containerView.findViewById(R.id.message_input);

        emojiButton = (ImageButton)containerView.findViewById(R.id.emoji);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel is not shown here; the flag makes onSizeChanged open it once the
                // keyboard reports a height above zero.
                if (isPopup && !keyboardVisible) {
                    Utils.showKeyboard(messageEditText);
                    needShowEmojiPopup = true;
                } else {
                    AttachmentManager manager = AttachmentManager.getInstance();
                    if (manager != null && manager.isShowing()) {
                        manager.hide();
                    }
                    // Toggles the panel: true when no popup exists or it is not showing, false
                    // when it is showing.
                    showEmojiPopup(emojiPopup == null || !emojiPopup.isShowing());
                    messageEditText.requestFocus();
                }
            }
        });

        messageEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Back is consumed only while the panel is open and the keyboard is hidden; both
                // down and up are swallowed, but the panel closes only on up.
                if (keyCode == KeyEvent.KEYCODE_BACK && !keyboardVisible && emojiPopup != null && emojiPopup.isShowing()) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        showEmojiPopup(false);
                    }
                    return true;
                }
                return false;
            }
        });

        messageEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the field while the keyboard is up closes the panel, letting the
                // keyboard take its place.
                if (emojiPopup != null && emojiPopup.isShowing() && keyboardVisible) {
                    showEmojiPopup(false);
                }
            }
        });

        messageEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, including the setText in onEmojiSelected: all image spans
                // are stripped, then Emoji.replaceEmoji rebuilds them over the whole text.
                ImageSpan[] spans = editable.getSpans(0, editable.length(), ImageSpan.class);

                for (ImageSpan span: spans) {
                    editable.removeSpan(span);
                }

                Emoji.replaceEmoji(editable, messageEditText);
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }
        });

        Utilities.setOnEmojiUpdateListener(new Utilities.OnEmojiUpdateListener() {
            @Override
            public void onEmojiUpdate() {
                if (emojiView != null) {
                    emojiView.invalidateViews();
                }
            }
        });

        smileysView = (RecyclerView)containerView.findViewById(R.id.smileys);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        smileysView.setLayoutManager(layoutManager);
        Map<String, Integer> smileys = Emoji.getSmileys();
        adapter = new SmileysAdapter(smileys, this);
        smileysView.setAdapter(adapter);
        smileysView.setHasFixedSize(true);
    }

    @Override
    public void onSmileyClick(int position) {
        // Appends at the end of the text rather than at the caret; the text watcher then renders
        // it.
        String smiley = adapter.getItem(position);
        messageEditText.append(smiley);
    }

    public void showEmojiPopup() {
        // Posting defers the work to the next frame; the focus request inside setFieldFocused is
        // delayed a further 600 ms, so the panel can appear before the field gains focus.
        emojiButton.post(new Runnable() {
            @Override
            public void run() {
                setFieldFocused(true);
                showEmojiPopup(emojiPopup == null || !emojiPopup.isShowing());
            }
        });
    }

    private void showEmojiPopup(boolean show) {
        // The strip is shown whenever the panel opens, but hidden on close only when the keyboard
        // is hidden, since it stays up with the keyboard.
        if (show && smileysView.getVisibility() != View.VISIBLE) {
            smileysView.setVisibility(View.VISIBLE);
            requestEmojiLineLayout();
        } else if (!keyboardVisible && !show && smileysView.getVisibility() != View.GONE) {
            smileysView.setVisibility(View.GONE);
            requestEmojiLineLayout();
        }

        if (show) {
            if (emojiPopup == null) {
                createEmojiPopup();
            }

            WindowManager manager = (WindowManager) Utils.getApp().getSystemService(Context.WINDOW_SERVICE);
            int rotation = manager.getDefaultDisplay().getRotation();

            // For example, a first show in portrait with nothing saved reads kbd_height with a
            // default of dp(200).
            if (keyboardHeight <= 0) {
                keyboardHeight = PrefUtils.get("emoji").getInt("kbd_height", Utilities.dp(200));
            }
            if (keyboardHeightLand <= 0) {
                keyboardHeightLand = PrefUtils.get("emoji").getInt("kbd_height_land3", Utilities.dp(200));
            }

            // Rotations of 90 or 270 count as landscape and select the landscape height.
            int currentHeight = rotation == Surface.ROTATION_270 || rotation ==
                    Surface.ROTATION_90 ? keyboardHeightLand : keyboardHeight;
            emojiPopup.setHeight(View.MeasureSpec.makeMeasureSpec(currentHeight, View.MeasureSpec.EXACTLY));
            if (sizeNotifierLayout != null) {
                emojiPopup.setWidth(View.MeasureSpec.makeMeasureSpec(Utilities.displaySize.x, View.MeasureSpec.EXACTLY));
            }

            // If showing fails, the error is logged and the method returns before any padding or
            // icon change.
            try {
                emojiPopup.showAtLocation(parentActivity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.START, 0, 0);
            } catch (Exception e) {
                L.e(e);
                return;
            }

            // With the keyboard hidden, the root is padded by the panel height so the input sits
            // above it; with the keyboard up, no padding is added.
            if (!keyboardVisible) {
                sizeNotifierLayout.setPadding(0, 0, 0, currentHeight);
                emojiButton.setImageResource(R.drawable.ic_msg_panel_hide);
            } else {
                emojiButton.setImageResource(R.drawable.ic_msg_panel_kb);
            }
        } else {
            if (emojiButton != null) {
                emojiButton.setImageResource(R.drawable.ic_msg_panel_smiles);
            }
            if (emojiPopup != null) {
                emojiPopup.dismiss();
            }

            if (sizeNotifierLayout != null) {
                // Padding is cleared in a posted runnable, and sizeNotifierLayout is checked again
                // because onDestroy may null it first.
                sizeNotifierLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (sizeNotifierLayout != null) {
                            sizeNotifierLayout.setPadding(0, 0, 0, 0);
                        }
                    }
                });
            }
        }
    }

    public void hideEmojiPopup() {
        if (emojiPopup != null && emojiPopup.isShowing()) {
            showEmojiPopup(false);
        }
    }

    /**
     * Each call builds a new EmojiView and PopupWindow and replaces the previous ones in the
     * fields.
     */
    private void createEmojiPopup() {
        if (parentActivity == null) {
            return;
        }

        emojiView = new EmojiView(parentActivity);
        emojiView.setListener(new EmojiView.Listener() {
            public void onBackspace() {
                // Backspace is simulated by dispatching only a DEL key-down event to the field.
                messageEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }

            public void onEmojiSelected(String emoji) {
                int position = messageEditText.getSelectionEnd();
                // getSelectionEnd returns -1 when there is no selection, so the emoji is then
                // inserted at the start.
                if (position < 0) {
                    position = 0;
                }
                try {
                    CharSequence emojiText = Emoji.replaceEmoji(emoji, messageEditText);
                    messageEditText.setText(messageEditText.getText().insert(position, emojiText));
                    // For example, inserting at position 5 an emoji text of length 2 puts the
                    // caret at 7, just after it.
                    int caret = position + emojiText.length();
                    messageEditText.setSelection(caret, caret);
                } catch (Exception e) {
                    L.e(e);
                }
            }
        });

        emojiPopup = new PopupWindow(emojiView);
        // On API 21 and above, the popup's window layout type is set through a reflected private
        // field; any failure is ignored and the default type stays.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                Field mWindowLayoutType = PopupWindow.class.getDeclaredField("mWindowLayoutType");
                mWindowLayoutType.setAccessible(true);
                mWindowLayoutType.set(emojiPopup, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            }  catch (Exception e) { /*ignored*/ }
        }
    }

    public void setFieldFocused(boolean focus) {
        if (messageEditText == null) {
            return;
        }
        if (focus) {
            if (!messageEditText.isFocused()) {
                // Focus is requested after 600 ms and only when the field is not already focused;
                // the runnable rechecks the field for null.
                messageEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (messageEditText != null) {
                            try {
                                messageEditText.requestFocus();
                            } catch (Exception e) {
                                L.e(e);
                            }
                        }
                    }
                }, 600);
            }
        } else {
            // Focus is cleared only while the keyboard is hidden.
            if (messageEditText.isFocused() && !keyboardVisible) {
                messageEditText.clearFocus();
            }
        }
    }

    public boolean hasText() {
        return messageEditText != null && messageEditText.length() > 0;
    }

    /**
     * Returns null, not an empty string, when the field is empty or missing.
     */
    public String getFieldText() {
        if (messageEditText != null && messageEditText.length() > 0) {
            return messageEditText.getText().toString();
        }
        return null;
    }

    public boolean isEmojiPopupShowing() {
        return emojiPopup != null && emojiPopup.isShowing();
    }

    @Override
    public void onSizeChanged(int height) {
        // A height of zero hides the strip only when the panel is not showing, since the strip
        // stays with the open panel.
        if (height > 0 && smileysView.getVisibility() != View.VISIBLE) {
            smileysView.setVisibility(View.VISIBLE);
            requestEmojiLineLayout();
        } else if (height == 0 && smileysView.getVisibility() != View.GONE && !isEmojiPopupShowing()) {
            smileysView.setVisibility(View.GONE);
            requestEmojiLineLayout();
        }

        Rect rect = new Rect();
        parentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        WindowManager manager = (WindowManager)Utils.getApp().getSystemService(Context.WINDOW_SERVICE);

        if (manager == null || manager.getDefaultDisplay() == null) {
            return;
        }

        int rotation = manager.getDefaultDisplay().getRotation();

        // Heights of 50dp or less are not saved, and keyboardVisible still holds the previous
        // value, so the first report after the keyboard opens is not stored. For example, a 300 px
        // height in landscape becomes keyboardHeightLand and is saved under kbd_height_land3.
        if (height > Utilities.dp(50) && keyboardVisible) {
            if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
                keyboardHeightLand = height;
                PrefUtils.get("emoji").edit().putInt("kbd_height_land3", keyboardHeightLand).commit();
            } else {
                keyboardHeight = height;
                PrefUtils.get("emoji").edit().putInt("kbd_height", keyboardHeight).commit();
            }
        }

        if (emojiPopup != null && emojiPopup.isShowing()) {
            int newHeight = rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90 ? keyboardHeightLand : keyboardHeight;
            final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)emojiPopup.getContentView().getLayoutParams();
            // The popup is resized only when its width differs from the display width or its
            // height differs from the saved height; with the keyboard hidden, the root padding is
            // updated to match in a posted runnable.
            if (layoutParams.width != Res.getDisplayMetrics().widthPixels || layoutParams.height != newHeight) {
                layoutParams.width = Res.getDisplayMetrics().widthPixels;
                layoutParams.height = newHeight;
                manager.updateViewLayout(emojiPopup.getContentView(), layoutParams);
                if (!keyboardVisible) {
                    sizeNotifierLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (sizeNotifierLayout != null) {
                                sizeNotifierLayout.setPadding(0, 0, 0, layoutParams.height);
                                sizeNotifierLayout.requestLayout();
                            }
                        }
                    });
                }
            }
        }

        // The previous value lets the code below detect the moment the keyboard goes from shown to
        // hidden.
        boolean oldValue = keyboardVisible;
        keyboardVisible = height > 0;
        if (needShowEmojiPopup && keyboardVisible) {
            needShowEmojiPopup = false;
            showEmojiPopup(emojiPopup == null || !emojiPopup.isShowing());
            messageEditText.requestFocus();
        }
        // Bottom padding while the keyboard is up means the panel was opened without the keyboard,
        // so the panel is closed; the flag is set again only if the popup still reports showing
        // afterwards.
        if (keyboardVisible && sizeNotifierLayout.getPaddingBottom() > 0) {
            showEmojiPopup(false);
            if (emojiPopup != null && emojiPopup.isShowing()) {
                needShowEmojiPopup = true;
            }
        } else if (!keyboardVisible && keyboardVisible != oldValue && emojiPopup != null && emojiPopup.isShowing()) {
            showEmojiPopup(false);
            needShowEmojiPopup = true;
        }
    }

    private void requestEmojiLineLayout() {
        // Layout is requested in a posted runnable so it runs after the visibility change has been
        // applied.
        smileysView.post(new Runnable() {
            @Override
            public void run() {
                smileysView.requestLayout();
            }
        });
    }

    public void setPopup(boolean isPopup) {
        this.isPopup = isPopup;
    }

    public boolean isEmojiLineVisible() {
        return smileysView.getVisibility() == View.VISIBLE;
    }

    // Notification id 999 signals that emoji have been loaded
    public void didReceivedNotification(int id, Object... args) {
        if (id == 999) {
            if (emojiView != null) {
                emojiView.invalidateViews();
            }
        }
    }
}
