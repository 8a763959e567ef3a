/*
 * Edits the slideshow it holds: it inserts and removes slides and adds images, videos, audio and
 * vCards to a given slide. Slides are capped at MAX_SLIDE_NUM, and media are refused once the
 * message would outgrow MmsConfig's maximum size. setSlideshow lets one editor be pointed at a new
 * model.
 */
package com.miriria.mms.ui;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;
import com.miriria.mms.ExceedMessageSizeException;
import com.miriria.mms.MmsConfig;
import com.miriria.mms.model.AudioModel;
import com.miriria.mms.model.ImageModel;
import com.miriria.mms.model.MediaModel;
import com.miriria.mms.model.SlideModel;
import com.miriria.mms.model.SlideshowModel;
import com.miriria.mms.model.VcardModel;
import com.miriria.mms.model.VideoModel;

/**
 * Adds, removes and changes the slides and media of a slideshow within the MMS limits.
 */
public class SlideshowEditor {
    private static final int MAX_SLIDE_NUM = 10;

    private final Context mContext;
    private SlideshowModel mModel;

    public SlideshowEditor(Context context, SlideshowModel model) {
        mContext = context;
        mModel = model;
    }

    public void setSlideshow(SlideshowModel model) {
        mModel = model;
    }

    public boolean addNewSlide() {
        // Appends, since the current size is the position just after the last slide.
        return addNewSlide(mModel.size());
    }

    public boolean addNewSlide(int position) {
        // With ten slides already present, another insert returns false and leaves the model
        // unchanged.
        if (mModel.size() >= MAX_SLIDE_NUM) {
            return false;
        }
        mModel.add(position, new SlideModel(mModel));
        return true;
    }

    public boolean addSlide(int position, SlideModel slide) {
        if (mModel.size() >= MAX_SLIDE_NUM) {
            return false;
        }
        mModel.add(position, slide);
        return true;
    }

    public void removeSlide(int position) {
        mModel.remove(position);
    }

    public void changeImage(int position, Uri newImage) throws MmsException {
        // Images and videos are both placed in the layout's image region.
        change(position, new ImageModel(mContext, newImage, mModel.getLayout().getImageRegion()));
    }

    public void changeVideo(int position, Uri newVideo) throws MmsException {
        change(position, new VideoModel(mContext, newVideo, mModel.getLayout().getImageRegion()));
    }

    public void changeAudio(int position, Uri newAudio) throws MmsException {
        change(position, new AudioModel(mContext, newAudio));
    }

    public void changeVcard(int position, Uri newVcard) throws MmsException {
        change(position, new VcardModel(mContext, newVcard));
    }

    private void change(int position, MediaModel media) {
        // For example, with a 300 KB limit, a message already at 250 KB and a 60 KB clip, 310 KB
        // exceeds the limit. The exception is thrown and the slide keeps its media.
        if (mModel.getCurrentMessageSize() + media.getMediaSize() > MmsConfig.getMaxMessageSize()) {
            throw new ExceedMessageSizeException("Exceed message size limitation");
        }
        mModel.get(position).add(media);
    }
}
