package com.miriria.mms;

/**
 * Thrown when the image resolution is out of range.
 */
public final class ResolutionException extends ContentRestrictionException {
    public ResolutionException(String msg) {
        super(msg);
    }
}
