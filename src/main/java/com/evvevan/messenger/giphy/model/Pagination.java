/*
 * Gson-mapped paging data of a list response: the total number of matches, how many were returned,
 * and the starting offset.
 */
package com.evvevan.messenger.giphy.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Pagination implements Serializable {

    @SerializedName("total_count")
    public int totalCount;

    @SerializedName("count")
    public int count;

    @SerializedName("offset")
    public int offset;
}
