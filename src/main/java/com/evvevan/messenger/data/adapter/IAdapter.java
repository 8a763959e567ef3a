/*
 * Common contract for turning one model object into ContentValues for a single insert.
 */
package com.evvevan.messenger.data.adapter;

import android.content.ContentValues;

public interface IAdapter<T> {

    public ContentValues adapt(T item);

}
