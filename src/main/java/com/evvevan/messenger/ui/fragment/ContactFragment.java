/*
 * Shows one contact's details: the photo and account type, plus the birthday and sex for VKONTAKTE
 * contacts, and a delete button when the contact is visible. The contact, and whether the screen
 * was opened from a conversation, come in as fragment arguments from newInstance. The Send action
 * either pops back or calls startChat. For Google Talk, Facebook and XMPP, startChat only calls
 * Connections.initChat, and the conversation is opened by onChatInitCompleted, which is received
 * through a connection receiver registered while resumed. Delete removes the contact and pops the
 * back stack once, or twice when cameFromConversation is set.
 */
package com.evvevan.messenger.ui.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;
import com.evvevan.messenger.R;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.model.XmppContact;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.ContactIconGenerator;
import com.evvevan.messenger.util.CustomizationUtil;
import com.evvevan.messenger.util.GATracker;
import com.evvevan.messenger.util.MessagingCallback;
import com.evvevan.messenger.util.Prefs;
import com.evvevan.messenger.util.library.CircleTransformation;
import com.evvevan.messenger.util.library.Fragments;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.xmpp.util.Connections;
import com.evvevan.messenger.xmpp.util.MessagingContentHelper;
import com.evvevan.messenger.xmpp.vk.model.VkMessage;

/**
 * Contact fragment
 *
 */
public class ContactFragment extends Fragment implements Connections.OnConnectionChangedListener {
	
	private static final String SCREEN_NAME = "ContactScreen";
	
	/**
	 * Argument keys; onSaveInstanceState also writes the contact and flag to the saved state under
	 * these same keys.
	 */
	private static final String ARG_CONTACT = "arg_contact";
    private static final String ARG_CAME_FROM_CONVERSATION = "arg_came_from_conversation";
	
	@InjectView(R.id.contact_photo)
	ImageView contactPhoto;
	@InjectView(R.id.delete_container)
	View deleteButtonContainer;
	@InjectView(R.id.account_type_icon)
	ImageView accountTypeIcon;
	@InjectView(R.id.account_type_text)
	TextView accountTypeText;
	@InjectView(R.id.date_of_birth_icon)
    ImageView dateOfBirthIcon;
	@InjectView(R.id.date_of_birth_text)
    TextView dateOfBirthText;
	@InjectView(R.id.sex_icon)
	ImageView sexIcon;
	@InjectView(R.id.sex_text)
    TextView sexText;
	
	private MenuItem menuSend;
	
	/**
	 * Host activity cast in onAttach; used to open a conversation for an account type and
	 * participant.
	 */
	private MessagingCallback messagingCallback;

    private XmppContact contact;
    private boolean cameFromConversation;
	
	private final Connections.OnConnectionReceiver connectionReceiver =
			new Connections.OnConnectionReceiver(this);
	
	
	/**
	 * The contact travels as a Parcelable in the arguments. cameFromConversation decides whether
	 * Send pops back or starts a chat, and whether Delete pops one entry or two.
	 */
	public static Fragment newInstance(@NonNull XmppContact contact, boolean cameFromConversation) {
		Fragment fragment = new ContactFragment();
		
		Bundle args = new Bundle();
		args.putParcelable(ARG_CONTACT, contact);
        args.putBoolean(ARG_CAME_FROM_CONVERSATION, cameFromConversation);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		Bundle args = getArguments();
		// Without a contact argument, contact stays null and onCreateView fills none of the
		// contact views.
		if (args != null && args.containsKey(ARG_CONTACT)) {
			contact = args.getParcelable(ARG_CONTACT);
            cameFromConversation = args.getBoolean(ARG_CAME_FROM_CONVERSATION);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host activity must implement MessagingCallback; any other host makes this cast throw
		// ClassCastException.
		messagingCallback = (MessagingCallback) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contact, container, false);
		
		GATracker.trackActivity(SCREEN_NAME);
		
		ButterKnife.inject(this, view);
		
		prepareActionBar();
		
		if (contact != null) {
			// getIconIds pairs an optional photo Uri with a drawable resource. With a Uri, the
			// photo loads circle-cropped with the resource as its placeholder; otherwise the
			// resource itself is shown.
			Pair<Uri, Integer> iconIds = ContactIconGenerator.getIconIds(contact.getPhotoThumbnail(), contact.getId());
			if (iconIds.first != null) {
				Picasso.with(getActivity())
						.load(iconIds.first)
						.placeholder(iconIds.second)
						.transform(new CircleTransformation(0, 0))
						.into(contactPhoto);
			} else {
				Picasso.with(getActivity()).load(iconIds.second).into(contactPhoto);
			}
			
			// The custom text colour from Prefs is applied to every text view filled below.
			int textColor = Prefs.getCustomTextColor();
            AccountType accountType = contact.getAccountType();
            prepareAccountInfo(accountType, textColor);
			
			if (accountType == AccountType.VKONTAKTE) {
				String birthday = contact.getBirthday();
				if (!TextUtils.isEmpty(birthday)) {
					// These rows are made visible only here, and only for VKONTAKTE contacts that
					// have a birthday.
					dateOfBirthIcon.setVisibility(View.VISIBLE);
					dateOfBirthText.setVisibility(View.VISIBLE);
					dateOfBirthText.setText(birthday);
					dateOfBirthText.setTextColor(textColor);
				}
				// "0" means undefined, "1" female, anything else male
				String sex = contact.getSex();
				if (!TextUtils.isEmpty(sex) && !sex.equals("0")) {
					sexIcon.setVisibility(View.VISIBLE);
					sexText.setVisibility(View.VISIBLE);
					sexText.setTextColor(textColor);
					if (sex.equals("1")) {
						sexText.setText(Res.getString(R.string.gender_female));
					} else {
						sexText.setText(Res.getString(R.string.gender_male));
					}
				}
			}
			
			boolean visible = contact.isVisible();
			// A contact that is not visible gets no delete button, and GONE also removes its space
			// from the layout.
			deleteButtonContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Connection events, onChatInitCompleted among them, reach this fragment only between
		// onResume and onPause.
		Connections.register(connectionReceiver);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		Connections.unregister(connectionReceiver);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putParcelable(ARG_CONTACT, contact);
        outState.putBoolean(ARG_CAME_FROM_CONVERSATION, cameFromConversation);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		ButterKnife.reset(this);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_contact, menu);
		
		// The Send item is kept in menuSend and restyled by CustomizationUtil right after
		// inflation.
		menuSend = menu.findItem(R.id.send_message);
		
		CustomizationUtil.updateMenuItems(menuSend);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.send_message:
	        	// When the screen came from a conversation, Send pops this screen off the back
	        	// stack instead of starting a new chat.
	        	if (cameFromConversation) {
	        		Fragments.popBackStack(getFragmentManager());
	        	} else {
					startChat();
	        	}
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
		
		return result;
	}
	
	@Override
	public void onChatInitCompleted(AccountType accountType, String participant) {
		// Opens the conversation for the reported account type and participant, passing null as
		// the third argument.
		messagingCallback.onOpenConversation(accountType, participant, null);
	}
	
	@Override
	public void onUserIsTyping(AccountType accountType, String participant) {
		// do nothing
	}

	@Override
	public void onUserIsNotTyping(AccountType accountType, String participant) {
		// do nothing
	}
	
	private void prepareActionBar() {
    	ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(contact.getDisplayName());
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(CustomizationUtil.getBackButtonIcon());
        }
    }
	
	private void prepareAccountInfo(AccountType accountType, int textColor) {
        accountTypeText.setTextColor(textColor);
        Drawable icon = null;
        // Any unlisted type leaves icon null and the type text unchanged.
        switch (accountType) {
            case FACEBOOK:
                icon = Res.getDrawable(R.drawable.ic_account_fb);
                accountTypeText.setText(R.string.xmpp_realm_facebook_name);
                break;
            case XMPP:
                icon = Res.getDrawable(R.drawable.ic_account_xmpp);
                accountTypeText.setText(R.string.xmpp_realm_custom_name);
                break;
            case VKONTAKTE:
                icon = Res.getDrawable(R.drawable.ic_account_vk);
                accountTypeText.setText(R.string.xmpp_realm_vk_name);
                break;
            case GOOGLE_TALK:
                icon = Res.getDrawable(R.drawable.ic_account_google);
                accountTypeText.setText(R.string.xmpp_realm_google_name);
                break;
            default:
                break;
        }
        
        ColorMatrix matrix = new ColorMatrix();
        // Zero saturation makes the account icon greyscale, whatever its own colours.
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        accountTypeIcon.setColorFilter(filter);
        // When no type matched, the null icon clears the image view.
        accountTypeIcon.setImageDrawable(icon);
    }
	
	@OnClick(R.id.delete)
	public void onDelete() {
		GATracker.trackRemoveContactEvent();
		
		// The contact is deleted first, then this screen is popped; when cameFromConversation is
		// set, a second pop removes the entry below it as well.
		XmppContact.delete(contact);
		Fragments.popBackStack(getFragmentManager());

        if (cameFromConversation) {
            Fragments.popBackStack(getFragmentManager());
        }
	}
	
	public void startChat() {
		AccountType accountType = contact.getAccountType();
		String originalId = contact.getOriginalId();
		// Looks up the account that owns this participant id; when there is none, the method does
		// nothing.
		Account account = Accounts.getByParticipant(
				getActivity().getApplicationContext().getContentResolver(),
				accountType,
				originalId);
		
		if (account != null) {
			if (accountType == AccountType.GOOGLE_TALK
					|| accountType == AccountType.FACEBOOK
					|| accountType == AccountType.XMPP) {
				// For these types only the chat is initialised here; the conversation screen is
				// opened from onChatInitCompleted.
				Connections.initChat(account, originalId);
			} else if (accountType == AccountType.VKONTAKTE) {
				// VKONTAKTE needs no connection step: an empty message for the participant is
				// written to the chat content, and the conversation opens at once.
				VkMessage vkMessage = VkMessage.getEmpty(originalId);
				ContentResolver contentResolver = getActivity().getApplicationContext().getContentResolver();
				MessagingContentHelper.updateVkChat(contentResolver, vkMessage);
				messagingCallback.onOpenConversation(accountType, originalId, null);
			}
		}
	}
}
