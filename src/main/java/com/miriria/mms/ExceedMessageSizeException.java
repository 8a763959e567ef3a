package com.miriria.mms;

/**
 * Thrown when the message would exceed the size limit.
 */
public final class ExceedMessageSizeException extends ContentRestrictionException {
    /**
     * A ContentRestrictionException, so handlers of that exception catch this one too.
     */
    public ExceedMessageSizeException(String msg) {
        super(msg);
    }
}
