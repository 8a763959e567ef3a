/*
 * Long-poll connection for one account: it converts the Account with Accounts.build, casts the
 * result to VkAccount and hands it to a new VkRealmLongPollService, passing Integer.MAX_VALUE as
 * the superclass's last argument.
 */
package com.evvevan.messenger.xmpp.vk;

import android.content.Context;

import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.xmpp.service.LongPollAccountConnection;
import com.evvevan.messenger.xmpp.vk.longpoll.VkRealmLongPollService;

import javax.annotation.Nonnull;

public class VkLongPollAccountConnection extends LongPollAccountConnection {

	public VkLongPollAccountConnection(@Nonnull Context context,
			@Nonnull Account account) {
		super(context, account, new VkRealmLongPollService(context,
				(VkAccount) Accounts.build(account)), Integer.MAX_VALUE);

		L.v("VkLongPollAccountConnection constructor");
	}

}
