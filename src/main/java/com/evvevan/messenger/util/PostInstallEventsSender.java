/*
 * Reports three kinds of post-install events to a remote HTTP endpoint and stores each outcome in
 * Prefs, so that failures can be retried. Each send method checks its stored status and the
 * network, then runs the request on a new thread and writes the result back to Prefs when the
 * request finishes. sendPostInstallEventsIfNeeded is the retry entry point: no more than once a
 * day, it tries the referrer event again and any event whose stored status is FAILURE. Each
 * request carries a code from resources and a "utme" string built from the event, the referrer and
 * the advertising id.
 */
package com.evvevan.messenger.util;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.evvevan.messenger.R;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.util.sendertopc.Web;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class PostInstallEventsSender {

    /**
     * For FIRST_MESSAGE and FB_OR_GTALK_CONNECTED, value is written into the payload; the REFERRER
     * payload does not include it.
     */
    private enum Event {
        REFERRER(0),
        FIRST_MESSAGE(1),
        FB_OR_GTALK_CONNECTED(2);

        final int value;

        Event(int value) {
            this.value = value;
        }
    }

    /**
     * These ints are persisted through Prefs, so changing a value changes the meaning of statuses
     * already stored.
     */
    public enum Status {
        NOT_SENT(0),
        FAILURE(1),
        SENT(2);

        final int value;

        Status(int value) {
            this.value = value;
        }
    }

    public static void sendPostInstallEventsIfNeeded() {
        // A NOT_SENT status does not trigger a retry here; only FAILURE does. The referrer flag
        // counts until it is true.
        final boolean needToSend = !Prefs.isReferrerSent()
                || Prefs.getFirstMessageEventSentStatus() == Status.FAILURE.value
                || Prefs.getFbOrGtalkConnectedEventSentStatus() == Status.FAILURE.value;

        if (needToSend) {
            final long currentTime = System.currentTimeMillis();

            // The time is stored before any send starts, so even a failed attempt waits a full
            // day. Example: last time 0, now 86,400,001 ms, so the difference is over
            // DAY_IN_MILLIS and sending runs.
            if (currentTime - Prefs.getLastSentPostInstallEventTime() > DateUtils.DAY_IN_MILLIS) {
                Prefs.setLastSentPostInstallEventTime();
                // Called without a check because sendReferrerEvent skips itself once the referrer
                // is marked sent.
                sendReferrerEvent();
                if (Prefs.getFirstMessageEventSentStatus() == Status.FAILURE.value) {
                    sendFirstMessageEvent();
                }
                if (Prefs.getFbOrGtalkConnectedEventSentStatus() == Status.FAILURE.value) {
                    sendFbOrGtalkConnectedEvent();
                }
            }
        }
    }

    public static void sendReferrerEvent() {
        if (!Prefs.isReferrerSent() && Utils.hasInternetConnection()) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    List<NameValuePair> requestParams = getRequestParameters(Event.REFERRER);
                    // A failed request stores false, which keeps the referrer eligible for the
                    // daily retry.
                    Prefs.setReferrerSent(sendRequest(requestParams));
                }

            }).start();
        }
    }

    public static void sendFirstMessageEvent() {
        // Both NOT_SENT and FAILURE allow a send; only SENT stops it.
        if (Prefs.getFirstMessageEventSentStatus() != Status.SENT.value && Utils.hasInternetConnection()) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    final List<NameValuePair> requestParams = getRequestParameters(Event.FIRST_MESSAGE);
                    final boolean sent = sendRequest(requestParams);
                    // A failure is stored as FAILURE, the only status that
                    // sendPostInstallEventsIfNeeded retries.
                    Prefs.setFirstMessageEventSentStatus(sent ? Status.SENT : Status.FAILURE);
                }

            }).start();
        }
    }

    public static void sendFbOrGtalkConnectedEvent() {
        if (Prefs.getFbOrGtalkConnectedEventSentStatus() != Status.SENT.value && Utils.hasInternetConnection()) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    final List<NameValuePair> requestParams =
                            getRequestParameters(Event.FB_OR_GTALK_CONNECTED);
                    final boolean sent = sendRequest(requestParams);
                    Prefs.setFbOrGtalkConnectedEventSentStatus(sent ? Status.SENT : Status.FAILURE);
                }

            }).start();
        }
    }

    private static List<NameValuePair> getRequestParameters(Event event) {
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("utmac", Res.getString(R.string.post_install_events_code)));
        params.add(new BasicNameValuePair("utme", getUtmeValue(event)));
        return params;
    }

    /**
     * Produces "5(appId*FirstRun*referrer*adId)" for REFERRER, and for FIRST_MESSAGE
     * "5(appId*postinstall*1*adId*referrer)", with the event's value in the third slot.
     */
    private static String getUtmeValue(Event event) {
        final StringBuilder builder = new StringBuilder();
        builder.append(5).append("(");
        builder.append(Res.getString(R.string.ensemble_app_id)).append("*");
        switch (event) {
            case REFERRER:
                builder.append("FirstRun").append("*");
                builder.append(Prefs.getReferrer()).append("*");
                builder.append(getAdvertisingId());
                break;
            case FIRST_MESSAGE:
            case FB_OR_GTALK_CONNECTED:
                builder.append("postinstall").append("*");
                builder.append(event.value).append("*");
                builder.append(getAdvertisingId()).append("*");
                builder.append(Prefs.getReferrer());
                break;
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Gives an empty string when no id is available or any exception occurs. The Play services
     * call blocks and cannot run on the main thread; here it is only reached from the background
     * threads above.
     */
    private static String getAdvertisingId() {
        String advertisingId = "";
        try {
            final AdvertisingIdClient.Info advertisingIdInfo =
                    AdvertisingIdClient.getAdvertisingIdInfo(Utils.getApp());
            if (advertisingIdInfo != null && !TextUtils.isEmpty(advertisingIdInfo.getId())) {
                advertisingId = advertisingIdInfo.getId();
            }
        } catch (Exception ignored) {
        }
        return advertisingId;
    }

    private static boolean sendRequest(List<NameValuePair> requestParams) {
        boolean success = false;
        try {
            HttpResponse response = Web.getInstance()
                    .request(Res.getString(R.string.url_post_install_events), requestParams, null);

            if (response != null) {
                final StatusLine statusLine = response.getStatusLine();
                // Integer division accepts only 200 to 209: 204 / 10 is 20, but 210 / 10 is 21.
                if (statusLine.getStatusCode() / 10 == 20) {
                    // The request counts as a success if the response content type mentions
                    // "image", or else if the body text contains "GIF".
                    if (response.getEntity() != null && response.getEntity().getContentType() != null
                            && response.getEntity().getContentType().getValue().contains("image")) {
                        success = true;
                    } else if (response.getEntity() != null) {
                        try {
                            final String responseString = EntityUtils.toString(response.getEntity());
                            success = responseString.contains("GIF");
                        } catch (Exception ignored) {
                        }
                    }
                }
                // The entity is consumed whether or not the request succeeded, which releases its
                // content.
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
            }
        } catch (Exception e) {
            // Any exception, including a failure to consume the content, is logged, and the result
            // stays false unless it was set before the exception.
            L.e(e);
        }
        L.d("success = " + success);
        return success;
    }
}
