package com.miriria.mms.model;

/**
 * A named region of the slide layout.
 */
public class RegionModel extends Model {
    private final String mRegionId;

    public RegionModel(String regionId) {
        mRegionId = regionId;
    }

    public String getRegionId() {
        return mRegionId;
    }
}
