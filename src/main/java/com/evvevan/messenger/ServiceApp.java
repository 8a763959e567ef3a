/*
 * Holds one process-wide set of messaging services behind static getters. init() fills every
 * service field from its default singleton, then calls init on six of them in a fixed order:
 * realm, account, chat, user, sync and message. The security and notification services are
 * assigned but get no init call. The getters return the fields directly, so they return null until
 * init() has run, despite the @Nonnull marks.
 */
package com.evvevan.messenger;

import com.evvevan.messenger.xmpp.account.AccountService;
import com.evvevan.messenger.xmpp.account.DefaultAccountService;
import com.evvevan.messenger.xmpp.chat.ChatService;
import com.evvevan.messenger.xmpp.chat.DefaultChatService;
import com.evvevan.messenger.xmpp.message.DefaultMessageService;
import com.evvevan.messenger.xmpp.message.MessageService;
import com.evvevan.messenger.xmpp.notification.NotificationService;
import com.evvevan.messenger.xmpp.realm.DefaultRealmService;
import com.evvevan.messenger.xmpp.realm.RealmService;
import com.evvevan.messenger.xmpp.security.DefaultSecurityService;
import com.evvevan.messenger.xmpp.security.MessengerSecurityService;
import com.evvevan.messenger.xmpp.sync.DefaultSyncService;
import com.evvevan.messenger.xmpp.sync.SyncService;
import com.evvevan.messenger.xmpp.user.DefaultUserService;
import com.evvevan.messenger.xmpp.user.UserService;
import com.evvevan.messenger.xmpp.util.Background;

import javax.annotation.Nonnull;

public final class ServiceApp {

	/**
	 * Created eagerly when the class loads; the implicit constructor sets nothing, so every
	 * service field stays null until init().
	 */
	@Nonnull
	private static final ServiceApp INSTANCE = new ServiceApp();

	@Nonnull
	private AccountService accountService;

	@Nonnull
	private ChatService chatService;

	@Nonnull
	private UserService userService;

	@Nonnull
	private RealmService realmService;

	@Nonnull
	private SyncService syncService;

	@Nonnull
	private MessageService messageService;

	@Nonnull
	private MessengerSecurityService securityService;

    /**
     * NotificationService declares no members yet, so initServices assigns an empty implementation.
     */
    @Nonnull
    private NotificationService notificationService;

	/**
	 * Every field is assigned before any init call runs, so a service whose init reaches another
	 * service through the static getters finds it already set.
	 */
	private void initServices() {
		this.realmService = DefaultRealmService.getInstance();
		this.accountService = DefaultAccountService.getInstance();
		this.chatService = DefaultChatService.getInstance();
		this.userService = DefaultUserService.getInstance();
		this.syncService = DefaultSyncService.getInstance();
		this.messageService = DefaultMessageService.getInstance();
		this.securityService = DefaultSecurityService.getInstance();
		this.notificationService = new NotificationService() {};

		this.realmService.init();
		this.accountService.init();
		this.chatService.init();
		this.userService.init();
		this.syncService.init();
		this.messageService.init();
	}

	/**
	 * Nothing guards a second call; each call fetches the singletons again and runs all six init
	 * calls again.
	 */
	public static void init() {
		INSTANCE.initServices();
	}

	@Nonnull
	public static UserService getUserService() {
		return INSTANCE.userService;
	}

	@Nonnull
	public static ChatService getChatService() {
		return INSTANCE.chatService;
	}

	@Nonnull
	public static AccountService getAccountService() {
		return INSTANCE.accountService;
	}

	@Nonnull
	public static RealmService getRealmService() {
		return INSTANCE.realmService;
	}

	@Nonnull
	public static SyncService getSyncService() {
		return INSTANCE.syncService;
	}

	@Nonnull
	public static MessageService getMessageService() {
		return INSTANCE.messageService;
	}

	@Nonnull
	public static MessengerSecurityService getSecurityService() {
		return INSTANCE.securityService;
	}

    @Nonnull
    public static NotificationService getNotificationService() {
        return INSTANCE.notificationService;
    }

    /**
     * Not stored in a field; each call delegates to Background.getInstance(), so it works even
     * before init().
     */
    @Nonnull
	public static Background getBackground() {
		return Background.getInstance();
	}

}
