package com.evvevan.messenger.giphy;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvevan.messenger.giphy.model.Category;
import com.evvevan.messenger.giphy.model.GiphyItem;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.stubs.giphy.GiphyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GiphyApiManagerTest {

    private GiphyServer server;

    @Before
    public void setUp() throws Exception {
        server = new GiphyServer(new File("stubs/giphy"), GiphyServer.PORT);
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        Utils.init(app, false);
        GiphyApiManager.init(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void categoriesSubcategoriesAndTheirGifsPageByTen() {
        List<Category> categories = GiphyApiManagerTest.<List<Category>>await(
                GiphyApiManager.ACTION_LOAD_CATEGORIES, () -> GiphyApiManager.loadCategories()).data;
        assertEquals("Animals", categories.get(0).name);
        assertEquals(2, categories.get(0).subCategories.size());
        assertNotNull(categories.get(0).gif.images.fixedHeight.url);

        List<Category> subcategories = GiphyApiManagerTest.<List<Category>>await(
                GiphyApiManager.ACTION_LOAD_CATEGORY, () -> GiphyApiManager.loadCategory("animals")).data;
        assertEquals("cats", subcategories.get(0).nameEncoded);

        WebResponse<List<GiphyItem>> first = await(
                GiphyApiManager.ACTION_LOAD_SUBCATEGORY_GIFS, () -> GiphyApiManager.loadSubcategoryGifs("animals", "cats", 10, 0));
        assertEquals(10, first.data.size());
        WebResponse<List<GiphyItem>> second = await(
                GiphyApiManager.ACTION_LOAD_SUBCATEGORY_GIFS, () -> GiphyApiManager.loadSubcategoryGifs("animals", "cats", 10, 10));
        assertEquals(2, second.pagination.count);
        assertEquals(10, second.pagination.offset);
    }

    @Test
    public void trendingAndATwoWordSearchGiveGifsReadyForMms() throws Exception {
        WebResponse<List<GiphyItem>> trending = await(
                GiphyApiManager.ACTION_LOAD_TRENDING, () -> GiphyApiManager.loadTrending(10, 10));
        assertEquals(3, trending.data.size());

        // The text as GiphyFragment sends it: trimmed, spaces made hyphens
        List<GiphyItem> found = GiphyApiManagerTest.<List<GiphyItem>>await(
                GiphyApiManager.ACTION_SEARCH, () -> GiphyApiManager.search("cute-cats", 10, 0)).data;
        assertEquals(3, found.size());
        assertEquals("cat02", GiphyApiManagerTest.<List<GiphyItem>>await(
                GiphyApiManager.ACTION_SEARCH, () -> GiphyApiManager.search("кот", 10, 0)).data.get(0).id);

        byte[] head = new byte[6];
        try (InputStream in = new URL(found.get(0).getUrlForMms()).openStream()) {
            assertEquals(6, in.read(head));
        }
        assertEquals("GIF89a", new String(head, "US-ASCII"));
    }

    @Test
    public void serverDownGivesAnErrorResponse() {
        server.stop();
        WebResponse<List<GiphyItem>> response =
                await(GiphyApiManager.ACTION_LOAD_TRENDING, () -> GiphyApiManager.loadTrending(10, 0));
        assertNull(response.data);
        assertNotNull(response.retrofitError);
    }

    @SuppressWarnings("unchecked")
    private static <T> WebResponse<T> await(String action, Runnable request) {
        final List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        manager.registerReceiver(receiver, new IntentFilter(action));
        request.run();
        long end = System.currentTimeMillis() + 10000;
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        manager.unregisterReceiver(receiver);
        assertTrue("no " + action, !received.isEmpty());
        return (WebResponse<T>) received.get(0).getSerializableExtra(GiphyApiManager.EXTRA_RESPONSE);
    }
}
