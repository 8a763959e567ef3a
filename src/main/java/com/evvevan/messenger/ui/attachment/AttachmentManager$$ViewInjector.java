/*
 * Looks up each attachment-menu view in the source by its id and stores it in the matching
 * AttachmentManager field, casting it to that field's type. Six menu buttons are also hooked to
 * the manager's pick methods through debouncing click listeners. AttachmentManager.updateLinks
 * reaches inject through ButterKnife.inject, so rebinding to a new layout overwrites every field
 * in one pass. reset sets all ten fields back to null.
 */
package com.evvevan.messenger.ui.attachment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.evvevan.messenger.R;

public class AttachmentManager$$ViewInjector<T extends AttachmentManager> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails, with the description string in its message, when the id is not in
    // the source, so every view listed here must exist in the layout. attachmentMenu is stored as
    // a plain View, so it needs no cast.
    view = (View) finder.findRequiredView(source, R.id.attachment_menu, "field 'attachmentMenu'");
    target.attachmentMenu = view;
    view = (View) finder.findRequiredView(source, R.id.attachment_container, "field 'attachmentContainer'");
    target.attachmentContainer = finder.castView(view, R.id.attachment_container, "field 'attachmentContainer'");
    view = (View) finder.findRequiredView(source, R.id.attachment_gallery, "field 'attachFromGallery' and method 'attachPicture'");
    target.attachFromGallery = finder.castView(view, R.id.attachment_gallery, "field 'attachFromGallery'");
    // DebouncingOnClickListener drops repeated clicks that arrive in quick succession, so a double
    // tap does not launch the same picker twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        // target is captured as final, so the listener always calls the manager that was injected,
        // whatever views it is later rebound to.
        target.attachPicture();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.attachment_photo, "field 'attachTakePhoto' and method 'attachPhoto'");
    target.attachTakePhoto = finder.castView(view, R.id.attachment_photo, "field 'attachTakePhoto'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.attachPhoto();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.attachment_video, "field 'attachTakeVideo' and method 'attachVideo'");
    target.attachTakeVideo = finder.castView(view, R.id.attachment_video, "field 'attachTakeVideo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.attachVideo();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.attachment_audio, "field 'attachRecordAudio' and method 'attachAudio'");
    target.attachRecordAudio = finder.castView(view, R.id.attachment_audio, "field 'attachRecordAudio'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.attachAudio();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.attachment_gif, "field 'attachGif' and method 'attachGif'");
    target.attachGif = finder.castView(view, R.id.attachment_gif, "field 'attachGif'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.attachGif();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.attachment_contact, "field 'attachContact' and method 'attachContact'");
    target.attachContact = finder.castView(view, R.id.attachment_contact, "field 'attachContact'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.attachContact();
      }
    });
    // The dictaphone and its countdown text get no click handler here; the manager shows them and
    // feeds them itself while audio is recorded.
    view = (View) finder.findRequiredView(source, R.id.dictaphone, "field 'dictaphone'");
    target.dictaphone = finder.castView(view, R.id.dictaphone, "field 'dictaphone'");
    view = (View) finder.findRequiredView(source, R.id.dictaphone_time_remaining, "field 'timeRemaining'");
    target.timeRemaining = finder.castView(view, R.id.dictaphone_time_remaining, "field 'timeRemaining'");
  }

  /**
   * Clears every reference that inject set, so the target no longer holds views from the old
   * layout.
   */
  @Override public void reset(T target) {
    target.attachmentMenu = null;
    target.attachmentContainer = null;
    target.attachFromGallery = null;
    target.attachTakePhoto = null;
    target.attachTakeVideo = null;
    target.attachRecordAudio = null;
    target.attachGif = null;
    target.attachContact = null;
    target.dictaphone = null;
    target.timeRemaining = null;
  }
}
