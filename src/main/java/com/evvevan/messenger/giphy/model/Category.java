/*
 * Gson-mapped model of a GIF category, holding its nested subcategories and a sample GIF; the
 * constructor lets code build a category locally and tag it with a CategoryType.
 */
package com.evvevan.messenger.giphy.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Category implements Serializable {

    @SerializedName("name")
    public String name;

    @SerializedName("name_encoded")
    public String nameEncoded;

    @SerializedName("subcategories")
    public List<Category> subCategories;

    @SerializedName("gif")
    public GiphyItem gif;

    public CategoryType categoryType;

    public Category(String name, CategoryType categoryType) {
        this.name = name;
        this.categoryType = categoryType;
        // A locally built category has no separate encoded form, so nameEncoded repeats the name.
        this.nameEncoded = name;
    }
}
