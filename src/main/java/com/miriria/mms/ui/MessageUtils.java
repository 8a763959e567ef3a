/*
 * Static helpers for the MMS screens. They format message times relative to now, read an MMS
 * sender from the telephony store, show an OK-only error dialog, open a slide's media in another
 * app, and start the pickers and cameras that supply attachments. The picker and camera helpers
 * only launch the activity. The result comes back to the caller's onActivityResult under the given
 * request code, and the camera helpers have their output written to the scrap content URI rather
 * than returned in the intent.
 */
package com.miriria.mms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Telephony.Mms;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.google.android.mms.pdu_alt.PduHeaders;
import com.miriria.mms.TempFileProvider;
import com.miriria.mms.model.MediaModel;
import com.miriria.mms.model.SlideModel;
import com.miriria.mms.model.SlideshowModel;
import com.miriria.mms.MmsApp;

/**
 * Time stamps, MMS senders, error dialogs and the pickers and cameras attachments come from.
 */
public class MessageUtils {

    /**
     * The time for today's messages, the day and month for this year's, else the full date.
     */
    public static String formatTimeStampString(Context context, long when) {
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();
        int flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_CAP_AMPM;
        // Comparison is by calendar year and by day of the year in local time. A stamp from an
        // earlier year gets year and date, one from an earlier day of this year gets the date
        // alone, and one from today gets only the time.
        if (then.year != now.year) {
            flags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.yearDay != now.yearDay) {
            flags |= DateUtils.FORMAT_SHOW_DATE;
        } else {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context, when, flags);
    }

    /**
     * The sender's address of the stored MMS.
     */
    public static String getMmsAddress(long msgId) {
        String address = null;
        // The sender is kept in the message's addr sub-table and selected by the FROM address
        // type. The first row's address is returned, or null when the query fails or finds no row.
        Uri uri = ContentUris.withAppendedId(Mms.CONTENT_URI, msgId).buildUpon().appendPath("addr").build();
        Cursor c = MmsApp.getApplication().getContentResolver().query(uri, new String[]{Mms.Addr.ADDRESS},
                Mms.Addr.TYPE + "=" + PduHeaders.FROM, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                address = c.getString(0);
            }
            c.close();
        }
        return address;
    }

    public static void showErrorDialog(Activity activity, String title, String message) {
        // A dialog cannot be shown on a missing or finishing activity, so the call is dropped.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shows the media of the first slide in the app that views its type.
     */
    public static void viewSimpleSlideshow(Context context, SlideshowModel slideshow) {
        SlideModel slide = slideshow.get(0);
        // Picks the first kind present, in the order image, video, audio, vCard.
        MediaModel media = slide.hasImage() ? slide.getImage() : slide.hasVideo() ? slide.getVideo()
                : slide.hasAudio() ? slide.getAudio() : slide.getVcard();
        if (media == null) {
            return;
        }
        // The read grant lets the viewing app open the content URI, and the new-task flag lets a
        // non-activity context start it.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(media.getUri(), media.getContentType())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // nothing views this type
        }
    }

    public static void selectImageOrVideo(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"})
                .addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The photo is written to the scrap file.
     */
    public static void capturePicture(Activity activity, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, TempFileProvider.SCRAP_CONTENT_URI);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The video, at most sizeLimit bytes, is written to the scrap file.
     */
    public static void recordVideo(Activity activity, int requestCode, long sizeLimit) {
        // Quality 0 asks the camera for low quality, which keeps the recording small enough for a
        // message.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
                .putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimit)
                .putExtra(MediaStore.EXTRA_OUTPUT, TempFileProvider.SCRAP_CONTENT_URI);
        activity.startActivityForResult(intent, requestCode);
    }
}
