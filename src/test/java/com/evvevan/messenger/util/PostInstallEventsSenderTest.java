/*
 * Checks that PostInstallEventsSender reports to a local PostInstallEventsServer on port 8092,
 * which stores each request as a map of parameter names to values. The first test goes from the
 * Play Store install-referrer broadcast through the scheduled send to the recorded hit. The second
 * records failures by stopping the server, then checks that sendPostInstallEventsIfNeeded resends
 * them. Sending runs off the test thread, so results are polled through Prefs flags with await.
 */
package com.evvevan.messenger.util;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evvevan.stubs.postinstall.PostInstallEventsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.evvevan.messenger.ui.MessengerChatsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostInstallEventsSenderTest {

    private PostInstallEventsServer server;

    @Before
    public void startServer() throws Exception {
        // A new server for each test; the retry test replaces it after each stop.
        server = new PostInstallEventsServer(8092);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The store's install referrer is kept; app start schedules the post-install events: a minute later it reaches the local server. */
    @Test
    public void appStartSendsTheReferrer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName())
                .putExtra("referrer", "utm_source=friend"));
        // Moves the main looper's clock forward a minute, so that the scheduled send runs without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        await(new Callable<Boolean>() {
            @Override public Boolean call() {
                return Prefs.isReferrerSent();
            }
        });
        Map<String, String> hit = server.getHits().get(0);
        // The server in these tests reports the account parameter as "local".
        assertEquals("local", hit.get("utmac"));
        // The hit itself is passed as the failure message, so a mismatch shows the whole utme
        // value.
        assertTrue(hit.get("utme"), hit.get("utme").startsWith("5(local*FirstRun*utm_source=friend*"));
    }

    /** An event that failed is sent again with the referrer, but not within a day of the last try. */
    @Test
    public void failedEventIsRetriedOncePerDay() throws Exception {
        // With the server stopped, the first-message event has to end with the FAILURE status.
        server.stop();
        PostInstallEventsSender.sendFirstMessageEvent();
        await(new Callable<Boolean>() {
            @Override public Boolean call() {
                return Prefs.getFirstMessageEventSentStatus() == PostInstallEventsSender.Status.FAILURE.value;
            }
        });
        server = new PostInstallEventsServer(8092);
        PostInstallEventsSender.sendPostInstallEventsIfNeeded();
        await(new Callable<Boolean>() {
            @Override public Boolean call() {
                return Prefs.getFirstMessageEventSentStatus() == PostInstallEventsSender.Status.SENT.value
                        && Prefs.isReferrerSent();
            }
        });
        // The referrer and the first-message event are both sent, in no fixed order, so either of
        // the first two hits may carry the postinstall event.
        assertTrue(server.getHits().get(0).get("utme").contains("*postinstall*1*")
                || server.getHits().get(1).get("utme").contains("*postinstall*1*"));

        server.stop();
        // A second failure right now makes the last try fall within the past day.
        PostInstallEventsSender.sendFbOrGtalkConnectedEvent();
        await(new Callable<Boolean>() {
            @Override public Boolean call() {
                return Prefs.getFbOrGtalkConnectedEventSentStatus() == PostInstallEventsSender.Status.FAILURE.value;
            }
        });
        server = new PostInstallEventsServer(8092);
        PostInstallEventsSender.sendPostInstallEventsIfNeeded();
        // Gives any send one second to reach the server before checking that none arrived.
        Thread.sleep(1000);
        assertTrue(server.getHits().isEmpty());
    }
}
