/*
 * Shows a paged list of GIFs for trending, one subcategory or a typed search, and hands the chosen
 * GIF to the conversation screen. Pages are requested through GiphyApiManager, and the results
 * come back as local broadcasts to giphyReceiver, which feeds onResponseGot. The adapter's scroll
 * listener asks for the next page through onScrollToEnd, and search callbacks restart paging.
 * These paths share the paging flags offset, isLoadInProgress, canLoadMore, needResetItems and
 * isReloadPending. The receiver is registered in onViewCreated and removed in onDestroyView, so
 * responses are handled only while the views exist.
 */
package com.evvevan.messenger.ui.fragment;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.evvevan.messenger.R;
import com.evvevan.messenger.giphy.GiphyApiManager;
import com.evvevan.messenger.giphy.WebResponse;
import com.evvevan.messenger.giphy.model.Category;
import com.evvevan.messenger.giphy.model.GiphyItem;
import com.evvevan.messenger.ui.adapter.GiphyItemsAdapter;
import com.evvevan.messenger.util.ComponentCallback;
import com.evvevan.messenger.util.CustomizationUtil;
import com.evvevan.messenger.util.GATracker;
import com.evvevan.messenger.util.library.Fragments;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Toasts;

import java.io.Serializable;
import java.util.List;

public class GiphyFragment extends Fragment implements GiphyItemsAdapter.OnGifSelected, GiphyItemsAdapter.OnScrollToEnd,
        SearchView.OnQueryTextListener, SearchView.OnCloseListener, ComponentCallback, MenuItemCompat.OnActionExpandListener {

    private static final String SCREEN_NAME = "GiphyScreen";
    /**
     * Page size for every request. A response holding exactly this many items means more may
     * follow, so a final page of 7 stops paging.
     */
    private static final int LOADING_LIMIT = 10;

    /**
     * Argument keys written by newInstance and read back by setupArguments; a missing key leaves
     * that mode off (false or null).
     */
    public static final String ARG_IS_TRENDING = "arg_is_trending";
    public static final String ARG_CATEGORY = "arg_category";
    public static final String ARG_SUB_CATEGORY = "arg_sub_category";

    @InjectView(R.id.giphy_list) RecyclerView giphyList;
    @InjectView(R.id.progress) ProgressBar progressBar;

    private GiphyItemsAdapter giphyItemsAdapter;
    private LinearLayoutManager layoutManager;

    private boolean isTrending;
    private String category;
    private Category subCategory;

    /**
     * Bundle keys for onSaveInstanceState. On restore, the saved search string decides whether the
     * saved items are reused or the base list is reloaded.
     */
    private static final String SEARCH_STRING_EXTRA = "search_string";
    private static final String OFFSET_EXTRA = "offset";
    private static final String GIPHY_ITEMS_EXTRA = "giphy_items";
    private static final String LAYOUT_MANAGER_EXTRA = "layout_manager";
    /**
     * Start index of the next page. It grows by LOADING_LIMIT per successful page, so after two
     * pages it is 20, and clearOffset sets it back to 0.
     */
    private int offset = 0;
    /**
     * Keeps at most one request outstanding; loadMore does nothing while this is true.
     */
    private boolean isLoadInProgress = false;
    /**
     * When true, the next successful page replaces the list and scrolls to the top instead of
     * appending.
     */
    private boolean needResetItems = false;
    /**
     * Cleared once a page comes back short, which blocks further loads until a submit or back
     * press resets it.
     */
    private boolean canLoadMore = true;
    /**
     * Set when a query is submitted during a load, so the page that then arrives is dropped and
     * the new query is requested.
     */
    private boolean isReloadPending = false;
    /**
     * Latest text from onQueryTextChange, whether submitted or not; prepareSearchString turns it
     * into the query sent to the API.
     */
    private String searchString;


    private SearchView searchView;
    private MenuItem menuSearch;


    /**
     * Packs the mode into arguments so it survives re-creation; setupArguments reads it back in
     * onCreateView.
     */
    public static GiphyFragment newInstance(String category, Category subCategory, boolean isTrending) {
        GiphyFragment fragment = new GiphyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY, category);
        args.putSerializable(ARG_SUB_CATEGORY, subCategory);
        args.putBoolean(ARG_IS_TRENDING, isTrending);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which builds the search item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_giphy_items, container, false);
        GATracker.trackActivity(SCREEN_NAME);
        ButterKnife.inject(this, view);

        layoutManager = new LinearLayoutManager(getActivity());
        giphyList.setLayoutManager(layoutManager);
        giphyItemsAdapter = new GiphyItemsAdapter(getActivity(), layoutManager);
        giphyItemsAdapter.setOnGifSelectedListener(this);
        giphyItemsAdapter.setOnScrollToEndListener(this);
        // The adapter's scroll listener is what calls onScrollToEnd, which drives paging.
        giphyList.setOnScrollListener(giphyItemsAdapter.scrollListener);
        giphyList.setAdapter(giphyItemsAdapter);

        // setupArguments must run before prepareActionBar and loadMore, because both branch on
        // isTrending and subCategory.
        setupArguments();
        prepareActionBar();

        // A fresh start loads the first page. On re-creation, an active search is dropped and the
        // base list is reloaded from offset 0, replacing the items. Otherwise the saved items,
        // offset and scroll position are reused and nothing is requested.
        if (savedInstanceState == null) {
            loadMore();
        } else {
            searchString = savedInstanceState.getString(SEARCH_STRING_EXTRA);
            if (!TextUtils.isEmpty(searchString)) {
                searchString = null;
                needResetItems = true;
                loadMore();
            } else {
                // The offset is restored with the items, so the next scroll continues after the
                // last saved page.
                offset = savedInstanceState.getInt(OFFSET_EXTRA);
                giphyItemsAdapter.setItems((List<GiphyItem>) savedInstanceState.getSerializable(GIPHY_ITEMS_EXTRA));
                layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable(LAYOUT_MANAGER_EXTRA));
            }
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's list whole so a restore shows the same items; the cast requires
        // getAll to return a Serializable list.
        outState.putSerializable(GIPHY_ITEMS_EXTRA, (Serializable) giphyItemsAdapter.getAll());
        outState.putInt(OFFSET_EXTRA, offset);
        outState.putParcelable(LAYOUT_MANAGER_EXTRA, layoutManager.onSaveInstanceState());
        outState.putString(SEARCH_STRING_EXTRA, searchString);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_gifs, menu);
        menuSearch = menu.findItem(R.id.action_search);
        searchView = (SearchView) menuSearch.getActionView();
        searchView.setQueryHint(Res.getString(R.string.search_gifs_hint));
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setIconifiedByDefault(true);

        if (subCategory != null) {
            // With a subcategory, opening an empty search box prefills the subcategory's encoded
            // name without submitting it, so the user can edit it first.
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(searchString)) {
                        searchView.setQuery(subCategory.nameEncoded, false);
                    }
                }
            });
        }

        MenuItemCompat.setOnActionExpandListener(menuSearch, this);

        CustomizationUtil.updateSearchView(searchView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        // The toolbar's up arrow, enabled in prepareActionBar, acts as back.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Only the search item may expand; returning false for any other item keeps it collapsed.
        // Expanding also restyles the toolbar's back button.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_search:
                CustomizationUtil.updateSearchViewBackButton((Toolbar) getActivity().findViewById(R.id.toolbar));
                result = true;
                break;

            default:
                break;
        }
        return result;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // The search box closes as its item collapses; its query is still set here.
        return onClose();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        IntentFilter filter = new IntentFilter();
        // These action names must match the broadcasts that carry the API responses; the receiver
        // lives as long as the view, so a response arriving while paused still ends its load.
        filter.addAction(GiphyApiManager.ACTION_LOAD_SUBCATEGORY_GIFS);
        filter.addAction(GiphyApiManager.ACTION_LOAD_TRENDING);
        filter.addAction(GiphyApiManager.ACTION_SEARCH);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(giphyReceiver, filter);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void prepareActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            // Trending takes precedence over subcategory for the title; with neither, the title is
            // left as it is. A name like "cats" shows as "Cats", while a one-letter name is shown
            // unchanged.
            if (isTrending) {
                actionBar.setTitle(R.string.trending);
            } else if (subCategory != null) {
                String title = subCategory.name;

                if (!TextUtils.isEmpty(subCategory.name) && subCategory.name.length() > 1) {
                    title = subCategory.name.substring(0, 1).toUpperCase() + subCategory.name.substring(1);
                }
                actionBar.setTitle(title);
            }

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setHomeAsUpIndicator(CustomizationUtil.getBackButtonIcon());
        }
    }

    private void setupArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // containsKey checks let a bundle missing any key fall back to false or null.
            isTrending = args.containsKey(ARG_IS_TRENDING) && args.getBoolean(ARG_IS_TRENDING);
            category = args.containsKey(ARG_CATEGORY) ? args.getString(ARG_CATEGORY) : null;
            subCategory = args.containsKey(ARG_SUB_CATEGORY) ? (Category) args.getSerializable(ARG_SUB_CATEGORY) : null;
        }
    }

    private void loadMore() {

        // Nothing is sent while a load runs or after a short page. Otherwise the request goes, in
        // order, to a non-empty search, then trending, then the subcategory, each paged by the
        // same offset and limit.
        if (!isLoadInProgress && canLoadMore) {
            L.d("LoadMore offset:%s", offset);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            isLoadInProgress = true;
            String search = prepareSearchString();
            if (!TextUtils.isEmpty(search)) {
                GiphyApiManager.search(search, LOADING_LIMIT, offset);
            } else if (isTrending) {
                GiphyApiManager.loadTrending(LOADING_LIMIT, offset);
            } else if (subCategory != null) {
                GiphyApiManager.loadSubcategoryGifs(category, subCategory.nameEncoded, LOADING_LIMIT, offset);
            }
        }
    }

    /**
     * Trims the text and turns each space into a dash, so "  funny cat " becomes "funny-cat". Null
     * or empty text gives "", and loadMore then falls back to the category modes.
     */
    private String prepareSearchString() {
        String result = "";
        if (!TextUtils.isEmpty(searchString)) {
            result = searchString.trim().replace(' ', '-');
        }
        return result;
    }

    private void onResponseGot(WebResponse<List<GiphyItem>> response) {
        // A page asked for before the last submit is dropped, and the submitted query loads now.
        if (isReloadPending) {
            isReloadPending = false;
            isLoadInProgress = false;
            loadMore();
            return;
        }
        // A null data field counts as a failure: a message is shown and offset stays put, so the
        // next scroll retries the same page.
        if (response.data == null) {
            processWebError(response);
        } else {
            offset += LOADING_LIMIT;
            // For example, offset 0 becomes 10; a count of 10 keeps paging open, while a count of
            // 4 closes it.
            canLoadMore = response.pagination.count == LOADING_LIMIT;
            if (needResetItems) {
                // A reset page starts the list over, so the scroll jumps to the top before the
                // items are replaced.
                layoutManager.scrollToPosition(0);
                giphyItemsAdapter.setItems(response.data);
                needResetItems = false;
            } else {
                giphyItemsAdapter.addItems(response.data);
            }
        }

        // Runs for both success and failure, so a failed page does not block later loads.
        isLoadInProgress = false;
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
    }

    private BroadcastReceiver giphyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All three actions carry the same response type under EXTRA_RESPONSE, so each goes
            // through onResponseGot whichever mode asked.
            switch (action) {
                case GiphyApiManager.ACTION_LOAD_TRENDING:
                case GiphyApiManager.ACTION_LOAD_SUBCATEGORY_GIFS:
                case GiphyApiManager.ACTION_SEARCH:
                    @SuppressWarnings("unchecked")
                    WebResponse<List<GiphyItem>> response = (WebResponse<List<GiphyItem>>) intent.getSerializableExtra(GiphyApiManager.EXTRA_RESPONSE);
                    onResponseGot(response);
                    break;
            }
        }
    };

    private void processWebError(WebResponse<List<GiphyItem>> response) {
        // The API's own message is preferred; without one, a generic connection error is shown.
        if (response.meta != null && !TextUtils.isEmpty(response.meta.message)) {
            Toasts.showLong(response.meta.message);
        } else {
            Toasts.showLong(getResources().getString(R.string.connection_error));
        }
    }

    /**
     * Hands the GIF to the conversation screen by writing it into that fragment's arguments,
     * reusing its bundle when it has one. It then pops the back stack by
     * GiphyCategoriesFragment.BACK_STACK_NAME.
     */
    @Override
    public void onGifSelected(GiphyItem item) {
        Fragment conversationFragment = Fragments.getByTag(getFragmentManager(), ConversationFragment.class);
        Bundle bundle = conversationFragment.getArguments();
        if (bundle != null) {
            bundle.putSerializable(ConversationFragment.ARG_SELECTED_GIF, item);
        } else {
            Bundle newBundle = new Bundle();
            newBundle.putSerializable(ConversationFragment.ARG_SELECTED_GIF, item);
            conversationFragment.setArguments(newBundle);
        }
        Fragments.popBackStackImmediate(GiphyCategoriesFragment.BACK_STACK_NAME, getFragmentManager());
    }

    @Override
    public void onRestart() {
        //do nothing
    }

    @Override
    public void onScrollToEnd() {
        loadMore();
    }

    /**
     * As a SearchView close listener, returning true skips SearchView's own clear-and-iconify
     * step. Through onMenuItemActionCollapse, true lets the item collapse.
     */
    @Override
    public boolean onClose() {
        // Clearing the query submits nothing, so the base list is reloaded through onQueryTextSubmit.
        if (!TextUtils.isEmpty(searchView.getQuery())) {
            searchView.setQuery(null, false);
            onQueryTextSubmit(null);
        }
        return true;
    }

    /**
     * The argument is ignored; the query comes from searchString, which onQueryTextChange keeps up
     * to date.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        // A submitted query restarts paging from offset zero and replaces the current items; while a
        // page is still loading, the query loads once that page arrives.
        clearOffset();
        isReloadPending = isLoadInProgress;
        loadMore();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        searchString = s;
        return true;
    }

    /**
     * Restarts paging at the first page and reopens it, so the next successful page replaces the
     * list.
     */
    private void clearOffset() {
        offset = 0;
        canLoadMore = true;
        needResetItems = true;
    }

    /**
     * The receiver is removed before ButterKnife.reset nulls progressBar and giphyList, so no
     * response reaches onResponseGot after the views are gone.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(giphyReceiver);
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    /**
     * With a query in the box, clears the search and reloads the base list from the first page,
     * replacing the items. It returns true whether or not anything was reset.
     */
    @Override
    public boolean onBackPressed() {
        if (searchView != null && !TextUtils.isEmpty(searchView.getQuery())) {
            searchString = null;
            offset = 0;
            canLoadMore = true;
            needResetItems = true;
            loadMore();
        }
        return true;
    }
}
