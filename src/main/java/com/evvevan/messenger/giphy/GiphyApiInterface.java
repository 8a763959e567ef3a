/*
 * Declares the Giphy REST calls as a Retrofit interface that GiphyApiManager turns into an
 * implementation. Every method returns void and hands the parsed WebResponse, or the error, to the
 * given Callback. The API key, limit, offset and rating travel as query parameters, while names in
 * braces are filled into the path.
 */
package com.evvevan.messenger.giphy;

import com.evvevan.messenger.giphy.model.Category;
import com.evvevan.messenger.giphy.model.GiphyItem;
import com.evvevan.messenger.giphy.model.Images;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface GiphyApiInterface {

	@GET("/v1/gifs/trending")
	void trending(@Query("limit") Integer limit, @Query("offset") Integer offset, @Query("rating") String rating,
	              @Query("api_key") String apiKey, Callback<WebResponse<List<GiphyItem>>> callback);

	@GET("/v1/gifs/categories")
	void categories( @Query("api_key") String apiKey, Callback<WebResponse<List<Category>>> callback);

	@GET("/v1/gifs/categories/{name}")
	void category(@Path("name") String category, @Query("api_key") String apiKey, Callback<WebResponse<List<Category>>> callback);

	/**
	 * Both path segments come from the arguments, e.g. category animals and subcategory cats
	 * request /v1/gifs/categories/animals/cats.
	 */
	@GET("/v1/gifs/categories/{category}/{subcategory}")
	void getGifsForCategory(@Path("category") String category, @Path("subcategory") String subCategory,
	                        @Query("limit") Integer limit, @Query("offset") Integer offset, @Query("api_key") String apiKey,
	                        Callback<WebResponse<List<GiphyItem>>> callback);

  @GET("/v1/gifs/search")
  void search(@Query("q") String searchQuery, @Query("limit") Integer limit, @Query("offset") Integer offset,
                       @Query("rating") String rating, @Query("api_key") String apiKey, Callback<WebResponse<List<GiphyItem>>> callback);

  /**
   * Unlike the list calls, random and translate deliver a single object, Images for random and one
   * GiphyItem for translate.
   */
  @GET("/v1/gifs/random")
  void random(@Query("tag") String tags, @Query("rating") String rating, @Query("api_key") String apiKey,
              Callback<WebResponse<Images>> callback);

  @GET("/v1/gifs/translate")
  void translate(@Query("s") String s, @Query("rating") String rating, @Query("api_key") String apiKey,
              Callback<WebResponse<GiphyItem>> callback);

  @GET("/v1/gifs/{gif_id}")
  void getById(@Path("gif_id") String gifId, @Query("api_key") String apiKey, Callback<WebResponse<GiphyItem>> callback);

  @GET("/v1/gifs")
  void getByIds(@Query("ids") String gifId, @Query("api_key") String apiKey, Callback<WebResponse<List<GiphyItem>>> callback);
}
