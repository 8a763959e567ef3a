package com.miriria.mms.model;

/**
 * Slide layout: an image region and a text region.
 */
public class LayoutModel extends Model {
    /**
     * Fixed for the layout's life; every image or video part built from a PDU body gets this same
     * region.
     */
    private final RegionModel mImageRegion = new RegionModel();
    private final RegionModel mTextRegion = new RegionModel();

    public RegionModel getImageRegion() {
        return mImageRegion;
    }

    public RegionModel getTextRegion() {
        return mTextRegion;
    }
}
