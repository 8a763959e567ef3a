package com.miriria.mms;

/**
 * Thrown when content can't be added to a slideshow.
 */
public class ContentRestrictionException extends RuntimeException {
    /**
     * Unchecked, so code that adds content need not declare it. The subclasses give the reason.
     */
    public ContentRestrictionException(String msg) {
        super(msg);
    }
}
