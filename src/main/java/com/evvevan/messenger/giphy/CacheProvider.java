/*
 * Keeps category lists in a static map for the life of the process, keyed by category name; a
 * missing key returns null, and caching a name again replaces its list.
 */
package com.evvevan.messenger.giphy;

import com.evvevan.messenger.giphy.model.Category;

import java.util.HashMap;
import java.util.List;

public class CacheProvider {

    private static HashMap<String, List<Category>> sCategories = new HashMap<>();

    public static List<Category> getCachedCategory(String categoryName) {
      return sCategories.get(categoryName);
    }

    public static void cacheCategory(String categoryName, List<Category> categories) {
      sCategories.put(categoryName, categories);
    }
}
