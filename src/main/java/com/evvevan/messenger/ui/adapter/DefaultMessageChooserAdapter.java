/*
 * Feeds a RecyclerView up to ten default message texts, built from a string array according to a
 * mode fixed at construction. The mode picks the row layout and decides which rows exist. Simple
 * mode drops empty texts and makes the whole row tappable. Editable mode keeps ten slots, padding
 * with empty strings, and listens only on each row's edit button. Each ViewHolder sends clicks
 * straight to the constructor's listener with the adapter position, and swapValues rebuilds the
 * list with the same mode and redraws.
 */
package com.evvevan.messenger.ui.adapter;

import android.content.Context;
import androidx.annotation.IntDef;
import androidx.recyclerview.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.evvevan.messenger.R;
import com.evvevan.messenger.ui.fragment.ConversationFragment;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

/**
 * Recycler view adapter for default messages list. Shows default messages for reuse
 * (substitute) and provides ability to modify each default message.
 */
public final class DefaultMessageChooserAdapter extends RecyclerView.Adapter<DefaultMessageChooserAdapter.ViewHolder> {

    /**
     * Row cap: buildValues reads at most this many input entries, and in editable mode it pads the
     * list up to exactly this many.
     */
    private static final int DEFAULT_MESSAGES_AMOUNT = 10;

    // defines adapter mode
    public interface Mode {
        public static final int SIMPLE = 101; // simple mode, default messages cannot be modified directly
        public static final int EDITABLE = 111; // editable mode, default message can be modified
    }

    // defines interface, which will be used to notify that user has selected default message
    public interface OnDefaultMessageClickListener {
        public void onDefaultMessageClick(String message, int position);
        public void onDefaultMessageEditClick(int position);
    }

    @IntDef({Mode.SIMPLE, Mode.EDITABLE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Modes {}

    private Context context;
    private OnDefaultMessageClickListener listener;
    private ConversationFragment.DefaultMessagesType type;
    private ArrayList<String> values; // default messages substitutes
    private int mode;
    private int layoutId;

    public DefaultMessageChooserAdapter(String[] values,
                                        ConversationFragment.DefaultMessagesType type,
                                        @Modes int mode,
                                        OnDefaultMessageClickListener listener) {
        this.type = type;
        this.mode = mode;
        // mode must be assigned before this line and the next, because both getLayoutId and
        // buildValues read it. A mode other than SIMPLE or EDITABLE makes the constructor throw
        // IllegalArgumentException, and values must not be null because its length is read.
        this.layoutId = getLayoutId();
        this.values = buildValues(values);
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is taken from the first parent and reused for every later inflation.
        if (context == null) {
            context = parent.getContext();
        }

        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new ViewHolder(mode, view, listener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position indexes the built list, not the caller's array; in simple mode, skipped empty
        // entries shift later texts to lower positions.
        holder.message.setText(values.get(position));
        updateTextSize(holder);
    }

    @Override
    public int getItemCount() {
        return (values != null ? values.size() : 0);
    }

    // returns layout id for current mode
    private int getLayoutId() {
        int layoutId;

        switch (mode) {
            case Mode.SIMPLE:
                layoutId = R.layout.row_message_default_simple;
                break;

            case Mode.EDITABLE:
                layoutId = R.layout.row_message_default_editable;
                break;
            default:
                throw new IllegalArgumentException("Adapter doesn't support this mode.");
        }
        return layoutId;
    }

    // prepare values for substitution. In simple mode we will skip empty values
    private ArrayList<String> buildValues(String[] values) {
        // Example: for {"Hi", "", "Ok"}, simple mode yields [Hi, Ok] (2 rows), while editable mode
        // yields [Hi, "", Ok] plus seven more empty strings (10 rows). Input entries past index 9
        // are ignored in both modes.
        int valuesLength = values.length;
        ArrayList<String> valuesList = new ArrayList<>();

        for (int i = 0; i < DEFAULT_MESSAGES_AMOUNT; i++) {
            // add real value
            if (i < valuesLength) {
                String value = values[i];

                // && binds tighter than ||, so this reads (simple and the value is not empty per
                // Utils.isEmpty) or editable. Editable mode keeps every value as given.
                if (mode == Mode.SIMPLE && !Utils.isEmpty(value) || mode == Mode.EDITABLE) {
                    valuesList.add(value);
                }
            } else { // add 'empty' value
                if (mode == Mode.EDITABLE) {
                    valuesList.add("");
                }
            }
        }
        return valuesList;
    }

    // update text size for current adapter mode and view holder
    private void updateTextSize(ViewHolder holder) {
        // Only the combination of adapter mode SIMPLE and messages type SIMPLE enlarges the text
        // and sets vertical padding. Left and right padding are read back so that they stay
        // unchanged.
        if (mode == Mode.SIMPLE && type == ConversationFragment.DefaultMessagesType.SIMPLE) {
            holder.message.setTextSize(TypedValue.COMPLEX_UNIT_PX, Res.getDimensionPixelSize(R.dimen.text_head_regular));
            int topBottomPadding = Res.getDimensionPixelSize(R.dimen.default_message_chooser_simple_top_bottom_padding);
            int leftPadding = holder.message.getPaddingLeft();
            int rightPadding = holder.message.getPaddingRight();
            holder.message.setPadding(leftPadding, topBottomPadding, rightPadding, topBottomPadding);
        }
    }

    // returns current substitution values
    public final String[] getValues() {
        // Returns the built list, so in simple mode the array has no empty entries and may be
        // shorter than the input; in editable mode it always has ten entries.
        return values.toArray(new String[values.size()]);
    }

    // method for updating values data set
    public final void swapValues(String[] values) {
        this.values = buildValues(values);
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @InjectView(R.id.container)
        LinearLayout container;

        @InjectView(R.id.message)
        TextView message;

        @InjectView(R.id.edit)
        @Optional
        ImageButton edit;

        private final OnDefaultMessageClickListener listener;

        /**
         * The listener field is only read at click time, so assigning it after initView still
         * reaches every click.
         */
        public ViewHolder(int mode, View itemView, OnDefaultMessageClickListener listener) {
            super(itemView);

            // Injection must come first because initView dereferences container and edit.
            ButterKnife.inject(this, itemView);
            initView(mode);

            this.listener = listener;
        }

        /**
         * Only one view gets this holder as its click listener. In simple mode that is the
         * container, so the whole row is tappable. In editable mode it is the edit button, which
         * must exist in the editable layout, and row taps do nothing.
         */
        private void initView(int mode) {
            switch (mode) {
                case Mode.SIMPLE:
                    container.setOnClickListener(this);
                    break;
                case Mode.EDITABLE:
                    edit.setVisibility(View.VISIBLE);
                    edit.setOnClickListener(this);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // The click is dispatched by view id; getPosition is read at click time, so the
            // reported index matches the built list, not the caller's array.
            if (listener != null) {
                switch (v.getId()) {
                    case R.id.container:
                        listener.onDefaultMessageClick(message.getText().toString(), getPosition());
                        break;
                    case R.id.edit:
                        listener.onDefaultMessageEditClick(getPosition());
                        break;
                }
            }
        }
    }
}
