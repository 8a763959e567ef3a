/*
 * Receives a loaded item of type T together with any Throwable raised while loading it.
 */
package com.miriria.mms.util;

public interface ItemLoadedCallback<T> {
   void onItemLoaded(T item, Throwable exception);
}
