package com.evvevan.messenger.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pages the fragments of a list the caller owns; after the list changes every page is reported as
 * gone, so notifyDataSetChanged builds the pages again from the list.
 */
public class ViewPagerAdapter<T extends Fragment> extends FragmentStatePagerAdapter {

    private final List<T> fragments;

    public ViewPagerAdapter(FragmentManager fragmentManager, List<T> fragments) {
        super(fragmentManager);
        // The list is kept by reference; changes to it show after notifyDataSetChanged.
        this.fragments = fragments;
    }

    @Override
    public T getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, unchanged ones
        // too, so the pager follows the current list.
        return POSITION_NONE;
    }
}
