/*
 * Holds one slide's parts in a list and keeps at most one part per concrete class through add. The
 * typed getters and has-checks all search by exact class.
 */
package com.miriria.mms.model;

import java.util.ArrayList;

/**
 * One slide: at most one text, image, video, audio and vCard each.
 */
public class SlideModel extends Model {
    private final ArrayList<MediaModel> mMedia = new ArrayList<MediaModel>();

    /**
     * The slideshow argument is not kept.
     */
    public SlideModel(SlideshowModel slideshow) {
    }

    /**
     * Adds the media, replacing one of the same kind.
     */
    public void add(MediaModel media) {
        // A null part is ignored rather than stored.
        if (media == null) {
            return;
        }
        MediaModel old = find(media.getClass());
        // The old part is removed before appending, so the replacement moves to the end of the
        // list instead of taking the old part's position.
        if (old != null) {
            mMedia.remove(old);
        }
        mMedia.add(media);
    }

    ArrayList<MediaModel> getMedia() {
        return mMedia;
    }

    @SuppressWarnings("unchecked")
    private <T extends MediaModel> T find(Class<T> type) {
        for (MediaModel media : mMedia) {
            // Compares exact classes, not instanceof, so a subclass instance is not found by the
            // getter for its parent class.
            if (media.getClass() == type) {
                return (T) media;
            }
        }
        return null;
    }

    public boolean hasText() {
        return getText() != null;
    }

    public boolean hasImage() {
        return getImage() != null;
    }

    public boolean hasVideo() {
        return getVideo() != null;
    }

    public boolean hasAudio() {
        return getAudio() != null;
    }

    public boolean hasVcard() {
        return getVcard() != null;
    }

    public TextModel getText() {
        return find(TextModel.class);
    }

    public ImageModel getImage() {
        return find(ImageModel.class);
    }

    public VideoModel getVideo() {
        return find(VideoModel.class);
    }

    public AudioModel getAudio() {
        return find(AudioModel.class);
    }

    public VcardModel getVcard() {
        return find(VcardModel.class);
    }
}
