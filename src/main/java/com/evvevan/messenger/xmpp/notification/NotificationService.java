/*
 * Empty marker interface for the notification service; it declares no methods.
 */
package com.evvevan.messenger.xmpp.notification;

public interface NotificationService {
}
