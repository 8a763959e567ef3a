/*
 * Adapts a contacts cursor to a RecyclerView with one groups header at adapter position 0 followed
 * by one row per cursor row, so adapter position p reads cursor row p - 1. Each SMS row is drawn
 * as a full contact row when its contact id differs from the row before and as a bare number row
 * when it repeats it; every other account gets an XMPP row. Row clicks go from ViewHolder to a
 * per-holder wrapper listener, which applies the selection mode and then forwards to the caller's
 * listener with the cursor position. Mode 1 keeps selected phone numbers, and mode 2 keeps
 * selected adapter positions.
 */
package com.evvevan.messenger.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.evvevan.messenger.R;
import com.evvevan.messenger.model.ContactsGroup;
import com.evvevan.messenger.model.XmppContact;
import com.evvevan.messenger.ui.view.ContactsGroupsHeader;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.ContactIconGenerator;
import com.evvevan.messenger.util.CustomizationUtil;
import com.evvevan.messenger.util.Prefs;
import com.evvevan.messenger.util.Projections;
import com.evvevan.messenger.util.library.CircleTransformation;
import com.evvevan.messenger.util.library.CursorRecyclerAdapter;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Toasts;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.util.AccountsDatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

@SuppressWarnings("WeakerAccess")
public class ContactsAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {
	/**
	 * Header type is negative so it can never clash with the row types; any other value is
	 * rejected when creating a holder.
	 */
	private static final int TYPE_HEADER = -1;
	private static final int TYPE_CONTACT = 0;
	private static final int TYPE_NUMBER = 1;
	private static final int TYPE_CONTACT_XMPP = 2;

	private static final String CONTACT_SEPARATOR = " / ";

	/**
	 * Handed to the header holder as is; setHeaderFilter reaches it only through the header view.
	 */
	private ArrayList<ContactsGroup> contactsGroups;

	private OnContactClickedListener onContactClickedListener;

	private Context context;
	private Transformation roundedTransformation = new CircleTransformation(0, 0);
	private SparseBooleanArray selectedItems = new SparseBooleanArray();
	/**
	 * Selections for mode 1, keyed by phone number rather than position, so they stay correct when
	 * the cursor order changes.
	 */
	private List<String> selectedPhones = new ArrayList<>();
	/**
	 * Only the most recently created header is kept, and setHeaderFilter is a no-op until one
	 * exists.
	 */
	private ContactsGroupsHeader header;
	/**
	 * 0 means no selection, 1 selecting phone numbers for a group, 2 selecting positions for
	 * attaching.
	 */
	private int mode;
	private boolean hasSeveralGTalkOnlineAccounts = false;
	private int textColorPrimary;
	private int textColorSecondary;

	public ContactsAdapter(Cursor cursor, @Nonnull ArrayList<ContactsGroup> contactsGroups, int mode, OnContactClickedListener onContactClickedListener) {
		super(cursor);

		this.contactsGroups = contactsGroups;
		this.onContactClickedListener = onContactClickedListener;
		this.mode = mode;

		textColorPrimary = Prefs.getCustomTextColor();
		textColorSecondary = CustomizationUtil.getSecondaryTextColor();

		// Read once here, so accounts coming online later do not change the account labels until a
		// new adapter is built.
		hasSeveralGTalkOnlineAccounts = AccountsDatabaseWrapper.getInstance().hasSeveralGTalkOnlineAccounts();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The context comes from the first parent and is reused for inflation and for image
		// loading in setContactIcon.
		if (context == null) {
			context = parent.getContext();
		}

		RecyclerView.ViewHolder vh;

		// A new wrapper is built for every holder, but it reads mode when a click happens, so a
		// later setMultiSelect applies to holders that already exist.
		OnContactClickedListener holderListener = new OnContactClickedListener() {
			@Override
			public void onContactClicked(int position, View view) {
				// if in multiSelect mode select/deselect items
				if (mode > 0) {
					// In either selection mode only SMS rows are toggled; in mode 1 a non-SMS tap
					// shows a toast, and in mode 2 it is ignored silently. Either way the caller's
					// listener is still notified below.
					if (Accounts.isSmsAccount(getAccountType((Cursor) getItem(position)))) {
						setItemSelected(position);
					} else {
						if (mode == 1) {
							Toasts.showShort(R.string.toast_cannot_add_to_group);
						}
					}
				}

				// request listener of adapter
				onContactClickedListener.onContactClicked(position, view);
			}

			@Override
			public void onContactIconClicked(int position, View view) {
				// In a selection mode an icon tap is handled like a row tap, so it toggles the
				// selection too.
				if (mode > 0) {
					onContactClicked(position, view);
				} else {
					onContactClickedListener.onContactIconClicked(position, view);
				}
			}

			@Override
			public void onContactsGroupClick(int accountType, String accountName, String phones) {
				// if in multiSelect mode show a toast, else request listener of adapter
				if (mode > 0) {
					Toasts.showShort(R.string.toast_cannot_add_to_group);
				} else {
					onContactClickedListener.onContactsGroupClick(accountType, accountName, phones);
				}
			}

		};

		switch (viewType) {
			case TYPE_HEADER:
				header = new ContactsGroupsHeader(context);
				vh = new HeaderViewHolder(header, contactsGroups, holderListener);
				break;

			case TYPE_CONTACT_XMPP:
				View xmppContactView = LayoutInflater.from(context).inflate(R.layout.row_contact_xmpp, parent, false);
				vh = new ViewHolder(xmppContactView, holderListener);
				break;

			case TYPE_CONTACT:
				View contactView = LayoutInflater.from(context).inflate(R.layout.row_contact, parent, false);
				vh = new ViewHolder(contactView, holderListener);
				break;

			case TYPE_NUMBER:
				View numberView = LayoutInflater.from(context).inflate(R.layout.row_contact_number, parent, false);
				vh = new ViewHolder(numberView, holderListener);
				break;

			default:
				throw new IllegalArgumentException("Unknown view type " + viewType);
		}

		return vh;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int type = holder.getItemViewType();
        // The header has nothing to bind, and row positions are shifted down by one before the
        // superclass handles them. For example, adapter position 3 becomes cursor position 2.
        if (type != TYPE_HEADER) {
            super.onBindViewHolder(holder, position - getHeaderOffset());
        }
	}

	@Override
	public void onBindViewHolderCursor(RecyclerView.ViewHolder holder, Cursor cursor) {
		int type = holder.getItemViewType();

		if (type != TYPE_HEADER) {
			bindRowViewHolder((ViewHolder) holder, cursor, type);
		}
	}

	@Override
	public int getItemViewType(int position) {
		// if this is header return its type
		if (position < getHeaderOffset()) {
			return TYPE_HEADER;
		}

		Cursor cursor = (Cursor) getItem(position);
		// The cursor fetched for the adapter position is stepped back by the header offset so it
		// sits on the matching data row.
		setCursorValidPosition(cursor);

		int type;

		int accountType = getAccountType(cursor);

		boolean isSmsAccount = Accounts.isSmsAccount(accountType);

		if (isSmsAccount) {
			// isSameContact also moves this cursor back one row when a previous row exists. For
			// example, an SMS contact with two numbers yields TYPE_CONTACT and then TYPE_NUMBER.
			type = isSameContact(cursor) ? TYPE_NUMBER : TYPE_CONTACT;
		} else {
			type = TYPE_CONTACT_XMPP;
		}

		return type;
	}


	@Override
	public int getItemCount() {
		// Adds the header, so an empty cursor still reports one item.
		return super.getItemCount() + getHeaderOffset();
	}

	private void bindRowViewHolder(ViewHolder holder, Cursor cursor, int type) {
		int accountType = getAccountType(cursor);

		// Number rows show only the number and its type; icon, name and account are shown only on
		// the first row of a contact and on XMPP rows.
		if (type == TYPE_CONTACT || type == TYPE_CONTACT_XMPP) {
			setIcon(holder, cursor, accountType);

			holder.name.setText(cursor.getString(Projections.Contact.DISPLAY_NAME));
			holder.name.setTextColor(textColorPrimary);

			holder.account.setText(getAccountName(accountType, cursor));
			holder.account.setTextColor(textColorSecondary);
		}

		// Not run for XMPP rows or for the last row. Looking up the next row's type goes through
		// getItem for that position.
		if (holder.getPosition() < getItemCount() - 1 && type != TYPE_CONTACT_XMPP) { // if this is not last item
			int followingItemType = getItemViewType(holder.getPosition() + 1);

			if (followingItemType == TYPE_CONTACT_XMPP) {
				cursor.moveToPrevious();
			}

			// The divider is hidden when the next row is another number of the same contact, so a
			// contact and its extra numbers read as one block.
			holder.showDivider = followingItemType != TYPE_NUMBER;
		}

		// binding if this is not xmpp
		if (type != TYPE_CONTACT_XMPP) {
			String phone = getContactNumber(accountType, cursor);
			holder.phoneNumber.setText(phone);
			holder.phoneNumber.setTextColor(textColorSecondary);

			holder.type.setText(getContactType(accountType, cursor));
			holder.type.setTextColor(textColorSecondary);

			// if mode of selection was selected in group creating
			if (mode == 1) {
				// In mode 1 the highlight follows the phone text shown on this row, so it matches
				// whatever is stored in selectedPhones.
				holder.container.setActivated(selectedPhones.contains(phone));
			}
		}

		// if mode of selection is in attaching check which items are selected
		if (mode == 2) {
			// In mode 2 selectedItems is keyed by adapter position, which includes the header, and
			// that is the value getPosition returns here.
			holder.container.setActivated(selectedItems.get(holder.getPosition(), false));
		}

		// if not in selection disable all selected items
		if (mode == 0) {
			holder.container.setActivated(false);
		}
	}

	/**
	 * Fixed at 1. getCursorPosition and getSelectedPositions subtract 1 directly, so they must
	 * change along with this.
	 */
	private int getHeaderOffset() {
		return 1;
	}

	private void setCursorValidPosition(Cursor cursor) {
		cursor.move(-getHeaderOffset());
	}

	private String getAccountName(int accountType, Cursor cursor) {
		StringBuilder nameBuilder = new StringBuilder(Accounts.getTypeName(accountType));

		// Google Talk account: append the account name when several are online
		if (accountType == Accounts.Type.GTALK && hasSeveralGTalkOnlineAccounts) {
			String account = cursor.getString(Projections.Contact.LOOKUP_KEY);

			if (!Utils.isEmpty(account)) {
				nameBuilder.append(CONTACT_SEPARATOR).append(account);
			}
		}

		return nameBuilder.toString();
	}

	public int getAccountType(Cursor cursor) {
		int accountTypeIndex = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
		// If the cursor has no account type column, every row is treated as SMS.
		int accountType = Accounts.Type.SMS;

		if (accountTypeIndex != -1) {
			accountType = cursor.getInt(accountTypeIndex);
		}
		return accountType;
	}

	private String getContactNumber(Cursor cursor) {
		int accountType = getAccountType(cursor);
		return getContactNumber(accountType, cursor);
	}

	/**
	 * Returns an empty string for any non-SMS account, so XMPP rows never add numbers to
	 * selectedPhones.
	 */
	private String getContactNumber(int accountType, Cursor cursor) {
		String number = "";

		if (Accounts.isSmsAccount(accountType)) {
			number = cursor.getString(Projections.Contact.NUMBER);
		}

		return number;
	}

	private String getContactType(int accountType, Cursor cursor) {
		String type = "";

		if (Accounts.isSmsAccount(accountType)) {
			// Uses the standard phone type label, which reads the custom LABEL column for a custom
			// type.
			type = ContactsContract.CommonDataKinds.Phone.getTypeLabel(Res.get(),
					cursor.getInt(Projections.Contact.TYPE), cursor.getString(Projections.Contact.LABEL)).toString();
		}

		return type;
	}

	private void setIcon(@NonNull final ViewHolder holder, @NonNull final Cursor cursor, int accountType) {
		if (Accounts.isSmsAccount(accountType)) {
			// SMS contacts take their icon from the photo thumbnail URI and the contact id; other
			// accounts build an XmppContact from the account type and the CONTACT_ID string.
			Pair<Uri, Integer> iconIds = ContactIconGenerator.getIconIds(cursor.getString(Projections.Contact.PHOTO_THUMBNAIL_URI), cursor.getLong(Projections.Contact.CONTACT_ID));

			setContactIcon(holder, iconIds);
		} else {
			String contactId = cursor.getString(Projections.Contact.CONTACT_ID);

			Pair<Uri, Integer> iconIds = ContactIconGenerator.getXmppIconIds(XmppContact.get(accountType, contactId), 1);

			setContactIcon(holder, iconIds);
		}
	}

	private void setContactIcon(ViewHolder holder, Pair<Uri, Integer> iconIds) {
		// A URI is loaded with the resource as placeholder and cropped to a circle. Without a URI,
		// the resource id alone is loaded with no crop.
		if (iconIds.first != null) {
			Picasso.with(context)
					.load(iconIds.first)
					.placeholder(iconIds.second)
					.transform(roundedTransformation)
					.into(holder.icon);
		} else {
			Picasso.with(context)
					.load(iconIds.second)
					.into(holder.icon);
		}
	}

	/**
	 * Compares the contact id with the previous row's id and leaves the cursor one row back. The
	 * first row, or an empty cursor, gives false.
	 */
	private boolean isSameContact(@NonNull Cursor cursor) {
		if (cursor.getCount() > 0) {
			String currentId = cursor.getString(Projections.Contact.CONTACT_ID);

			if (cursor.moveToPrevious()) {
				String previousId = cursor.getString(Projections.Contact.CONTACT_ID);

				return currentId.equals(previousId);
			}
		}

		return false;
	}

	static class HeaderViewHolder extends RecyclerView.ViewHolder {
		HeaderViewHolder(ContactsGroupsHeader header, ArrayList<ContactsGroup> contactsGroups,
						 OnContactClickedListener onContactClickedListener) {
			super(header);

			header.setListener(onContactClickedListener);
			header.setContactsGroups(contactsGroups);
		}
	}

	static class ViewHolder extends RecyclerView.ViewHolder implements LinearDivider.Dividable {
		/**
		 * Optional because the three row layouts hold different views; a missing view leaves its
		 * field null, and the icon click listener is attached only when the icon exists.
		 */
		@Optional @InjectView(R.id.icon) ImageButton icon;
		@Optional @InjectView(R.id.name) TextView name;
		@Optional @InjectView(R.id.phone_number) TextView phoneNumber;
		@Optional @InjectView(R.id.type) TextView type;
		@Optional @InjectView(R.id.account) TextView account;

		@InjectView(R.id.contact_container) View container;

		boolean showDivider = true;

		ViewHolder(View v, final OnContactClickedListener onContactClickedListener) {
			super(v);
			ButterKnife.inject(this, v);
			// The whole row is clickable and reports the cursor position, not the adapter
			// position.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onContactClickedListener != null) {
						// send as listener position of left cursor adapter
						onContactClickedListener.onContactClicked(getCursorPosition(), v);
					} else {
						L.e("onContactClickedListener == null");
					}
				}
			});

			if (icon != null) {
				icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onContactClickedListener != null) {
							onContactClickedListener.onContactIconClicked(getCursorPosition(), v);
						}
					}
				});
			}
		}

		@Override
		public boolean showDivider() {
			return showDivider;
		}

		private int getCursorPosition() {
			// Removes the header row. For example, adapter position 4 is reported as cursor
			// position 3.
			return getPosition() - 1;
		}
	}

	public interface OnContactClickedListener {
		void onContactClicked(int position, View sharedView);

		void onContactIconClicked(int position, View sharedView);

		void onContactsGroupClick(int accountType, String accountName, String phones);
	}

	/**
	 * Sets mode type:
	 *
	 * <ul>
	 * <li>
	 * <tt>1</tt>
	 * Selecting phone numbers of contacts.
	 * </li>
	 * <li>
	 * <tt>2</tt>
	 * Selecting contact positions for attaching.
	 * </li>
	 * <li>
	 * <tt>0</tt>
	 * No selection.
	 * </li>
	 * </ul>
	 *
	 * @param mode mode type you can see above.
	 */
	public void setMultiSelect(int mode) {
		this.mode = mode;

		// Returning to mode 0 only redraws rows so bindRowViewHolder clears their highlight; it
		// keeps the stored selections. Entering mode 1 or 2 clears both selection sets without a
		// redraw.
		if (mode == 0) {
			notifyDataSetChanged();
		} else {
			selectedItems.clear();
			selectedPhones.clear();
		}
	}

	private void setItemSelected(int position) {
		// position is a cursor position, so one is added to store it and redraw it by adapter
		// position.
		int actualPosition = position + getHeaderOffset();

		if (mode == 2) {
			// Toggles the stored flag. For example, cursor position 2 is stored at key 3, and a
			// second tap sets that key to false.
			selectedItems.put(actualPosition, !selectedItems.get(actualPosition, false));
		}

		if (mode == 1) {
			// Toggles the clicked row's number in selectedPhones by value.
			String number = getContactNumber((Cursor) getItem(position));
			boolean isSelected = selectedPhones.contains(number);

			if (isSelected) {
				selectedPhones.remove(number);
			} else {
				selectedPhones.add(number);
			}
		}

		notifyItemChanged(actualPosition);
	}

	private boolean isAttachingContacts() {
		return mode == 2;
	}

	@NonNull
	public ArrayList<Integer> getSelectedPositions() {
		ArrayList<Integer> selected = new ArrayList<>(selectedItems.size());

		// Scans every adapter position and keeps keys set to true. In mode 2 one is subtracted, so
		// key 3 is returned as cursor position 2; in other modes the adapter positions are
		// returned unchanged.
		for (int i = 0; i < getItemCount(); i++) {
			if (selectedItems.get(i, false)) {
				// positions are stored including the header row
				selected.add(isAttachingContacts() ? i - 1 : i);
			}
		}

		return selected;
	}

	@NonNull
	public ArrayList<String> getSelectedPhones() {
		// Returns a new list, so callers cannot change the adapter's selection through it.
		return new ArrayList<>(selectedPhones);
	}

	/**
	 * Forces attach mode and adds to the existing selection without clearing it. Takes cursor
	 * positions, as getSelectedPositions gives them in that mode.
	 */
	public void setSelectedPositions(@NonNull List<Integer> selectedPositions) {
		mode = 2;

		for (Integer selected : selectedPositions) {
			// Stored with the header offset, the same way setItemSelected stores them.
			selectedItems.put(selected + getHeaderOffset(), true);
		}
	}

	public void setSelectedPhones(@NonNull List<String> selectedPhones) {
		// Forces mode 1 and adds to the current selection without clearing it or redrawing.
		mode = 1;

		this.selectedPhones.addAll(selectedPhones);
	}

	public void setHeaderFilter(String text) {
		if (header != null) {
			header.updateViews(text);
		}
	}
}
