/*
 * Launches the app under Robolectric with native graphics and writes the first screen to
 * target/start.png, asserting nothing. It fills phone data with three contacts and three SMS,
 * marks one thread unread in LocalPhoneUnreadCache, and sends the install-referrer broadcast. It
 * then launches MainActivity from the launcher intent, waits with settle, and draws the window's
 * decor view into a bitmap saved as PNG.
 */
package com.evvevan.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Telephony;
import android.view.View;

import com.evvevan.messenger.ui.PhoneData;
import com.evvevan.messenger.ui.activity.MainActivity;
import com.evvevan.messenger.util.LocalPhoneUnreadCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static com.evvevan.messenger.ui.MessengerChatsTest.settle;

/**
 * The start, not a test: it checks nothing. Robolectric (the host) creates App and launches
 * MainActivity from the launcher intent, with the stand-ins of stubs/ registered, and what is on
 * screen is saved to target/start.png. Run it with: mvn -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Installed before any contact or SMS is added, since those calls write into it.
        PhoneData.install();
        PhoneData.contact(context, "Ann Lee", "5551234");
        PhoneData.contact(context, "Bob Stone", "5552345");
        PhoneData.contact(context, "Carol Diaz", "5553456");
        long annThread = PhoneData.sms(context, Telephony.Sms.Inbox.CONTENT_URI, "5551234", "See you at six?", 5, false);
        // The thread id returned for Ann's inbox message is the key, as a string, under which the
        // unread state is set.
        LocalPhoneUnreadCache.getInstance().setUnreadState(String.valueOf(annThread), 0, true);
        PhoneData.sms(context, Telephony.Sms.Sent.CONTENT_URI, "5552345", "Thanks, got it", 90, true);
        PhoneData.sms(context, Telephony.Sms.Inbox.CONTENT_URI, "5559876", "Your code is 4711", 60 * 26, true);

        // the store's install-referrer broadcast, as it sends it on install
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName())
                .putExtra("referrer", "utm_source=start"));

        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Settles pending work so the decor view has its final size and content before it is
        // drawn.
        settle();

        View decor = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start: screen saved to " + file.getAbsolutePath());
    }
}
