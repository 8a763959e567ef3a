package com.evvevan.messenger.ui.fragment;

/**
 * interface used for initialisation loaders.
 */
public interface LoaderInitializer {

    /**
     * init loader
     *
     * @param loaderId - id of implementing loader
     */
    void initLoader(int loaderId);

    /**
     * reload loader
     *
     * @param loaderId - id of implementing loader
     */
    void restartLoader(int loaderId);
}
