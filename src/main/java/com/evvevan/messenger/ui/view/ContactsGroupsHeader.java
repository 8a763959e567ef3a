/*
 * Builds a vertical list of contact-group rows by hand. setContactsGroups copies the groups and
 * rebuilds the children, adding a divider after each row except the last. updateViews then shows
 * or hides rows and their dividers using a case-insensitive text filter, and finds the children by
 * index through that row-divider order. A row click passes the group's account type, display
 * account name and phones to the listener.
 */
package com.evvevan.messenger.ui.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.evvevan.messenger.R;
import com.evvevan.messenger.model.ContactsGroup;
import com.evvevan.messenger.ui.adapter.ContactsAdapter;
import com.evvevan.messenger.util.library.CircleTransformation;
import com.evvevan.messenger.util.library.Res;

import java.util.ArrayList;
import java.util.Locale;

public class ContactsGroupsHeader extends LinearLayout {

    /**
     * Holds its own copy, so later changes to the caller's list do not affect the rows.
     */
    private final ArrayList<ContactsGroup> contactsGroups = new ArrayList<>();

    private final LayoutInflater inflater;

    private ContactsAdapter.OnContactClickedListener listener;

    /**
     * Applied only to photo URIs, not to the fallback resource icon.
     */
    private Transformation roundedTransformation = new CircleTransformation(0, 0);

    public ContactsGroupsHeader(Context context) {
        super(context);
        inflater = LayoutInflater.from(getContext());
        init();
    }

    public ContactsGroupsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(getContext());
        init();
    }

    public ContactsGroupsHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflater = LayoutInflater.from(getContext());
        init();
    }

    private void init() {
        setLayoutParams(getDefaultLayoutParams());
        setOrientation(VERTICAL);
    }

    private LayoutParams getDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public final void setListener(ContactsAdapter.OnContactClickedListener listener) {
        this.listener = listener;
    }

    /**
     * Must run before updateViews, whose indexes follow this list; an empty list leaves the header
     * with no children.
     */
    public final void setContactsGroups(ArrayList<ContactsGroup> contactsGroups) {
        this.contactsGroups.clear();
        this.contactsGroups.addAll(contactsGroups);
        initViews();
    }

    /**
     * Children end up ordered row, divider, row, …, row, and changeVisibility depends on that
     * order.
     */
    private void initViews() {
        removeAllViews();
        final int count = contactsGroups.size();
        for (int i=0; i<count; i++) {
            final ContactsGroup contactsGroup = contactsGroups.get(i);
            View view = inflater.inflate(R.layout.row_contact, this, false);

            ImageButton imageButton = (ImageButton) view.findViewById(R.id.icon);
            TextView nameView = (TextView) view.findViewById(R.id.name);
            TextView phoneNumberView = (TextView) view.findViewById(R.id.phone_number);
            TextView typeView = (TextView) view.findViewById(R.id.type);
            TextView accountView = (TextView) view.findViewById(R.id.account);

            nameView.setText(contactsGroup.getNamesDisplayValue());
            phoneNumberView.setText(contactsGroup.getPhonesDisplayValue());
            typeView.setText(contactsGroup.getDisplayAccountType());
            accountView.setText(contactsGroup.getDisplayAccountName());

            setContactIcon(imageButton, contactsGroup.getIconIds());

            // The listener field is read at click time, so setListener may be called after the
            // rows are built.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onContactsGroupClick(contactsGroup.getAccountType(), contactsGroup.getDisplayAccountName(), contactsGroup.getPhones());
                    }
                }
            });
            addView(view);
            addDivider(i, count);
        }
    }

    /**
     * first is an optional photo URI and second a drawable resource id. The resource is the
     * placeholder while the photo loads, or the icon itself when there is no photo.
     */
    private void setContactIcon(ImageButton imageButton, Pair<Uri, Integer> iconIds) {
        if (iconIds.first != null) {
            Picasso.with(getContext()).load(iconIds.first).placeholder(iconIds.second).transform(roundedTransformation).into(imageButton);
        } else {
            Picasso.with(getContext()).load(iconIds.second).into(imageButton);
        }
    }

    private void addDivider(int i, int count) {
        if (hasDivider(i, count)) {
            View view = new View(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, Res.getDimensionPixelSize(R.dimen.divider_height));
            params.setMargins(Res.getDimensionPixelSize(R.dimen.contacts_divider_left), 0, 0, 0);
            view.setLayoutParams(params);
            view.setBackgroundColor(Res.getColor(R.color.black_divider));
            addView(view);
        }
    }

    /**
     * For example, with count 3, dividers follow i=0 and i=1; with count 1 there is none.
     */
    private boolean hasDivider(int i, int count) {
        return hasMultipleItems(count) && notLastItem(i, count);
    }

    private boolean hasMultipleItems(int count) {
        return count > 1;
    }

    private boolean notLastItem(int i, int count) {
        return i < count - 1;
    }

    /**
     * A null filter shows every row. An empty filter also matches every row, because contains("")
     * is always true.
     */
    public final void updateViews(String filter) {
        final int count = contactsGroups.size();
        for (int i=0; i<count; i++) {
            ContactsGroup contactsGroup = contactsGroups.get(i);
            changeVisibility(i, count, isVisible(contactsGroup, filter) ? VISIBLE : GONE);
        }
    }

    /**
     * Lowercasing with Locale.ENGLISH keeps matching independent of the device locale.
     */
    private boolean isVisible(ContactsGroup contactsGroup, String filter) {
        return filter == null || containsFilter(contactsGroup, getLowercaseString(filter));
    }

    private String getLowercaseString(String name) {
        return name != null ? name.toLowerCase(Locale.ENGLISH) : "";
    }

    /**
     * A row matches if either its names or its phone text contains the filter.
     */
    private boolean containsFilter(ContactsGroup contactGroup, String lowercaseFilter) {
        return getLowercaseString(contactGroup.getNamesDisplayValue()).contains(lowercaseFilter) || getLowercaseString(contactGroup.getPhonesDisplayValue()).contains(lowercaseFilter);
    }

    /**
     * For example, with size 3 and i=1, the row is child 2 and its divider child 3; with i=2, the
     * row is child 4 and has no divider. A single-item list has no divider, so its index is i.
     */
    private void changeVisibility(int i, int size, int visibility) {
        if (hasMultipleItems(size)) {
            // each item except the last is followed by a divider view
            int idx = i * 2;
            setItemVisibility(getChildAt(idx), visibility);
            if (notLastItem(i, size)) {
                setItemVisibility(getChildAt(idx + 1), visibility);
            }
        } else {
            setItemVisibility(getChildAt(i), visibility);
        }
    }

    /**
     * A null child is skipped, so an index past the last child does nothing.
     */
    private void setItemVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

}
