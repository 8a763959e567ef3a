/*
 * Gson-mapped description of one GIF result: identifiers, links, rating, timestamps kept as raw
 * strings, tag lists and the set of rendered variants in images. getUrlForMms leaves the choice of
 * variant to Images.
 */
package com.evvevan.messenger.giphy.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GiphyItem implements Serializable {

    @SerializedName("type")
    public String type;

    @SerializedName("id")
    public String id;

    @SerializedName("url")
    public String url;

    @SerializedName("bitly_url")
    public String bitlyUrl;

    @SerializedName("bitly_gif_url")
    public String bitlyGifUrl;

    @SerializedName("embed_url")
    public String embedUrl;

    @SerializedName("username")
    public String userName;

    @SerializedName("source")
    public String source;

    @SerializedName("rating")
    public String rating;

    @SerializedName("caption")
    public String caption;

    @SerializedName("content_url")
    public String contentUrl;

    @SerializedName("import_datetime")
    public String importDateTime;

    @SerializedName("trending_datetime")
    public String trendingDateTime;

    @SerializedName("images")
    public Images images;

    @SerializedName("tags")
    public List<String> tags;

    @SerializedName("featured_tags")
    public List<String> featuredTags;

    /**
     * Returns null when the response had no images object. Otherwise it returns what
     * Images.getUrlForMms picks, which can itself be null if no variant fits under the size cap.
     */
    @Nullable
    public String getUrlForMms() {
        return images != null ? images.getUrlForMms() : null;
    }
}
