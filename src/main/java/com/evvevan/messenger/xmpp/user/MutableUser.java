package com.evvevan.messenger.xmpp.user;

import com.evvevan.messenger.xmpp.entity.MutableEntity;
import com.evvevan.messenger.xmpp.property.MutableAProperties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extends User with setters for the online flag and names. It returns its entity and properties as
 * mutable types. clone narrows its return type, so copies stay writable without a cast.
 */
public interface MutableUser extends User {

	void setOnline(boolean isOnline);

	void setFirstName(@Nullable String firstName);

	void setLastName(@Nullable String lastName);

	@Nonnull
	MutableEntity getEntity();

	@Nonnull
	MutableAProperties getProperties();

	@Nonnull
	MutableUser clone();

}
