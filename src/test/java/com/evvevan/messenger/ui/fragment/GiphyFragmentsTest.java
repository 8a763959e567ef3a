/*
 * Runs the Giphy categories and GIF list screens against a local GiphyServer that serves canned
 * replies from stubs/giphy. Each test starts in the reusable Host activity, with a plain fragment
 * under the "ConversationFragment" tag standing in for a conversation. openCategories then pushes
 * GiphyCategoriesFragment onto the back stack. Tests move through the screens by clicking views
 * inside list rows. Server replies arrive over HTTP, so results are polled with await and not read
 * right away.
 */
package com.evvevan.messenger.ui.fragment;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvevan.messenger.R;
import com.evvevan.messenger.giphy.GiphyApiInterface;
import com.evvevan.messenger.giphy.WebResponse;
import com.evvevan.messenger.giphy.model.GiphyItem;
import com.evvevan.messenger.ui.adapter.GiphyCategoriesAdapter;
import com.evvevan.messenger.ui.adapter.GiphyItemsAdapter;
import com.evvevan.messenger.util.library.Fragments;
import com.evvevan.stubs.giphy.GiphyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static com.evvevan.messenger.ui.MessengerChatsTest.settle;
import static com.evvevan.messenger.ui.MessengerChatsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GiphyFragmentsTest {

    private GiphyServer server;
    private ActivityController<DrawingFragmentTest.Host> controller;
    private DrawingFragmentTest.Host activity;
    private FragmentManager fm;
    private Fragment conversation;

    /** A conversation on screen, then the attach menu's GIF item. */
    @Before
    public void openGifPicker() throws Exception {
        // aGifIsFetchedByItsId shows that the url_giphy endpoint is answered by this stub server.
        server = new GiphyServer(new File("stubs/giphy"), GiphyServer.PORT);
        server.start();
        controller = Robolectric.buildActivity(DrawingFragmentTest.Host.class).setup();
        activity = controller.get();
        fm = activity.getSupportFragmentManager();
        // Picking a GIF is checked through this fragment: its arguments Bundle must exist so that
        // the pick can store ARG_SELECTED_GIF in it, and the tag is what identifies it as the
        // conversation.
        conversation = new Fragment();
        conversation.setArguments(new Bundle());
        Fragments.replace(fm, R.id.fragment, conversation, "ConversationFragment");
        settle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void categoriesSubcategoriesAndGifsTenAtATime() throws Exception {
        GiphyCategoriesAdapter categories = openCategories();
        // Trending comes first, ahead of the stub's categories, and the list holds 4 entries in
        // all.
        assertEquals(activity.getString(R.string.trending), categories.getItem(0).name);
        assertEquals("Animals", categories.getItem(1).name);
        assertEquals("Weather", categories.getItem(3).name);

        // Animals has subcategories, so clicking it fills the same adapter with 2 entries, Cats
        // first.
        click(categoriesList(), 1, R.id.category_image);
        await(() -> categories.getItemCount() == 2);
        assertEquals("Cats", categories.getItem(0).name);

        click(categoriesList(), 0, R.id.category_image);
        GiphyFragment gifs = waitForGifs(10);
        // Scrolling to position 9, the last of the first 10, asks for the next page; the stub adds
        // 2 more GIFs for 12 in total.
        gifs.giphyList.scrollToPosition(9);
        await(() -> gifs.giphyList.getAdapter().getItemCount() == 12);
    }

    @Test
    public void aCategoryWithoutSubcategoriesListsItsGifs() throws Exception {
        openCategories();
        // Weather, at position 3, has no subcategories, so a click goes straight to its 3 GIFs.
        click(categoriesList(), 3, R.id.category_image);
        waitForGifs(3);
    }

    @Test
    public void trendingSearchAndPickHandTheGifToTheConversation() throws Exception {
        openCategories();
        click(categoriesList(), 0, R.id.category_image);
        GiphyFragment gifs = waitForGifs(10);

        // The SearchView callbacks are called directly; the stub has a single result for this
        // query.
        gifs.onQueryTextChange("funny кот");
        gifs.onQueryTextSubmit("funny кот");
        await(() -> gifs.giphyList.getAdapter().getItemCount() == 1);

        click(gifs.giphyList, 0, R.id.giphy_image);
        // The chosen GiphyItem is read back from the conversation fragment's arguments.
        GiphyItem picked = (GiphyItem) conversation.getArguments().getSerializable(ConversationFragment.ARG_SELECTED_GIF);
        assertEquals("cat02", picked.id);
        // The conversation is resumed again, so the Giphy screens have been left.
        assertTrue(conversation.isResumed());
    }

    @Test
    public void aSearchSubmittedWhileAPageLoadsThenClosedBringsTheListBack() throws Exception {
        openCategories();
        click(categoriesList(), 0, R.id.category_image);
        GiphyFragment gifs = waitForGifs(10);
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();

        // Starts loading the next page, so the search below is submitted while that request is
        // still in progress.
        gifs.onScrollToEnd();
        ((SearchView) search.getActionView()).setQuery("funny кот", true);
        // Exactly one item: the page loaded earlier must not be merged into the search result.
        await(() -> gifs.giphyList.getAdapter().getItemCount() == 1);

        // Closing the search restores the first 10 GIFs.
        search.collapseActionView();
        await(() -> gifs.giphyList.getAdapter().getItemCount() == 10);
    }

    @Test
    public void leavingBrieflyNeitherDoublesTheCategoriesNorLosesALoadingPage() throws Exception {
        GiphyCategoriesAdapter categories = openCategories();
        // A pause and resume while categories load must not fetch them twice; the count stays 4
        // and does not become 8.
        controller.pause().resume();
        GiphyCategoriesFragment fragment = (GiphyCategoriesFragment) fm.findFragmentById(R.id.fragment);
        await(() -> fragment.progressBar.getVisibility() == View.GONE);
        assertEquals(4, categories.getItemCount());

        settle();
        categoriesList().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.category_image).performClick();
        // Runs the pending transaction so that the GIF screen is added before the activity pauses
        // during its first page load.
        fm.executePendingTransactions();
        controller.pause();
        settle();
        controller.resume();
        waitForGifs(10);
    }

    @Test
    public void withTheServerDownTheScreenSaysSo() throws Exception {
        server.stop();
        // Uses the same replace call as openCategories, but with the server already stopped.
        Fragments.replace(fm, R.id.fragment, new GiphyCategoriesFragment(), null, true, GiphyCategoriesFragment.BACK_STACK_NAME);
        // The error reaches the user only as a toast with the connection_error text.
        await(() -> activity.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aGifIsFetchedByItsId() throws Exception {
        final List<WebResponse<GiphyItem>> responses = new ArrayList<>();
        // Builds a Retrofit client straight from the url_giphy endpoint, bypassing the fragments,
        // to call getById.
        new RestAdapter.Builder().setEndpoint(activity.getString(R.string.url_giphy)).build().create(GiphyApiInterface.class)
                .getById("cat02", activity.getString(R.string.giphy_api_key), new Callback<WebResponse<GiphyItem>>() {
                    public void success(WebResponse<GiphyItem> response, Response raw) {
                        responses.add(response);
                    }

                    public void failure(RetrofitError error) {
                        // A failure is also stored, wrapped in a WebResponse, so the await below
                        // ends either way and the assertion reports the outcome.
                        responses.add(new WebResponse<GiphyItem>(error));
                    }
                });
        await(() -> !responses.isEmpty());
        assertEquals("cat02", responses.get(0).data.id);
    }

    private GiphyCategoriesAdapter openCategories() throws Exception {
        Fragments.replace(fm, R.id.fragment, new GiphyCategoriesFragment(), null, true, GiphyCategoriesFragment.BACK_STACK_NAME);
        settle();
        GiphyCategoriesAdapter adapter = (GiphyCategoriesAdapter) categoriesList().getAdapter();
        // Waits for trending plus the stub's 3 categories.
        await(() -> adapter.getItemCount() == 4);
        return adapter;
    }

    private RecyclerView categoriesList() {
        // Assumes the categories screen is the current fragment; any other fragment makes the cast
        // fail.
        return ((GiphyCategoriesFragment) fm.findFragmentById(R.id.fragment)).categoriesList;
    }

    private GiphyFragment waitForGifs(int count) throws Exception {
        await(() -> fm.findFragmentById(R.id.fragment) instanceof GiphyFragment);
        GiphyFragment fragment = (GiphyFragment) fm.findFragmentById(R.id.fragment);
        // Waits first for the fragment type and then for the item count, because the screen is
        // swapped in before its first page arrives.
        await(() -> fragment.giphyList.getAdapter().getItemCount() == count);
        assertTrue(fragment.giphyList.getAdapter() instanceof GiphyItemsAdapter);
        return fragment;
    }

    private static void click(RecyclerView list, int position, int viewId) {
        // Settling first lets the RecyclerView lay out its rows; findViewHolderForAdapterPosition
        // gives null for a row that is not bound.
        settle();
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        settle();
    }

}
