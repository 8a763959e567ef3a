/*
 * Turns rows of an accounts cursor into list rows with an icon, a name, a type label and an on/off
 * switch, and reports user taps to an OnAccountClickListener. The constructor reads text colors
 * once. onCreateViewHolder inflates row_account and keeps the parent's Context for Picasso.
 * onBindViewHolderCursor reads columns 1 to 3, lays out the row and stores the type on the holder.
 * The holder's click handling uses that type to choose between opening the account and toggling
 * its switch. Switching an account on without an internet connection is refused with a toast,
 * whether the user taps the row or touches the switch.
 */
package com.evvevan.messenger.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.picasso.Picasso;
import com.evvevan.messenger.R;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.CustomizationUtil;
import com.evvevan.messenger.util.Prefs;
import com.evvevan.messenger.util.library.CursorRecyclerAdapter;
import com.evvevan.messenger.util.library.Toasts;
import com.evvevan.messenger.util.library.Utils;

public class AccountsAdapter extends CursorRecyclerAdapter<AccountsAdapter.ViewHolder> {

    /**
     * Both callbacks receive the holder's getPosition. onAccountSwitchClick also carries the new
     * checked state.
     */
    public interface OnAccountClickListener {
        void onAccountClick(int position);

        void onAccountSwitchClick(int position, boolean checked);
    }

    private final OnAccountClickListener accountClickListener;

    /**
     * Read only in the constructor, so a later change to these preferences shows only in a newly
     * created adapter.
     */
    private int textColorPrimary;
    private int textColorSecondary;
    /**
     * Taken from the first parent seen in onCreateViewHolder. Binding can use it because a holder
     * is always created before it is bound.
     */
    private Context context;

    public AccountsAdapter(Cursor cursor, OnAccountClickListener accountClickListener) {
        super(cursor);
        this.accountClickListener = accountClickListener;

        textColorPrimary = Prefs.getCustomTextColor();
        textColorSecondary = CustomizationUtil.getSecondaryTextColor();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }
        View v = LayoutInflater.from(context).inflate(R.layout.row_account, parent, false);
        return new ViewHolder(v, accountClickListener);
    }

    @Override
    public void onBindViewHolderCursor(ViewHolder holder, Cursor cursor) {
        // columns: 0 id, 1 type, 2 name, 3 active flag
        int accountType = cursor.getInt(1);
        String accountName = cursor.getString(2);
        // Only the value 1 counts as active. Any other value, for example 0 or 2, leaves the
        // switch unchecked.
        boolean isActive = cursor.getInt(3) == 1;
        // Picks the icon resource from the account type and loads it into the row asynchronously.
        Picasso.with(context).load(Accounts.getIconResId(accountType)).into(holder.icon);

        holder.name.setTextColor(textColorPrimary);
        holder.type.setTextColor(textColorSecondary);

        // SMS rows are always shown as checked and cannot be toggled. Their clickable and
        // focusable flags are set here and restored for other accounts, as holders are reused.
        if (Accounts.isSmsAccount(accountType)) {
            setAccountWithoutName(holder, accountType);
            holder.active.setVisibility(View.VISIBLE);
            holder.container.setClickable(false);
            holder.active.setFocusableInTouchMode(false);
            holder.active.setFocusable(false);
            holder.active.setClickable(false);
            holder.active.setChecked(true);
        } else {
            // An unnamed non-SMS account shows its type name as the main text. Its switch is
            // INVISIBLE rather than GONE, so it keeps its space in the layout.
            if (Utils.isEmpty(accountName)) {
                setAccountWithoutName(holder, accountType);
                holder.active.setVisibility(View.INVISIBLE);
            } else {
                setAccountWithName(holder, accountType, accountName);
                holder.active.setVisibility(View.VISIBLE);
            }
            holder.container.setClickable(true);
            holder.active.setFocusable(true);
            holder.active.setClickable(true);
            // setChecked fires the holder's checked-change listener, but that listener forwards
            // only while the switch is pressed, so binding reports nothing.
            holder.active.setChecked(isActive);
        }
        // Kept on the holder so the row click listener can decide per row whether the account is
        // configurable.
        holder.accountType = accountType;
    }

    @Nullable
    public Account getAccount(int position) {
        // getItem must return the cursor already moved to this position, because Account is built
        // from the current row.
        return new Account((Cursor) getItem(position));
    }

    public long getId(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // Column 0 holds the account's row id.
        return cursor.getLong(0);
    }

    /**
     * The account name becomes the main line and the type name moves to the second line, which is
     * made visible again after a nameless binding may have hidden it.
     */
    private void setAccountWithName(ViewHolder holder, int type, String name) {
        holder.name.setText(name);
        holder.type.setText(Accounts.getTypeName(type));
        holder.type.setVisibility(View.VISIBLE);
    }

    /**
     * GONE removes the type line from the layout, so the type name shows only once, as the main
     * text.
     */
    private void setAccountWithoutName(ViewHolder holder, int type) {
        holder.name.setText(Accounts.getTypeName(type));
        holder.type.setVisibility(View.GONE);
    }


    static class ViewHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.container)
        RelativeLayout container;

        @InjectView(R.id.icon)
        ImageButton icon;

        @InjectView(R.id.name)
        TextView name;

        @InjectView(R.id.type)
        TextView type;

        @InjectView(R.id.active)
        SwitchCompat active;

        /**
         * Updated on every bind. It is 0 until the holder is first bound.
         */
        int accountType;

        ViewHolder(View v, final OnAccountClickListener accountClickListener) {
            super(v);
            ButterKnife.inject(this, v);
            // Clicks that arrive while the row isn't pressed are ignored, and so is every click
            // when no listener was given.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (accountClickListener != null && v.isPressed()) {
                        if (Accounts.isAccountConfigurable(accountType)) {
                            accountClickListener.onAccountClick(getPosition());
                        } else {
                            // Turning off is always allowed, and turning on needs a connection.
                            // Example: with the switch off and no network, a toast shows and the
                            // state stays off. With the switch on, it flips to off and false is
                            // reported.
                            if (!active.isChecked() && !Utils.hasInternetConnection()) {
                                Toasts.showLong(R.string.notification_network_problem);
                            } else {
                                // The switch itself isn't pressed here, so its checked-change
                                // listener stays silent and this call is the only report of the
                                // change.
                                active.setChecked(!active.isChecked());
                                accountClickListener.onAccountSwitchClick(getPosition(),
                                        active.isChecked());
                            }
                        }
                    }
                }
            });
            active.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true on ACTION_DOWN consumes the gesture, so the switch never
                    // toggles. Returning false lets the switch handle the touch normally.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (((CompoundButton) v).isChecked()) {
                            // unchecking
                            return false;
                        } else {
                            // checking
                            if (Utils.hasInternetConnection()) {
                                return false;
                            } else {
                                Toasts.showLong(R.string.notification_network_problem);
                                return true;
                            }
                        }
                    } else {
                        return false;
                    }
                }
            });
            // Forwards only user toggles. Programmatic setChecked calls from binding and from a
            // row click are filtered out by the isPressed check.
            active.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (accountClickListener != null && buttonView.isPressed()) {
                        accountClickListener.onAccountSwitchClick(getPosition(), isChecked);
                    }
                }
            });
        }
    }
}
