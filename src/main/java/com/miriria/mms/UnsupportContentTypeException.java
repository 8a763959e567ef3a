package com.miriria.mms;

/**
 * Thrown when the content type is not supported.
 */
public final class UnsupportContentTypeException extends ContentRestrictionException {
    public UnsupportContentTypeException(String msg) {
        super(msg);
    }
}
