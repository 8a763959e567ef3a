/*
 * Shows a two-level grid of Giphy categories, where the top level lists a made-up trending entry
 * plus the categories. Tapping a category that has sub-categories reloads the grid with them,
 * while a leaf or the trending entry opens the GIF screen. Requests go out through GiphyApiManager
 * and results return as local broadcasts, which the receiver, registered only between onResume and
 * onPause, routes to the categories or trending handlers. currentCategory holds the level on show,
 * with null meaning the top; it is saved with the adapter contents and scroll position so that a
 * recreated view can rebuild a sub-category level without fetching it again.
 */
package com.evvevan.messenger.ui.fragment;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.evvevan.messenger.giphy.model.CategoryType;
import com.evvevan.messenger.giphy.model.GiphyItem;
import com.evvevan.messenger.ui.adapter.GiphyCategoriesAdapter;
import com.evvevan.messenger.util.ComponentCallback;
import com.evvevan.messenger.util.CustomizationUtil;
import com.evvevan.messenger.util.GATracker;
import com.evvevan.messenger.util.library.Fragments;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Toasts;

import java.io.Serializable;
import java.util.List;

public class GiphyCategoriesFragment extends Fragment implements GiphyCategoriesAdapter.OnCategoryClicked, ComponentCallback {

	public static final String BACK_STACK_NAME = "giphy_back_stack";
	private static final String CATEGORIES_EXTRA = "categories";
	private static final String CURRENT_CATEGORY_EXTRA = "current_category_extra";
	private static final String LAYOUT_MANAGER_EXTRA = "layout_manager";
	@InjectView(R.id.gif_categories_list) RecyclerView categoriesList;
	@InjectView(R.id.progress) ProgressBar progressBar;

	private GiphyCategoriesAdapter categoriesAdapter;
	private Category currentCategory;
	private GiphyItem trendingGif;
	private GridLayoutManager layoutManager;

	private static final String SCREEN_NAME = "GiphyCategoriesScreen";
	/**
	 * Set to true only by onBackPressed at the top level, and read through canGoBack().
	 */
	private boolean canGoBack = false; //defauld - false

	/**
	 * True when onCreateView received a saved bundle; it tells onResume that a restored
	 * sub-category level is already filled and must not be fetched again.
	 */
	private boolean wasRestoreState = false;


	public boolean canGoBack(){
		return canGoBack;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is kept across configuration changes, so fields such as trendingGif and
		// currentCategory survive while the view is rebuilt.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_categories_gif, container, false);
		GATracker.trackActivity(SCREEN_NAME);
		ButterKnife.inject(this, view);
		prepareActionBar();

		categoriesAdapter = new GiphyCategoriesAdapter(getActivity());
		// Three columns in landscape and two in portrait; the manager is kept in a field so that
		// its scroll state can be saved and restored.
		if (Res.get().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			layoutManager = new GridLayoutManager(getActivity(), 3);
		} else {
			layoutManager = new GridLayoutManager(getActivity(), 2);
		}
		categoriesList.setLayoutManager(layoutManager);
		categoriesList.setAdapter(categoriesAdapter);
		categoriesAdapter.setOnCategoryClickedListener(this);

		if (savedInstanceState != null) {
			currentCategory = (Category) savedInstanceState.getSerializable(CURRENT_CATEGORY_EXTRA);
			// Only a sub-category level is rebuilt from the bundle; for the top level (null) or
			// trending, onResume clears the grid and reloads it instead.
			if (currentCategory != null && currentCategory.categoryType != CategoryType.TRENDING) {
				if (!TextUtils.isEmpty(currentCategory.name)) {
					updateActionBarTitle(currentCategory.name);
				}
				List<Category> categories = (List<Category>) savedInstanceState.getSerializable(CATEGORIES_EXTRA);
				if (categories != null) {
					categoriesAdapter.addCategories(categories);
				}
				// Scroll state is restored after the categories are added, so the saved position
				// has items to point at.
				layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable(LAYOUT_MANAGER_EXTRA));
			}

			wasRestoreState = true;
		} else {
			wasRestoreState = false;
		}
		return view;
	}


	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void prepareActionBar() {
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.giphy);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);

			actionBar.setHomeAsUpIndicator(
					CustomizationUtil.getBackButtonIcon()
			);
		}
	}

	private void updateActionBarTitle(String title) {
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			// Capitalises the first letter, so "sports" becomes "Sports"; empty and one-character
			// titles are set unchanged.
			actionBar.setTitle(
					!TextUtils.isEmpty(title) && title.length() > 1 ?
							title.substring(0, 1).toUpperCase() + title.substring(1)
							: title
			);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction(GiphyApiManager.ACTION_LOAD_CATEGORIES);
		filter.addAction(GiphyApiManager.ACTION_LOAD_CATEGORY);
		filter.addAction(GiphyApiManager.ACTION_LOAD_TRENDING);
		// Registered here and removed in onPause, so responses that arrive while the fragment is
		// paused do not reach it.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(giphyReceiver, filter);

		// A restored sub-category level is left as it is, a sub-category level that was not
		// restored is fetched again through changeCategory, and any other case clears the grid and
		// loads the top level from scratch.
		if (currentCategory != null && currentCategory.categoryType != CategoryType.TRENDING) {
			if (!wasRestoreState){
				changeCategory(currentCategory);
			}
		} else {
			categoriesAdapter.clear();
			loadCategories();
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (categoriesAdapter != null) {
			outState.putSerializable(CATEGORIES_EXTRA, (Serializable) categoriesAdapter.getAll());
			outState.putSerializable(CURRENT_CATEGORY_EXTRA, currentCategory);
			outState.putParcelable(LAYOUT_MANAGER_EXTRA, layoutManager.onSaveInstanceState()); //save scrolling position
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == android.R.id.home) {
			getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(giphyReceiver);
		super.onPause();
	}

	private void loadCategories() {
		currentCategory = null;
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(true);

		// Trending is requested with arguments 1 and 0 only while no trending GIF is held, so
		// later top-level loads reuse trendingGif.
		if (trendingGif == null) {
			GiphyApiManager.loadTrending(1, 0);
		}
		GiphyApiManager.loadCategories();
	}

	private void loadCategory() {
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(true);
		GiphyApiManager.loadCategory(currentCategory.nameEncoded);
	}

	/**
	 * Handles three cases: null goes back to the top level, a category with no type loads its
	 * sub-categories, and any category with a type opens the GIF screen with null name and
	 * category.
	 */
	private void changeCategory(Category newCategory) {
		currentCategory = newCategory;
		categoriesAdapter.clear();
		if (currentCategory == null) { //if was pressed `back` then show first level
			loadCategories();
			updateActionBarTitle(getString(R.string.giphy));
		} else if (currentCategory.categoryType == null) { //pressed on category, load its sub-categories
			updateActionBarTitle(currentCategory.name);
			loadCategory();
		} else {
			Fragments.replace(getFragmentManager(), R.id.fragment, GiphyFragment.newInstance(null, null, true), null,
					R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right, true);
		}
	}

	private BroadcastReceiver giphyReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
				case GiphyApiManager.ACTION_LOAD_CATEGORIES:
				case GiphyApiManager.ACTION_LOAD_CATEGORY:
					// A categories response is handled only when the extra is present; the flag
					// tells the handler whether the list holds sub-categories.
					if (intent.hasExtra(GiphyApiManager.EXTRA_RESPONSE)) {
						WebResponse<List<Category>> webResponse = (WebResponse<List<Category>>) intent.getSerializableExtra(
								GiphyApiManager.EXTRA_RESPONSE);
						onCategoriesGot(webResponse, action.equals(GiphyApiManager.ACTION_LOAD_CATEGORY));
					}
					break;
				case GiphyApiManager.ACTION_LOAD_TRENDING:
					// A trending response is passed on even without the extra, and onTrendingGot
					// reports a null response as an error.
					WebResponse<List<GiphyItem>> trending =
							(WebResponse<List<GiphyItem>>) intent.getSerializableExtra(GiphyApiManager.EXTRA_RESPONSE);
					onTrendingGot(trending);
					break;
			}
		}
	};

	private void onCategoriesGot(WebResponse<List<Category>> response, boolean isSubCategory) {
		if (response == null || response.data == null) {
			processWebError(response);
		} else {
			// Only the top level gets the trending entry, placed first, carrying whatever trending
			// GIF has arrived so far; if trending arrives later, updateTrending fills it in.
			if (!isSubCategory) {
				Category trending = new Category(Res.getString(R.string.trending), CategoryType.TRENDING);
				trending.gif = trendingGif;
				categoriesAdapter.add(trending);
			}
			categoriesAdapter.addCategories(response.data);
		}
		// Null-checked because onDestroyView resets the injected views.
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
			progressBar.setIndeterminate(false);
		}
	}

	private void onTrendingGot(WebResponse<List<GiphyItem>> response) {
		if (response == null || response.data == null || response.data.size() <= 0) {
			processWebError(response);
		} else {
			// Only the first trending item is kept, as the picture for the trending entry.
			trendingGif = response.data.get(0);
			categoriesAdapter.updateTrending(trendingGif);
		}
	}

	private void processWebError(WebResponse response) {
		// Prefers the message from the response meta, and falls back to the generic connection
		// error.
		if (response != null && response.meta != null && !TextUtils.isEmpty(response.meta.message)) {
			Toasts.showLong(response.meta.message);
		} else {
			Toasts.showLong(getResources().getString(R.string.connection_error));
		}
	}

	@Override
	public void onCategoryClicked(int pos) {
		Category clickedCategory = categoriesAdapter.getItem(pos);
		//if category is the same or hasn't got any sub-categories and not trending
		if ((clickedCategory == currentCategory ||
				clickedCategory.subCategories == null || clickedCategory.subCategories.size() <= 0) &&
				clickedCategory.categoryType != CategoryType.TRENDING) {
			// Inside a sub-category level, the GIF screen gets the parent's encoded name; at the
			// top level it gets the clicked category's own encoded name. In both cases the clicked
			// category is passed along too.
			Fragments.replace(getFragmentManager(), R.id.fragment,
					GiphyFragment.newInstance(currentCategory != null ? currentCategory.nameEncoded :
							clickedCategory.nameEncoded, clickedCategory, false), null,
					R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right, true);
		} else { //will show sub-categories list
			changeCategory(clickedCategory);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the injected view fields so that the retained instance does not keep the
		// destroyed views.
		ButterKnife.reset(this);
	}

	@Override
	public boolean onBackPressed() {
		boolean result;
		// Inside a sub-category level, back returns to the top level and gives false; at the top
		// level it empties the grid, blanks the title, sets canGoBack and gives true.
		if (currentCategory != null) {
			changeCategory(null); //show first level
			result = false;
		} else {
			currentCategory = null;
			categoriesAdapter.clear();
			updateActionBarTitle("");
			canGoBack = true;
			result = true;
		}

		return result;
	}

	@Override
	public void onRestart() {

	}
}
