package com.evvevan.messenger.util.library;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Fragment transactions as the screens use them. A fragment added without a tag is tagged with
 * its class's simple name, so that {@link #getByTag(FragmentManager, Class)} finds it.
 */
public final class Fragments {

    private Fragments() {}

    public static void replace(FragmentManager fm, int containerId, Fragment fragment, String tag) {
        replace(fm, containerId, fragment, tag, false);
    }

    public static void replace(FragmentManager fm, int containerId, Fragment fragment, String tag, boolean addToBackStack) {
        replace(fm, containerId, fragment, tag, addToBackStack, null);
    }

    public static void replace(FragmentManager fm, int containerId, Fragment fragment, String tag, boolean addToBackStack,
                               String backStackName) {
        replace(fm, containerId, fragment, tag, 0, 0, 0, 0, 0, addToBackStack, backStackName);
    }

    public static void replace(FragmentManager fm, int containerId, Fragment fragment, String tag,
                               int enter, int exit, int popEnter, int popExit, boolean addToBackStack) {
        replace(fm, containerId, fragment, tag, 0, enter, exit, popEnter, popExit, addToBackStack, null);
    }

    public static void replace(FragmentManager fm, int containerId, Fragment fragment, String tag, int transitionStyle,
                               int enter, int exit, int popEnter, int popExit, boolean addToBackStack,
                               String backStackName) {
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(enter, exit, popEnter, popExit);
        transaction.setTransitionStyle(transitionStyle);
        transaction.replace(containerId, fragment, tag == null ? fragment.getClass().getSimpleName() : tag);
        if (addToBackStack) {
            transaction.addToBackStack(backStackName);
        }
        transaction.commitAllowingStateLoss();
    }

    public static boolean isFragmentAdded(Fragment fragment) {
        return fragment != null && fragment.isAdded();
    }

    public static Fragment getById(FragmentManager fm, int id) {
        return fm.findFragmentById(id);
    }

    public static Fragment getByTag(FragmentManager fm, String tag) {
        return fm.findFragmentByTag(tag);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T getByTag(FragmentManager fm, Class<T> cls) {
        return (T) fm.findFragmentByTag(cls.getSimpleName());
    }

    public static void popBackStack(FragmentManager fm) {
        fm.popBackStack();
    }

    public static void popBackStackImmediate(String name, FragmentManager fm) {
        fm.popBackStackImmediate(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
