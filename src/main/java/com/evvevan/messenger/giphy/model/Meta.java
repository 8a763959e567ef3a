/*
 * Gson-mapped status block of a response: a numeric status code and its message.
 */
package com.evvevan.messenger.giphy.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Meta implements Serializable {

    @SerializedName("status")
    public int status;

    @SerializedName("msg")
    public String message;
}
