package com.miriria.mms.model;

/**
 * The interface implemented by observers and called on model changes.
 */
public interface IModelChangedObserver {
    /**
     * Called on model change
     *
     * @param model
     *            model that changed
     */
    public void onModelChanged(Model model, boolean dataChanged);
}
