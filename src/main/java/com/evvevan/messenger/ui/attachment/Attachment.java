/*
 * Describes one attachment of a given kind (image, audio, video, contact, GIF or vCard) together
 * with the content URI it points at. createThumbnail fills an ImageView according to the kind, and
 * sendViewIntent opens the URI in another app with a matching MIME type. getSize measures the
 * backing file, and toMmsModel wraps the URI in the matching MMS media model. Only the type and
 * the URI travel through a Parcel, written and read in the same order; the animated flag stays
 * local.
 */
package com.evvevan.messenger.ui.attachment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.mms.MmsException;
import com.miriria.mms.model.AudioModel;
import com.miriria.mms.model.ImageModel;
import com.miriria.mms.model.MediaModel;
import com.miriria.mms.model.VcardModel;
import com.miriria.mms.model.VideoModel;
import com.miriria.mms.util.ItemLoadedCallback;
import com.miriria.mms.util.ThumbnailManager;
import com.evvevan.messenger.R;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Attachment implements Parcelable {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({IMAGE, AUDIO, VIDEO, CONTACT, GIF, VCARD})
    public @interface Type {

    }

    public static final int IMAGE = 0;
    public static final int AUDIO = 1;
    public static final int VIDEO = 2;
    public static final int CONTACT = 3;
    public static final int GIF = 4;
    public static final int VCARD = 5;

    private int type;
    private Uri uri;
    private boolean wasAnimated = false;

    public Attachment(@Type final int type) {
        this.type = type;
    }

    /**
     * Reads the type and then the URI, the order writeToParcel writes them; an int outside the six
     * cases leaves type at its default 0, which is IMAGE.
     */
    private Attachment(final Parcel in) {
        int attachmentType = in.readInt();
        switch (attachmentType) {
            case IMAGE:
                this.type = IMAGE;
                break;
            case AUDIO:
                this.type = AUDIO;
                break;
            case VIDEO:
                this.type = VIDEO;
                break;
            case CONTACT:
                this.type = CONTACT;
                break;
            case GIF:
                this.type = GIF;
                break;
            case VCARD:
                this.type = VCARD;
                break;
        }
        // wasAnimated is not read here, so an unparcelled copy starts with it false.
        this.uri = in.readParcelable(ClassLoader.getSystemClassLoader());
    }

    /*
    Getters and setters
     */


    @Type
    public int getType() {
        return type;
    }

    public void setUri(final Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean wasAnimated() {
        return wasAnimated;
    }

    public void setWasAnimated(final boolean wasAnimated) {
        this.wasAnimated = wasAnimated;
    }

    /*
    Declared methods
     */

    public void createThumbnail(final ImageView thumbnailHolder) {
        // AUDIO, CONTACT and VCARD match no case, so the view is left unchanged.
        switch (type) {
            case IMAGE:
                // set thumbnail in background
                createThumbnailFromImageAsync(thumbnailHolder);
                break;
            case VIDEO:
                createThumbnailForVideo(thumbnailHolder);
                break;
            case GIF:
                setGifAsThumbnail(thumbnailHolder);
                break;
        }
    }

    private void createThumbnailFromImageAsync(final ImageView thumbnailHolder) {
        // Shows the placeholder while loading, caches both the source and the resized result on
        // disk, scales the image to fit inside the view and skips the fade-in.
        Glide.with(thumbnailHolder.getContext()).load(uri)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.bg_attachment_placeholder)
                .fitCenter()
                .dontAnimate()
                .into(thumbnailHolder);
    }

    private void createThumbnailForVideo(final ImageView thumbnailHolder) {
        try {
            VideoModel videoModel = new VideoModel(Utils.getApp(), uri, null);
            // On a loaded bitmap the view is resized to its pixel size, the frame becomes its
            // background and a play icon its image. Any other result falls back to the generic
            // video drawable, as does a failed model build below.
            videoModel.loadThumbnailBitmap(new ItemLoadedCallback() {
                @Override
                public void onItemLoaded(final Object result, final Throwable exception) {
                    if (result instanceof ThumbnailManager.ImageLoaded) {
                        ThumbnailManager.ImageLoaded thumbnail = (ThumbnailManager.ImageLoaded) result;
                        BitmapDrawable thumbBackground = new BitmapDrawable(Res.get(), thumbnail.mBitmap);
                        ViewGroup.LayoutParams params = thumbnailHolder.getLayoutParams();
                        params.height = thumbnail.mBitmap.getHeight();
                        params.width = thumbnail.mBitmap.getWidth();
                        thumbnailHolder.setLayoutParams(params);
                        setViewBackground(thumbnailHolder, thumbBackground);

                        // set play video button
                        thumbnailHolder.setImageDrawable(Res.getDrawable(R.drawable.fg_play_button));
                    } else {
                        thumbnailHolder.setImageDrawable(Res.getDrawable(R.drawable.bg_attachment_video));
                    }
                }
            });
        } catch (MmsException e) {
            L.e(e);
            thumbnailHolder.setImageDrawable(Res.getDrawable(R.drawable.bg_attachment_video));
        }
    }

    private void setGifAsThumbnail(final ImageView thumbnailHolder) {
        // Caches only the original data on disk, and unlike the image path applies no fitCenter.
        Glide.with(thumbnailHolder.getContext()).load(uri)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.drawable.bg_attachment_placeholder)
                .dontAnimate()
                .into(thumbnailHolder);
    }

    public void sendViewIntent(@NonNull final Activity context) {
        // Does nothing for a missing URI or a contact; the read grant lets the viewing app open a
        // content URI it has no permission of its own for.
        if (uri != null && type != CONTACT) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, getMimeType());
            context.startActivity(intent);
        }
    }

    /**
     * Images and GIFs share a wildcard type; any value outside the six kinds throws.
     */
    private String getMimeType() {
        String mimeType;
        switch (type) {
            case IMAGE:
                mimeType = "image/*";
                break;
            case GIF:
                mimeType = "image/*";
                break;
            case AUDIO:
                mimeType = "audio/*";
                break;
            case VIDEO:
                mimeType = "video/*";
                break;
            case CONTACT:
                mimeType = "";
                break;
            case VCARD:
                mimeType = "text/x-vCard";
                break;
            default:
                throw new IllegalStateException("Unknown attachment type " + type);
        }
        return mimeType;
    }

    public long getSize() {
        long size = 0;
        // Stays 0 when the URI resolves to no path; File.length also gives 0 for a file that does
        // not exist.
        String path = AttachmentManager.getFilePathFromUri(uri);
        if (path != null) {
            File file = new File(path);
            size = file.length();
        }
        return size;
    }

    @Nullable
    public MediaModel toMmsModel(Context context) {
        // Null for CONTACT, and for any kind whose model constructor throws MmsException, which is
        // logged.
        MediaModel model = null;
        try {
            switch (type) {
                case IMAGE:
                case GIF:
                    model = new ImageModel(context, uri, null);
                    break;
                case VIDEO:
                    model = new VideoModel(context, uri, null);
                    break;
                case VCARD:
                    model = new VcardModel(context, uri);
                    break;
                case AUDIO:
                    model = new AudioModel(context, uri);
                    break;
            }
        } catch (MmsException e) {
            L.e(e);
        }
        return model;
    }


    /*
    Parcelable impl
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // This order must match the Parcel constructor.
        dest.writeInt(type);
        dest.writeParcelable(uri, 0);
    }

    /**
     * Parcelable requires this public static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(final Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(final int size) {
            return new Attachment[size];
        }
    };

    /*
    Static utils
     */

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setViewBackground(final View view, final Drawable bg) {
        // setBackground exists from API 16; older devices use the deprecated
        // setBackgroundDrawable, and @TargetApi keeps lint from flagging the newer call.
        if (Utils.hasJellyBean()) {
            view.setBackground(bg);
        } else {
            view.setBackgroundDrawable(bg);
        }
    }

}
