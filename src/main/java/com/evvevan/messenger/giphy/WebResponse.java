/*
 * Holds one Giphy API reply: Gson fills meta, data and pagination from the JSON fields of the same
 * names, while retrofitError is set only by the error constructor, so a non-null retrofitError
 * marks a failed request.
 */
package com.evvevan.messenger.giphy;

import com.google.gson.annotations.SerializedName;
import com.evvevan.messenger.giphy.model.Meta;
import com.evvevan.messenger.giphy.model.Pagination;

import java.io.Serializable;

import retrofit.RetrofitError;

public class WebResponse<T> implements Serializable {

	@SerializedName("meta")
	public Meta meta;

	@SerializedName("data")
	public T data;

	@SerializedName("pagination")
	public Pagination pagination;

	public RetrofitError retrofitError;

	public WebResponse(){}

	public WebResponse(RetrofitError retrofitError) {
		this.retrofitError = retrofitError;
	}
}
