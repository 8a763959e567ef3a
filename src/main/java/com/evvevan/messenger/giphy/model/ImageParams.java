/*
 * One rendered variant of a GIF as mapped by Gson: its URL, its dimensions as strings, its byte
 * size and optional MP4 and WebP links. Variants sort by size.
 */
package com.evvevan.messenger.giphy.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ImageParams implements Serializable, Comparable<ImageParams> {

    @SerializedName("url")
    public String url;

    @SerializedName("width")
    public String width;

    @SerializedName("height")
    public String height;

    @SerializedName("size")
    public long size;

    @SerializedName("mp4")
    public String mp4;

    @SerializedName("mp4_size")
    public String mp4Size;

    @SerializedName("webp")
    public String webp;

    @SerializedName("webp_size")
    public String webpSize;

    /**
     * The comparison is reversed, so larger sizes sort first; sizes 100 and 500 order as 500, 100.
     */
    @Override
    public int compareTo(@NonNull ImageParams another) {
        return (Long.valueOf(another.size).compareTo(size));
    }
}
