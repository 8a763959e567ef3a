package com.miriria.mms.model;

/**
 * A region of the slide layout.
 */
public class RegionModel extends Model {
}
