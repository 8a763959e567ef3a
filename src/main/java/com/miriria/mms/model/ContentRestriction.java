package com.miriria.mms.model;

import android.content.ContentResolver;

import com.miriria.mms.ContentRestrictionException;

/**
 * A class to allow restricting content that can be added to a slide show.
 */
public interface ContentRestriction {
    /**
     * Check if attaching the image is restricted.
     *
     * @param contentType
     * @throws ContentRestrictionException
     *             when the content type isn't accepted
     */
    public void checkImageContentType(String contentType)
            throws ContentRestrictionException;

    /**
     * Check if the restricted image resolution is in the range
     *
     * @param widthPx
     * @param heightPx
     * @throws ContentRestrictionException
     */
    public void checkResolution(int widthPx, int heightPx)
            throws ContentRestrictionException;

    /**
     * Check if the restricted audio file is accept
     *
     * @param contentType
     * @throws ContentRestrictionException
     */
    public void checkAudioContentType(String contentType)
            throws ContentRestrictionException;

    /**
     * Check if the restricted video file is accept
     *
     * @param contentType
     * @throws ContentRestrictionException
     */
    public void checkVideoContentType(String contentType)
            throws ContentRestrictionException;

    /**
     * Check if increasing the size will put the slide show over the limit
     *
     * @param increaseSize
     * @param currentSize
     * @throws ContentRestrictionException
     */
    public void checkMessageSize(int increaseSize, int currentSize,
            ContentResolver resolver) throws ContentRestrictionException;
}
