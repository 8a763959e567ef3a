/*
 * Lazily creates a Google Analytics tracker per TrackerName key, caches it in a static map, and
 * reuses it for every hit. Public helpers send either a screen view or an event, and each event
 * helper fixes its category and action strings and passes a provider or constant label. Tracker
 * creation is synchronized, so concurrent first calls create only one tracker.
 */
package com.evvevan.messenger.util;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evvevan.messenger.R;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;

import java.util.HashMap;

public class GATracker {

  public enum TrackerName {
    /**
     * The only key, so the map holds at most one tracker.
     */
    APP_TRACKER // Tracker used only in this app.
  }

  /**
   * Changed only inside the synchronized getTracker, which guards the check-then-put against two
   * threads creating duplicate trackers.
   */
  private static HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

  private static synchronized Tracker getTracker(TrackerName trackerId) {
    if (!mTrackers.containsKey(trackerId)) {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(Utils.getApp());
      // The tracking id comes from a string resource, and Utils.getApp() must already return the
      // application.
      Tracker t = analytics.newTracker(Res.getString(R.string.tracker_id));
      mTrackers.put(trackerId, t);
    }
    return mTrackers.get(trackerId);
  }

  /**
   * Also synchronized on the class; the lock is reentrant, so calling the private getTracker is
   * fine.
   */
  public static synchronized Tracker getTracker() {
    return getTracker(TrackerName.APP_TRACKER);
  }

  public static void trackActivity(String screenName) {
    Tracker t = getTracker();
    // The screen name is set on the shared tracker before the view hit, so it stays set on that
    // tracker after this call.
    t.setScreenName(screenName);
    t.send(new HitBuilders.AppViewBuilder().build());
  }

  /**
   * The label may be null, as in trackQuickReplyEvent and trackRemoveContactEvent.
   */
  private static void trackEvent(String category, String action, String label){
    Tracker t = getTracker();
    t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
  }

  public static void trackSendMessageEvent(String provider) {
    trackEvent("Message", "Send", provider);
  }

  public static void trackReadMessageEvent(String provider) {
    trackEvent("Message", "Read", provider);
  }

  public static void trackQuickReplyEvent() {
    trackEvent("Message", "Quick reply", null);
  }

  public static void trackEmojiReplyEvent() {
    trackEvent("Message", "Emoji reply", null);
  }

  public static void trackReceiveMessageEvent(String provider) {
    trackEvent("Message", "Receive", provider);
  }

  public static void trackRemoveAccountEvent(String provider) {
    trackEvent("Account", "Remove", provider);
  }

  public static void trackAddAccountEvent(String provider) {
    trackEvent("Account", "Add", provider);
  }

  public static void trackRemoveContactEvent() {
    trackEvent("Contact", "Remove", null);
  }

  public static void trackMessageWithEmoticonEvent() {
    // The two smiley events share category and action and differ only by label.
    trackEvent("Message", "With Smiley", "Emoticon");
  }

  public static void trackMessageWithOurSmileyEvent() {
    trackEvent("Message", "With Smiley", "Our smiley");
  }

  public static void trackInvitationSentEvent(String provider) {
    trackEvent("Invitation", "Send", provider);
  }

  public static void trackShowAskDefaultSmsAppEvent() {
    // The five default SMS app dialog events share category and action and differ only by label;
    // "delete pressed" is sent from CannotDeleteMessage.
    trackEvent("Dialog", "Default SMS app", "shown");
  }

  public static void trackShowSettingAskDefaultSmsAppEvent() {
    trackEvent("Dialog", "Default SMS app", "setting pressed");
  }

  public static void trackShowDeleteAskDefaultSmsAppEvent() {
    trackEvent("Dialog", "Default SMS app", "delete pressed");
  }

  public static void trackAskDefaultSmsAppYesEvent() {
    trackEvent("Dialog", "Default SMS app", "yes");
  }

  public static void trackAskDefaultSmsAppNoEvent() {
    trackEvent("Dialog", "Default SMS app", "no");
  }

  public static void trackCallFromMessages() {
    trackEvent("Call", "Conversation screen", null);
  }
}
