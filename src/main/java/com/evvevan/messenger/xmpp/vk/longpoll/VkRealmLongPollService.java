/*
 * Runs VK's long-poll loop for one account and writes what it reports into the local messaging
 * store. startLongPolling asks the API for a server, key and ts. Each waitForResult call then
 * makes one a_check request with those values, applies every update in order, and returns the
 * server data with the new ts. The caller must pass that returned object into the next call. A
 * missing key, a failed reply or a reply without updates restarts from messages.getLongPollServer,
 * and network errors surface as AccountConnectionException tagged with the account id.
 */
package com.evvevan.messenger.xmpp.vk.longpoll;

import android.content.ContentResolver;
import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.GsonBuilder;
import com.miriria.mms.transaction.MessagingNotification;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.util.LocalPhoneUnreadCache;
import com.evvevan.messenger.xmpp.account.AccountConnectionException;
import com.evvevan.messenger.xmpp.http.HttpTransaction;
import com.evvevan.messenger.xmpp.http.HttpTransactions;
import com.evvevan.messenger.xmpp.http.IllegalJsonException;
import com.evvevan.messenger.xmpp.longpoll.RealmLongPollService;
import com.evvevan.messenger.xmpp.util.Connections;
import com.evvevan.messenger.xmpp.util.MessagingContentHelper;
import com.evvevan.messenger.xmpp.vk.VkAccount;
import com.evvevan.messenger.xmpp.vk.http.AbstractVkHttpTransaction;
import com.evvevan.messenger.xmpp.vk.model.VkMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * VK's long poll: gets the long-poll server of the account, then waits there for updates and saves
 * new messages, typing and friends' presence as they come.
 */
public class VkRealmLongPollService implements RealmLongPollService {

    /**
     * Sent as wait: how long the poll server may hold an a_check request open before answering
     * with no updates.
     */
    private static final int WAIT_SECONDS = 25;

    /**
     * Update codes, matched against element 0 of each update array.
     */
    private static final int NEW_MESSAGE = 4;
    private static final int FRIEND_ONLINE = 8;
    private static final int FRIEND_OFFLINE = 9;
    private static final int USER_TYPING = 61;

    /**
     * The account type value passed to every store call and typing event, so the data is filed
     * under VK.
     */
    private static final int VK = AccountType.VKONTAKTE.getValue();

    @Nonnull
    private final Context context;

    @Nonnull
    private final ContentResolver contentResolver;

    @Nonnull
    private final VkAccount account;

    public VkRealmLongPollService(@Nonnull Context context, @Nonnull VkAccount account) {
        // Only the application context is kept, so this long-lived service holds no reference to a
        // short-lived context such as an Activity.
        this.context = context.getApplicationContext();
        this.contentResolver = this.context.getContentResolver();
        this.account = account;
    }

    @Nullable
    @Override
    public Object startLongPolling() throws AccountConnectionException {
        try {
            // The returned LongPollServerData is the state waitForResult expects next. It is null
            // when the reply has no response object, and waitForResult treats null like a missing
            // key.
            return HttpTransactions.execute(new GetLongPollServerHttpTransaction(account));
        } catch (IOException e) {
            throw new AccountConnectionException(account.getId(), e);
        }
    }

    @Nullable
    @Override
    public Object waitForResult(@Nullable Object longPollingData) throws AccountConnectionException {
        // The cast requires the object returned by startLongPolling or by an earlier
        // waitForResult; any other type throws ClassCastException.
        final LongPollServerData server = (LongPollServerData) longPollingData;
        // With null state, or server data without a key, there is nothing to poll yet, so this
        // call only fetches fresh server data and performs no check.
        if (server == null || server.key == null) {
            return startLongPolling();
        }
        final JsonObject result;
        try {
            result = HttpTransactions.execute(new LongPollCheckHttpTransaction(server));
        } catch (IOException e) {
            throw new AccountConnectionException(account.getId(), e);
        }
        if (result.has("failed") || !result.has("updates")) {
            // the key has expired or the history is lost: ask for a new server
            return startLongPolling();
        }
        // Updates are applied in the order received, so a saved message comes before any typing or
        // presence change that follows it in the same reply.
        for (JsonElement update : result.getAsJsonArray("updates")) {
            onUpdate(update.getAsJsonArray());
        }
        // Only ts changes. Key and server are reused until a reply carries failed, so the next
        // check asks for the events after this ts.
        return new LongPollServerData(server.key, server.server, result.get("ts").getAsString());
    }

    private void onUpdate(@Nonnull JsonArray update) {
        // Element 0 of the update array is its code; codes not listed here are ignored.
        switch (update.get(0).getAsInt()) {
            case NEW_MESSAGE:
                // The steps run in this order: update the chat, save the message, then update the
                // chat's visibility. For a received message the sender is no longer shown as
                // typing. The unread steps follow only when readState is 0.
                final VkMessage message = VkMessage.getFromJson(update);
                final String userId = message.getUserId();
                MessagingContentHelper.updateVkChat(contentResolver, message);
                MessagingContentHelper.saveVkMessage(contentResolver, message);
                MessagingContentHelper.updateChatVisibility(contentResolver, VK, userId);
                if (message.isReceived()) {
                    Connections.sendUserIsNotTypingEvent(VK, userId);
                    // A readState of 0 is treated as unread. It sets the unread flag in the cache,
                    // saves the thread as unread and refreshes the new-message indicator; any
                    // other value skips all three.
                    if (message.getReadState() == 0) {
                        LocalPhoneUnreadCache.getInstance().setUnreadState(userId, VK, true);
                        MessagingContentHelper.saveUnreadThreadToDatabase(contentResolver, VK, userId);
                        MessagingNotification.blockingUpdateNewMessageIndicator(context, userId, false);
                    }
                }
                break;
            case FRIEND_ONLINE:
            case FRIEND_OFFLINE:
                // the user id comes negated
                final String friendId = String.valueOf(-update.get(1).getAsLong());
                // The status is online for code 8 and offline for code 9; for example, an update
                // [8, -123, ...] marks user 123 online.
                MessagingContentHelper.updateUserStatus(contentResolver, VK, friendId, update.get(0).getAsInt() == FRIEND_ONLINE);
                break;
            case USER_TYPING:
                // For typing, element 1 is used directly as the user id, without the negation that
                // presence updates need.
                Connections.sendUserIsTypingEvent(VK, update.get(1).getAsString());
                break;
        }
    }

    private static final class LongPollServerData {

        @Expose
        private String key;

        @Expose
        private String server;

        @Expose
        private String ts;

        private LongPollServerData(String key, String server, String ts) {
            this.key = key;
            this.server = server;
            this.ts = ts;
        }
    }

    /**
     * Matches the {"response": {...}} envelope of the API reply.
     */
    private static final class GetLongPollServerResponse {

        @Expose
        private LongPollServerData response;
    }

    private static final class GetLongPollServerHttpTransaction extends AbstractVkHttpTransaction<LongPollServerData> {

        private GetLongPollServerHttpTransaction(@Nonnull VkAccount account) {
            super(account, "messages.getLongPollServer");
        }

        @Override
        protected LongPollServerData getResponseFromJson(@Nonnull String json) throws IllegalJsonException {
            try {
                // A new Gson per call that maps only @Expose fields. An error reply has no
                // response field, so null is returned instead of an exception.
                return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                        .fromJson(json, GetLongPollServerResponse.class).response;
            } catch (RuntimeException e) {
                throw new IllegalJsonException(e);
            }
        }
    }

    /**
     * The check goes straight to the poll server, not to the VK API, so this class implements
     * HttpTransaction itself and sends no access token.
     */
    private static final class LongPollCheckHttpTransaction implements HttpTransaction<JsonObject> {

        @Nonnull
        private final LongPollServerData server;

        private LongPollCheckHttpTransaction(@Nonnull LongPollServerData server) {
            this.server = server;
        }

        @Nonnull
        @Override
        public String getUri() {
            return "http://" + server.server;
        }

        @Nonnull
        @Override
        public Method getHttpMethod() {
            return Method.GET;
        }

        @Nonnull
        @Override
        public List<NameValuePair> getRequestParameters() {
            final List<NameValuePair> result = new ArrayList<NameValuePair>();
            // act a_check, key and ts identify the poll. ts marks the point after which events are
            // wanted, and mode is sent as given.
            result.add(new BasicNameValuePair("act", "a_check"));
            result.add(new BasicNameValuePair("key", server.key));
            result.add(new BasicNameValuePair("ts", server.ts));
            result.add(new BasicNameValuePair("wait", String.valueOf(WAIT_SECONDS)));
            result.add(new BasicNameValuePair("mode", "2"));
            return result;
        }

        @Override
        public JsonObject getResponse(@Nonnull HttpResponse response) throws IOException {
            try {
                // The whole reply is parsed as a raw JsonObject so that waitForResult can test for
                // failed and updates itself. JSON that is not an object becomes
                // IllegalJsonException.
                return JsonParser.parseString(EntityUtils.toString(response.getEntity(), "UTF-8")).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new IllegalJsonException(e);
            }
        }
    }
}
