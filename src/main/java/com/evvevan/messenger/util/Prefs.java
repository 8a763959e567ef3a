/*
 * Typed static getters and setters over key-value preferences stored through PrefUtils, covering
 * theme colors, painter settings, quick-message values, security values, timestamps and
 * post-install event state. Each getter supplies its own default, several of them from resources,
 * so keys that were never set still read as usable values. Two keys are read from string resources
 * when the class is initialized. The example value is also cached in a static field; setExample
 * updates the cache and the store together.
 */
package com.evvevan.messenger.util;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import androidx.annotation.NonNull;
import android.text.TextUtils;

import com.miriria.mms.transaction.MessagingNotification;
import com.evvevan.messenger.R;
import com.evvevan.messenger.util.library.PrefUtils;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.util.MessagingContentHelper;

public final class Prefs {

    private static final String DEFAULT_MESSAGE_CHOOSER_SEPARATOR = ";";

    private static final String USE_MESSENGER_DATABASE = "use_messenger_database";
    private static final String CUSTOM_PRIMARY_COLOR = "custom_primary_color";
    private static final String CUSTOM_BACKGROUND_COLOR = "custom_background_color";
    private static final String CUSTOM_DARK_PRIMARY_COLOR = "custom_dark_primary_color";
    private static final String CUSTOM_TOOLBAR_TEXT_COLOR = "custom_toolbar_text_color";
    private static final String CUSTOM_TEXT_COLOR = "custom_text_color";
    private static final String EXAMPLE = "example";
    private static final String LAST_SENT_TO_PC_MESSAGE_DATE = "last_sent_to_pc_message_date";
    private static final String LAST_NOTIFICATION_SEEN = "last_notification_seen";
    private static final String CUSTOM_BACKGROUND_IMAGE = "custom_background_image";
    /**
     * These keys are resolved from resources when the class is first loaded, so resources must be
     * available at that point.
     */
    private static final String IS_POPUPS_ENABLED = Res.getString(R.string.pref_key_popup);
    private static final String INCOMING_MESSAGES_ON_DESKTOP = Res.getString(R.string.pref_key_mobile_to_pc);
    private static final String SECURITY_SALT = "security_salt";
    private static final String SECURITY_UUID = "security_uuid";
    private static final String FIRST_MESSAGE_EVENT_SENT = "first_message_event_sent";
    private static final String FB_OR_GTALK_CONNECTED_EVENT_SENT = "fb_or_gtalk_connected_event_sent";
    private static final String ENGAGED = "engaged";
    private static final String LAST_ASK_DEFAULT_APP_DIALOG_DATE = "last_ask_default_app_dialog_date";
    private static final String FIRST_START_SYNC_MILLIS = "first_start_sync_millis";
    private static final String LAST_SENT_POST_INSTALL_EVENT_DATE = "last_sent_post_install_event_date";
    private static final String REFERRER = "referrer";
    private static final String IS_REFERRER_SENT = "is_referrer_sent";
    private static final String DEFAULT_MESSAGE_CHOOSER_VALUES = "default_message_chooser_values";
    private static final String CUSTOM_IS_DARK = "custom_is_dark";
    private static final String PAINTER_COLOR = "painter_color";
    private static final String PAINTER_MODE = "painter_mode";
    private static final String PAINTER_SIZE = "painter_size";

    private Prefs() {
    }

    public static boolean useMessengerDatabase() {
        return PrefUtils.getBool(USE_MESSENGER_DATABASE, false);
    }

    public static void setUseMessengerDatabase(boolean useApplicationDatabase) {
        PrefUtils.put(USE_MESSENGER_DATABASE, useApplicationDatabase);
    }

    /**
     * An empty value counts as not loaded, so getExample reads the store again on each call until
     * it holds a non-empty string.
     */
    private static String example;

    public static String getExample() {
        if (TextUtils.isEmpty(example)) {
            example = PrefUtils.getString(EXAMPLE, "");
        }
        return example;
    }

    public static void setExample(String exam) {
        example = exam;
        PrefUtils.put(EXAMPLE, exam);
    }

    public static boolean isPopupsEnabled() {
        return PrefUtils.getBool(IS_POPUPS_ENABLED, true);
    }

    public static String getIncomingMessagesOnDesktopAddress() {
        return PrefUtils.getString(INCOMING_MESSAGES_ON_DESKTOP, "");
    }

    public static void putIncomingMessagesOnDesktopAddress(@NonNull String address) {
        PrefUtils.put(INCOMING_MESSAGES_ON_DESKTOP, address);
    }

    /**
     * Stores the newer of the last inbox and XMPP message times. If that time is now or later, it
     * is moved 60 seconds before now. Example: now 100,000 and message 100,500 give a stored value
     * of 40,000.
     */
    public static void setLastNotificationWasSeen(Context context) {
        final long currentTime = System.currentTimeMillis();
        long messageTime = lastMessageTime(context);

        if (messageTime >= currentTime) {
            messageTime = currentTime - 60000;
        }

        PrefUtils.put(LAST_NOTIFICATION_SEEN, messageTime);
    }

    private static long lastMessageTime(Context context) {
        final long inboxMessageTime = MessagingNotification.lastInboxMessageTime(context);
        final long xmppMessageTime = MessagingContentHelper.lastXmppMessageTime(context);

        return inboxMessageTime > xmppMessageTime ? inboxMessageTime : xmppMessageTime;
    }

    public static long getLastNotificationSeenTime() {
        // 0 means nothing has been marked as seen.
        return PrefUtils.getLong(LAST_NOTIFICATION_SEEN, 0);
    }

    public static void setLastSentToPcMessageTime(long messageTime) {
        final long currentTime = System.currentTimeMillis();

        // A time now or in the future is stored as one second before now. Example: now 50,000 and
        // message 50,000 give 49,000.
        if (messageTime >= currentTime) {
            messageTime = currentTime - 1000;
        }

        PrefUtils.put(LAST_SENT_TO_PC_MESSAGE_DATE, messageTime);
    }

    public static long getLastSentToPcMessageTime() {
        return PrefUtils.getLong(LAST_SENT_TO_PC_MESSAGE_DATE, 0);
    }

    public static void setEngaged() {
        PrefUtils.put(ENGAGED, true);
    }

    public static boolean isEngaged() {
        return PrefUtils.getBool(ENGAGED, false);
    }

    /**
     * Used by PostInstallEventsSender to limit retries to one a day.
     */
    public static void setLastSentPostInstallEventTime() {
        PrefUtils.put(LAST_SENT_POST_INSTALL_EVENT_DATE, System.currentTimeMillis());
    }

    public static long getLastSentPostInstallEventTime() {
        return PrefUtils.getLong(LAST_SENT_POST_INSTALL_EVENT_DATE, 0);
    }

    public static void setReferrer(@NonNull String referrer) {
        PrefUtils.put(REFERRER, referrer);
    }

    public static String getReferrer() {
        return PrefUtils.getString(REFERRER, "");
    }

    public static void setReferrerSent(boolean success) {
        PrefUtils.put(IS_REFERRER_SENT, success);
    }

    public static boolean isReferrerSent() {
        return PrefUtils.getBool(IS_REFERRER_SENT, false);
    }

    /**
     * Statuses are stored as their int value, and the getters return that int for comparison with
     * Status.value.
     */
    public static void setFirstMessageEventSentStatus(PostInstallEventsSender.Status status) {
        PrefUtils.put(FIRST_MESSAGE_EVENT_SENT, status.value);
    }

    /**
     * A key that was never set reads as NOT_SENT.
     */
    public static int getFirstMessageEventSentStatus() {
        return PrefUtils.getInt(FIRST_MESSAGE_EVENT_SENT,
                PostInstallEventsSender.Status.NOT_SENT.value);
    }

    public static void setFbOrGtalkConnectedEventSentStatus(PostInstallEventsSender.Status status) {
        PrefUtils.put(FB_OR_GTALK_CONNECTED_EVENT_SENT, status.value);
    }

    public static int getFbOrGtalkConnectedEventSentStatus() {
        return PrefUtils.getInt(FB_OR_GTALK_CONNECTED_EVENT_SENT,
                PostInstallEventsSender.Status.NOT_SENT.value);
    }

    public static void setLastAskDefaultAppDialogTime() {
        PrefUtils.put(LAST_ASK_DEFAULT_APP_DIALOG_DATE, System.currentTimeMillis());
    }

    public static long getLastAskDefaultAppDialogTime() {
        return PrefUtils.getLong(LAST_ASK_DEFAULT_APP_DIALOG_DATE, 0);
    }

    public static void setFirstStartSyncMillis(long millis) {
        PrefUtils.put(FIRST_START_SYNC_MILLIS, millis);
    }

    public static long getFirstStartSyncMillis() {
        return PrefUtils.getLong(FIRST_START_SYNC_MILLIS, 0);
    }

    /**
     * Returns the built-in quick messages if never set. Values that contain ";" would split into several entries.
     */
    public static String[] getDefaultMessageChooserValues() {
        // The default is the resource array joined with ";", so it goes through the same split as
        // a stored value. String.split drops trailing empty entries.
        String defaultMessageChooserValues = PrefUtils.getString(DEFAULT_MESSAGE_CHOOSER_VALUES,
                TextUtils.join(DEFAULT_MESSAGE_CHOOSER_SEPARATOR, Res.getStringArray(R.array.default_message_chooser_values)));
        // Null results only if PrefUtils returns null for the key.
        return defaultMessageChooserValues != null ? defaultMessageChooserValues.split(DEFAULT_MESSAGE_CHOOSER_SEPARATOR) : null;
    }

    public static void setDefaultMessageChooserValues(String[] values) {
        // Values are joined with ";", which getDefaultMessageChooserValues splits on again.
        PrefUtils.put(DEFAULT_MESSAGE_CHOOSER_VALUES, TextUtils.join(DEFAULT_MESSAGE_CHOOSER_SEPARATOR, values));
    }

    public static int getCustomPrimaryColor() {
        return PrefUtils.getInt(CUSTOM_PRIMARY_COLOR, Res.getColor(R.color.primary));
    }

    public static void setCustomPrimaryColor(int color) {
        PrefUtils.put(CUSTOM_PRIMARY_COLOR, color);
    }

    public static int getCustomDarkPrimaryColor() {
        return PrefUtils.getInt(CUSTOM_DARK_PRIMARY_COLOR, Res.getColor(R.color.primary_dark));
    }

    public static void setCustomDarkPrimaryColor(int color) {
        PrefUtils.put(CUSTOM_DARK_PRIMARY_COLOR, color);
    }

    public static int getCustomToolbarTextColor() {
        return PrefUtils.getInt(CUSTOM_TOOLBAR_TEXT_COLOR, Res.getColor(R.color.text_color_white));
    }

    public static void setCustomToolbarTextColor(int color) {
        PrefUtils.put(CUSTOM_TOOLBAR_TEXT_COLOR, color);
    }

    public static int getCustomTextColor() {
        return PrefUtils.getInt(CUSTOM_TEXT_COLOR, Res.getColor(R.color.text_color_black));
    }

    public static void setCustomTextColor(int color) {
        PrefUtils.put(CUSTOM_TEXT_COLOR, color);
    }

    public static boolean getCustomIsDark() {
        return PrefUtils.getBool(CUSTOM_IS_DARK, false);
    }

    public static void setCustomIsDark(boolean isDark) {
        PrefUtils.put(CUSTOM_IS_DARK, isDark);
    }

    public static int getCustomBackgroundColor() {
        // Unlike the other theme colors, this default is a fixed white and not a resource color.
        return PrefUtils.getInt(CUSTOM_BACKGROUND_COLOR, Color.WHITE);
    }

    public static void setCustomBackgroundColor(int color) {
        PrefUtils.put(CUSTOM_BACKGROUND_COLOR, color);
    }

    public static Uri getCustomBackgroundImage() {
        // The default is null, so a missing or empty value gives a null Uri.
        String uriStr = PrefUtils.getString(CUSTOM_BACKGROUND_IMAGE, null);
        return !Utils.isEmpty(uriStr) ? Uri.parse(uriStr) : null;
    }

    public static void setCustomBackgroundImage(Uri uri) {
        // A null Uri is stored as a null string, which getCustomBackgroundImage reads back as
        // null.
        PrefUtils.put(CUSTOM_BACKGROUND_IMAGE, uri == null ? null : uri.toString());
    }

    public static String getSecurityUuid() {
        // A UUID or salt that was never set reads as an empty string.
        return PrefUtils.getString(SECURITY_UUID, "");
    }

    public static void setSecurityUuid(String uuid) {
        PrefUtils.put(SECURITY_UUID, uuid);
    }

    public static String getSecuritySalt() {
        return PrefUtils.getString(SECURITY_SALT, "");
    }

    public static void setSecuritySalt(String securitySalt) {
        PrefUtils.put(SECURITY_SALT, securitySalt);
    }

    public static int getPainterColor() {
        return PrefUtils.getInt(PAINTER_COLOR, Res.getColor(R.color.painter_default));
    }

    public static void setPainterColor(int color) {
        PrefUtils.put(PAINTER_COLOR, color);
    }

    public static int getPainterMode() {
        int mode;
        // Only 0 to 3 pass through; any other stored value falls into the default label and
        // becomes 0, so 7 reads as 0.
        switch (PrefUtils.getInt(PAINTER_MODE, 0)) {
            default:
            case 0:
                mode = 0;
                break;
            case 1:
                mode = 1;
                break;
            case 2:
                mode = 2;
                break;
            case 3:
                mode = 3;
                break;
        }
        return mode;
    }

    public static void setPainterMode(int mode) {
        PrefUtils.put(PAINTER_MODE, mode);
    }

    public static float getPainterSize() {
        // The default is a resource dimension in whole pixels, returned as a float.
        return PrefUtils.getFloat(PAINTER_SIZE, Res.getDimensionPixelSize(R.dimen.painter_paint_stroke_default));
    }

    public static void setPainterSize(float size) {
        PrefUtils.put(PAINTER_SIZE, size);
    }

}
