package com.evvevan.messenger.xmpp.user;

/**
 * Two package-private modes: show only online contacts, or show all contacts.
 */
enum ContactsDisplayMode {
	only_online_contacts, all_contacts
}
