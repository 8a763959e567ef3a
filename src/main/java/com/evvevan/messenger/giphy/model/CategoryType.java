/*
 * Two kinds of category that a Category can be tagged with.
 */
package com.evvevan.messenger.giphy.model;

public enum CategoryType {
    ALL_CATEGORIES,
    TRENDING
}
