/*
 * Runs Giphy requests and reports each result as a local broadcast instead of returning it. init
 * must run first, since it stores the application context used for broadcasting and builds the
 * Retrofit client that every load method calls. Each request maps to one ACTION_ string, and
 * success and failure both send that action with a WebResponse under EXTRA_RESPONSE; a failure
 * carries the RetrofitError and no data. Category lists are cached through CacheProvider, so
 * repeated calls for the same name answer from memory without a network request.
 */
package com.evvevan.messenger.giphy;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvevan.messenger.R;
import com.evvevan.messenger.giphy.model.Category;
import com.evvevan.messenger.giphy.model.GiphyItem;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;

import java.util.List;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GiphyApiManager {

    public final static String ACTION_LOAD_CATEGORIES = "action_load_categories";
    public final static String ACTION_LOAD_CATEGORY = "action_load_category";
	public final static String ACTION_SEARCH = "action_search";
	public final static String ACTION_LOAD_TRENDING = "action_load_trending";
	public final static String ACTION_LOAD_SUBCATEGORY_GIFS = "action_load_subcategory_gifs";

    public final static String EXTRA_RESPONSE = "extra_response";

    private static Context sContext;

	private static GiphyApiInterface sApiInterface;
	/**
	 * Both values are read from string resources when the class is first loaded, which can be
	 * before init runs.
	 */
	private static final String ENDPOINT = Res.getString(R.string.url_giphy);
	private static final String API_KEY = Res.getString(R.string.giphy_api_key);

  public static void init(Application application) {
    sContext = application;
    setupApiInterface();
  }

	private static void setupApiInterface() {
		final RequestInterceptor requestInterceptor = new RequestInterceptor() {
			@Override
			public void intercept(RequestFacade request) {
				// Every request carries a JSON Content-Type header.
				request.addHeader("Content-Type", "application/json");
			}
		};
		final RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(ENDPOINT)
				.setLogLevel(Utils.isDebug() ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
				.setRequestInterceptor(requestInterceptor)
				.build();

		sApiInterface = restAdapter.create(GiphyApiInterface.class);
	}

	public static void loadTrending(Integer limit, Integer offset) {
		sApiInterface.trending(limit, offset, null, API_KEY, new Callback<WebResponse<List<GiphyItem>>>() {
			@Override
			public void success(WebResponse<List<GiphyItem>> listWebResponse, Response response) {
				sendBroadcast(ACTION_LOAD_TRENDING, listWebResponse);
			}

			@Override
			public void failure(RetrofitError error) {
				// Failures broadcast the same action as success, so a receiver listens for one
				// action and tells the outcomes apart by retrofitError.
				sendBroadcast(ACTION_LOAD_TRENDING, new WebResponse<List<GiphyItem>>(error));
			}
		});
	}

  public static void loadCategories() {
    // The empty string is the cache key for the top-level category list, kept apart from the named
    // categories that loadCategory caches.
    List<Category> cachedCategory = CacheProvider.getCachedCategory("");
    if (cachedCategory != null && cachedCategory.size() > 0){
      // A cache hit broadcasts at once with only data set; meta and pagination stay null.
      sendCachedResponse(ACTION_LOAD_CATEGORIES, cachedCategory);
    } else {
      sApiInterface.categories(API_KEY, new Callback<WebResponse<List<Category>>>() {
        @Override
        public void success(WebResponse<List<Category>> listWebResponse, Response response) {
          // The broadcast goes out before caching, and an empty or missing list is not cached, so
          // the next call asks the network again.
          sendBroadcast(ACTION_LOAD_CATEGORIES, listWebResponse);
          if (listWebResponse.data != null && listWebResponse.data.size() > 0){
            CacheProvider.cacheCategory("", listWebResponse.data);
          }
        }

        @Override
        public void failure(RetrofitError error) {
          sendBroadcast(ACTION_LOAD_CATEGORIES, new WebResponse<List<Category>>(error));
        }
      });
    }
  }

  public static void loadCategory(final String name) {
    List<Category> categories = CacheProvider.getCachedCategory(name);
    if (categories != null && categories.size() > 0) {
      sendCachedResponse(ACTION_LOAD_CATEGORY, categories);
    } else {
      sApiInterface.category(name, API_KEY, new Callback<WebResponse<List<Category>>>() {
        @Override
        public void success(WebResponse<List<Category>> listWebResponse, Response response) {
          sendBroadcast(ACTION_LOAD_CATEGORY, listWebResponse);
          if (listWebResponse != null && listWebResponse.data != null &&
              listWebResponse.data.size() > 0) {
            // name is final so this callback can still use it as the cache key after the request
            // returns.
            CacheProvider.cacheCategory(name, listWebResponse.data);
          }
        }

        @Override
        public void failure(RetrofitError error) {
          sendBroadcast(ACTION_LOAD_CATEGORY, new WebResponse<List<Category>>(error));
        }
      });
    }
  }

  public static void loadSubcategoryGifs(String category, String subCategory, Integer limit, Integer offset) {
		// Unlike the category loads, gif lists from here, trending and search are never cached, so
		// each page fetched with limit and offset goes to the network.
		sApiInterface.getGifsForCategory(category, subCategory, limit, offset, API_KEY,
				new Callback<WebResponse<List<GiphyItem>>>() {
					@Override
					public void success(WebResponse<List<GiphyItem>> listWebResponse, Response response) {
						sendBroadcast(ACTION_LOAD_SUBCATEGORY_GIFS, listWebResponse);
					}

					@Override
					public void failure(RetrofitError error) {
						sendBroadcast(ACTION_LOAD_SUBCATEGORY_GIFS, new WebResponse<List<GiphyItem>>(error));
					}
				});
	}

  public static void search(String searchQuery, Integer limit, Integer offset) {
    sApiInterface.search(searchQuery, limit, offset, null, API_KEY, new Callback<WebResponse<List<GiphyItem>>>() {
      @Override
      public void success(WebResponse<List<GiphyItem>> listWebResponse, Response response) {
        sendBroadcast(ACTION_SEARCH, listWebResponse);
      }

      @Override
      public void failure(RetrofitError error) {
        sendBroadcast(ACTION_SEARCH, new WebResponse<List<GiphyItem>>(error));
      }
    });
  }


  private static <T> void sendCachedResponse(String action, T cachedItem) {
    // Wraps a cached list so receivers get the same WebResponse shape as from a network reply.
    WebResponse<T> webResponse = new WebResponse<T>();
    webResponse.data = cachedItem;
    sendBroadcast(action, webResponse);
  }

  private static void sendBroadcast(String action, WebResponse webResponse) {
    // LocalBroadcastManager delivers only within this app's process, and it relies on the context
    // stored by init.
    LocalBroadcastManager.getInstance(sContext).sendBroadcast(createBroadcast(action, webResponse));
  }

  private static <T> Intent createBroadcast(String action, WebResponse<T> webResponse) {
    Intent intent = new Intent(action);
    // Stored through the Serializable overload of putExtra, which WebResponse implements.
    intent.putExtra(EXTRA_RESPONSE, webResponse);
    return intent;
  }
}
