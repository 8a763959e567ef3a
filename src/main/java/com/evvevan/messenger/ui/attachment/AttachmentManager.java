/*
 * Keeps one process-wide manager for a conversation's attachment menu and the single attachment
 * pending for it. init either builds the instance or rebinds it to a new thread's views through
 * ButterKnife. The menu buttons start pickers, the camera, the dictaphone or fragments, and their
 * results come back through the on...Attached methods. Those methods build an Attachment, usually
 * check its size against the MMS limit, and call onAttachmentAdded to inflate and animate a
 * preview. The shared fields attachment, animator, needToShow and isKeyboardVisible tie the menu's
 * show and hide calls to keyboard size reports. convertToSlideShow turns the pending attachment
 * plus the typed text into a one-slide MMS slideshow.
 */
package com.evvevan.messenger.ui.attachment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.devspark.robototextview.widget.RobotoTextView;
import com.google.android.mms.ContentType;
import com.miriria.mms.MmsConfig;
import com.miriria.mms.model.SlideModel;
import com.miriria.mms.model.SlideshowModel;
import com.miriria.mms.model.TextModel;
import com.miriria.mms.model.VcardModel;
import com.miriria.mms.transaction.MessagingNotification;
import com.miriria.mms.ui.MessageUtils;
import com.miriria.mms.util.VCardManager;
import com.evvevan.messenger.R;
import com.evvevan.messenger.giphy.model.GiphyItem;
import com.evvevan.messenger.ui.emoji.SizeNotifierRelativeLayout;
import com.evvevan.messenger.ui.fragment.ContactsFragment;
import com.evvevan.messenger.ui.fragment.DrawingFragment;
import com.evvevan.messenger.ui.fragment.GiphyCategoriesFragment;
import com.evvevan.messenger.ui.fragment.ViewImageFragment;
import com.evvevan.messenger.ui.view.AudioPlayer;
import com.evvevan.messenger.ui.view.Dictaphone;
import com.evvevan.messenger.util.Animators;
import com.evvevan.messenger.util.Constants;
import com.evvevan.messenger.util.library.Fragments;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Toasts;
import com.evvevan.messenger.util.library.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Manager class for setting up, manipulating, and hiding the attachment menu and attachments.
 */


public class AttachmentManager implements SizeNotifierRelativeLayout.OnSizeChangeListener {
	/**
	 * The menu panel whose visibility isShowing reports and whose height show and animateHide
	 * animate.
	 */
	@InjectView(R.id.attachment_menu) View attachmentMenu;
	/**
	 * Holds at most one preview, because onAttachmentAdded removes all children before it adds
	 * one.
	 */
	@InjectView(R.id.attachment_container) LinearLayout attachmentContainer;

	@InjectView(R.id.attachment_gallery) RobotoTextView attachFromGallery;
	@InjectView(R.id.attachment_photo) RobotoTextView attachTakePhoto;
	@InjectView(R.id.attachment_video) RobotoTextView attachTakeVideo;
	@InjectView(R.id.attachment_audio) RobotoTextView attachRecordAudio;
	@InjectView(R.id.attachment_gif) RobotoTextView attachGif;
	@InjectView(R.id.attachment_contact) RobotoTextView attachContact;

	/**
	 * Shown in place of the six buttons while isAudioRecording is set.
	 */
	@InjectView(R.id.dictaphone) Dictaphone dictaphone;
	@InjectView(R.id.dictaphone_time_remaining) TextView timeRemaining;


	/**
	 * The single pending attachment; null means there is none. onGiphyAttached and both
	 * onVCardAttached methods ignore new items while it is set, but the image, photo, video and
	 * audio handlers overwrite it.
	 */
	private Attachment attachment;
	/**
	 * The last height animation started. show, animateHide, onBackPressed and the remove button
	 * end a running one before they start their own, so its end callback settles the layout first.
	 */
	private Animator animator;
	/**
	 * Set when show is asked for while the keyboard is up; the next onSizeChanged then shows the
	 * menu without animation.
	 */
	private boolean needToShow = false;
	private boolean isKeyboardVisible = false;
	/**
	 * Outlives a rebinding: updateLinks uses it to hide the buttons again and show the dictaphone
	 * in the new views.
	 */
	private boolean isAudioRecording = false;

	private FragmentActivity context;
	private OnAttachmentListener listener;
	/**
	 * Compared in reInitialize to decide whether the pending attachment belongs to the
	 * conversation being bound.
	 */
	private long threadId;
	/**
	 * The only instance, kept across conversations; it also keeps the last activity passed to init
	 * or reInitialize.
	 */
	private static AttachmentManager instance;

	private AttachmentManager(long threadId, @NonNull ViewGroup view, @NonNull FragmentActivity context) {
		this.threadId = threadId;
		this.context = context;
		updateLinks(view);
	}

	/**
	 * Returns null until init has been called once.
	 */
	public static AttachmentManager getInstance() {
		return instance;
	}


	/**
	 * The first call constructs the manager. Later calls rebind the same object, so the pending
	 * attachment and the recording state survive recreated views.
	 */
	public static AttachmentManager init(long threadId, @NonNull ViewGroup view, @NonNull FragmentActivity context) {
		if (instance == null) {
			instance = new AttachmentManager(threadId, view, context);
		} else {
			instance.reInitialize(threadId, view, context);
		}
		return instance;
	}

	/**
	 * Rebinding to the same thread keeps the attachment so syncAttachments can redraw it into the
	 * new container. Switching threads clears the old container and drops the attachment before
	 * the new views are injected.
	 */
	private void reInitialize(long threadId, @NonNull ViewGroup view, @NonNull FragmentActivity context) {
		if (this.threadId != threadId) {
			attachmentContainer.removeAllViews();
			attachment = null;
		}
		this.threadId = threadId;
		this.context = context;
		updateLinks(view);
	}

	/**
	 * inject replaces every view field with the views found under this root, so the typeface and
	 * any dictaphone state must be applied again afterwards.
	 */
	private void updateLinks(View view) {
		ButterKnife.inject(this, view);

		setTypeface(AttachmentFontsConfig.ITEM_TITLE, attachFromGallery, attachTakePhoto, attachTakeVideo,
																 attachRecordAudio, attachGif, attachContact);

		if (isAudioRecording){
			hideButtons(); //Hide buttons
			showDictaphone(); //Show the dictaphone
		}
	}

	private void setTypeface(Typeface typeface, TextView... views) {
		for (TextView view : views) {
			view.setTypeface(typeface);
		}
	}

	public void setAttachment(@NonNull Attachment attachment) {
		this.attachment = attachment;
	}

	/**
	 * Redraws the preview when an attachment is pending but the container is empty, as after
	 * rebinding to the same thread.
	 */
	public void syncAttachments() {
		if (attachment != null && attachmentContainer != null && attachmentContainer.getChildCount() == 0) {
			onAttachmentAdded();
		}
	}

	public void setListener(OnAttachmentListener listener) {
		this.listener = listener;
	}

	/*----------------------------------------------------------------------------------------------*
	 *																																															*
	 * 																On Events   																							*
	 *																																															*
	 *----------------------------------------------------------------------------------------------*/
	public boolean onBackPressed() {
		// Read before anything is hidden. It returns true, and clears the attachment, only when
		// the menu was not visible. When the menu is visible, it either stops a recording and
		// restores the buttons or animates the menu shut, and returns false.
		boolean isShowing = isShowing();
		boolean result = false;
		// Ending the running animation first lets its end callback settle the menu before
		// animateHide starts from full height.
		if (animator != null && animator.isRunning()) {
			animator.end();
		}
		if (isAudioRecording) {
			isAudioRecording = false;
			dictaphone.stopRecording();
			dictaphone.setVisibility(View.INVISIBLE);
			timeRemaining.setVisibility(View.INVISIBLE);
			showButtons();
		} else {
			animateHide();
		}


		if (!isShowing) {
			clear();
			result = true;
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Jumps any running height animation to its end state, so the menu or preview is not left at
	 * an in-between height.
	 */
	public void onStop() {
		if (animator != null && animator.isRunning()) {
			animator.end();
		}
	}

	@OnClick(R.id.attachment_gallery)
	public void attachPicture() {
		// The request codes passed here and in the next two handlers must match the ones the
		// activity result routes back by.
		MessageUtils.selectImageOrVideo(context, Constants.REQUEST_CODE_IMAGE_FROM_GALLERY);
	}

	@OnClick(R.id.attachment_photo)
	public void attachPhoto() {
		MessageUtils.capturePicture(context, Constants.REQUEST_CODE_TAKE_PHOTO);
	}

	@OnClick(R.id.attachment_video)
	public void attachVideo() {
		// The recording is capped at the same byte limit that checkAttachmentSize applies to the
		// result.
		MessageUtils.recordVideo(context, Constants.REQUEST_CODE_TAKE_VIDEO, getMaxAttachmentSize());
	}

	@OnClick(R.id.attachment_audio)
	public void attachAudio() {
		// The flag is set before the views swap, so updateLinks can restore the dictaphone if the
		// views are rebound mid-recording.
		isAudioRecording = true;
		hideButtons(); //Hide buttons
		showDictaphone(); //Show the dictaphone
	}

	@OnClick(R.id.attachment_gif)
	public void attachGif() {
		Fragments.replace(context.getSupportFragmentManager(), R.id.fragment, new GiphyCategoriesFragment(), null, -42,
											R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right, true, GiphyCategoriesFragment.BACK_STACK_NAME);
	}

	@OnClick(R.id.attachment_contact)
	public void attachContact() {
		Bundle bundle = new Bundle();
		// The flag tells ContactsFragment it was opened to pick contacts for attaching rather than
		// for plain browsing.
		bundle.putBoolean(ContactsFragment.ARG_SELECT_TO_ATTACH, true);
		Fragments.replace(context.getSupportFragmentManager(), R.id.fragment, ContactsFragment.newInstance(bundle), null,
											R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right, true);
	}

	/**
	 * Notifies the listener before opening the drawing screen on the current image's Uri. It needs
	 * a pending attachment; the only button that calls it exists just for IMAGE attachments.
	 */
	public void editImage() {
		if (listener != null) {
			listener.onAttachmentReplaced();
		}

		Fragments.replace(context.getSupportFragmentManager(), R.id.fragment, DrawingFragment.newInstance(threadId, attachment.getUri()), null,
											R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right, true);
	}

	/**
	 * Chooses a handler by MIME type. An image whose resolved path ends in ".gif" goes through the
	 * size-checked GIF path; other images, including those with no resolvable path, are attached
	 * unchecked. For example, type image/gif with path /sdcard/a.gif goes to onGifImageAttached.
	 * Types that are neither image nor video are ignored.
	 */
	public void onGalleryPicked(Uri data) {
		ContentResolver resolver = Utils.getApp().getContentResolver();
		String contentType = resolver.getType(data);

		if (ContentType.isImageType(contentType)) {
			String path = getFilePathFromUri(data);
			if (!TextUtils.isEmpty(path) && path.endsWith(".gif")) {
				onGifImageAttached(data);
			} else {
				onImageAttached(data);
			}

		} else if (ContentType.isVideoType(contentType)) {
			onVideoAttached(data);
		}
	}

	/**
	 * Unlike video, audio and GIF, a still image is attached without a size check.
	 */
	public void onImageAttached(Uri imageUri) {
		if (imageUri == null) {
			Toasts.showLong(Res.getString(R.string.toast_uri_null));

		} else {
			attachment = new Attachment(Attachment.IMAGE);
			attachment.setUri(imageUri);
			onAttachmentAdded();
		}
	}

	/**
	 * Renames the captured file by appending the current millisecond time before the extension, so
	 * each photo gets a distinct name. For example, IMG.jpg at time 12345 becomes IMG12345.jpg. If
	 * the rename fails, the original file's Uri is attached.
	 */
	public void onPhotoTaken(File filePath) {
		if (filePath != null && filePath.exists()) {
			// Append a timestamp to the file name
			String oldFullName = filePath.getName();

			int extIndex = oldFullName.lastIndexOf(".");
			String newName = oldFullName.substring(0, extIndex);
			String ext = oldFullName.substring(extIndex);

			newName += String.valueOf(System.currentTimeMillis());
			String newPath = filePath.getParent()+ "/" + newName + ext;

			File newFile = new File(newPath);
			Uri photoUri = (filePath.renameTo(newFile)) ? Uri.fromFile(newFile) : Uri.fromFile(filePath);

			attachment = new Attachment(Attachment.IMAGE);
			attachment.setUri(photoUri);
			onAttachmentAdded();
		} else {
			Toasts.showLong(Res.getString(R.string.toast_uri_null));
		}
	}



	public void onVideoAttached(Uri videoUri) {
		if (videoUri == null) {
			Toasts.showLong(Res.getString(R.string.toast_uri_null));

		} else {
			attachment = new Attachment(Attachment.VIDEO);
			attachment.setUri(videoUri);
			// checkAttachmentSize reads the field, so the attachment is stored first and set back
			// to null when it is too big.
			if (checkAttachmentSize()) {
				onAttachmentAdded();
			} else {
				Toasts.showShort(Res.getString(R.string.toast_attachment_video_too_big));
				attachment = null;
			}
		}
	}

	/**
	 * A null Uri changes nothing, so the dictaphone stays up. Otherwise the buttons come back
	 * before the size-checked attach.
	 */
	public void onAudioRecorded(@Nullable Uri audio) {
		if (audio != null) {
			isAudioRecording = false;
			dictaphone.setVisibility(View.INVISIBLE);
			timeRemaining.setVisibility(View.INVISIBLE);
			showButtons();

			attachment = new Attachment(Attachment.AUDIO);
			attachment.setUri(audio);
			if (checkAttachmentSize()) {
				onAttachmentAdded();
			} else {
				Toasts.showShort(Res.getString(R.string.toast_attachment_audio_too_big));
				attachment = null;
			}
		}
	}

	/**
	 * Ignored while an attachment is pending. The GIF is downloaded on a worker thread and
	 * attached later on the UI thread.
	 */
	public void onGiphyAttached(@NonNull GiphyItem giphyItem) {
		if (attachment == null) {
			String url = giphyItem.getUrlForMms();
			getGifFromUrl(url);
		}
	}

	/**
	 * Building the vCard from contact lookup keys runs off the UI thread in setupVCardAttachment.
	 */
	public void onVCardAttached(@NonNull String... lookupKeys) {
		if (attachment == null) {
			setupVCardAttachment(lookupKeys);
		}
	}

	/**
	 * A vCard already stored in a file is attached directly, with no size check.
	 */
	public void onVCardAttached(@NonNull Uri filePath) {
		if (attachment == null) {
			attachment = new Attachment(Attachment.VCARD);
			attachment.setUri(filePath);
			onAttachmentAdded();
		}
	}

	private void onGifImageAttached(Uri gifUri) {
		if (gifUri == null) {
			Toasts.showLong(Res.getString(R.string.toast_uri_null));
		} else {
			attachment = new Attachment(Attachment.GIF);
			attachment.setUri(gifUri);
			if (checkAttachmentSize()) {
				onAttachmentAdded();
			} else {
				Toasts.showShort(Res.getString(R.string.toast_attachment_gif_image_too_big));
				attachment = null;
			}
		}
	}


	/*----------------------------------------------------------------------------------------------*
	 * 																																															*
	 * 															Handle Attachments   																						*
	 * 																																															*
	 *----------------------------------------------------------------------------------------------*/
	private void onAttachmentAdded() {
		// The menu closes at once without animation, and the container is emptied so only the new
		// preview remains.
		hide();
		attachmentContainer.removeAllViews();

		// Inflated against the container so it gets the right layout params, but it is not
		// attached until it is fully set up.
		final View view = context.getLayoutInflater().inflate(R.layout.item_attachment, attachmentContainer, false);
		ImageView thumbnail = (ImageView) view.findViewById(R.id.attachment_icon);
		final View audioView = view.findViewById(R.id.audio_view);
		View vCardView = view.findViewById(R.id.vcard_view);
		ImageButton remove = (ImageButton) view.findViewById(R.id.attachment_remove);
		ImageButton editImage = (ImageButton) view.findViewById(R.id.attachment_doodle);


		if (attachment.getType() == Attachment.AUDIO) {
			thumbnail.setVisibility(View.GONE);
			audioView.setVisibility(View.VISIBLE);
			View play = audioView.findViewById(R.id.play_audio_button);
			play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AudioPlayer.play(attachment.getUri(), audioView);
				}
			});
			AudioPlayer.checkAndResume(attachment.getUri(), audioView);

			TextView time = (TextView) audioView.findViewById(R.id.timer_text);
			time.setText(AudioPlayer.getAudioFileDuration(attachment.getUri()));

		} else if (attachment.getType() == Attachment.VCARD) {
			thumbnail.setVisibility(View.GONE);
			vCardView.setVisibility(View.VISIBLE);

			// The conversion may yield null, and then the card view stays empty.
			VcardModel vCardModel = (VcardModel) attachment.toMmsModel(context);
			if (vCardModel != null) {
				RobotoTextView message = (RobotoTextView) vCardView.findViewById(R.id.vcard_name);
				ImageView imageView = (ImageView) vCardView.findViewById(R.id.person);
				message.setText(vCardModel.getFormattedMessage());

				// A card with several contacts hides the photo. A single contact with image data
				// shows it cropped to a circle, and one without image data keeps the view's
				// default.
				if (vCardModel.isMultipleContacts()) {
					imageView.setVisibility(View.GONE);
				} else {
					byte[] imageData = vCardModel.getContactImage();
					if (imageData != null) {
						L.d("Set vCard image");
						Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
						imageView.setImageBitmap(MessagingNotification.transformToCircle(bitmap, 0, 0, true));
					}
				}
			}



		} else {
			// Images, GIFs and videos get a tappable thumbnail.
			thumbnail.setVisibility(View.VISIBLE);
			audioView.setVisibility(View.GONE);
			thumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Images and GIFs open the in-app image viewer; the rest go to an external
					// viewer intent.
					if (attachment.getType() == Attachment.IMAGE || attachment.getType() == Attachment.GIF) {
						Fragments.replace(context.getSupportFragmentManager(), R.id.fragment, ViewImageFragment.newInstance(attachment.getUri()), null,
															R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right, true);
					} else {
						attachment.sendViewIntent(context);
					}
				}
			});
			attachment.createThumbnail(thumbnail);
		}

		// Audio playback for the Uri is released and any running animation ended. The container
		// then collapses; the attachment is nulled and the listener told only when that collapse
		// ends.
		remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (attachment.getType() == Attachment.AUDIO) {
					AudioPlayer.release(attachment.getUri());
				}
				if (animator != null && animator.isRunning()) {
					animator.end();
				}
				animateRemoveAttachment(view);
			}
		});

		// The edit button appears only for images. Its click checks the type again because it
		// reads the field at click time, and the field may have been replaced since.
		if (attachment.getType() == Attachment.IMAGE) {
			editImage.setVisibility(View.VISIBLE);
			editImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (attachment.getType() == Attachment.IMAGE) {
						editImage();
					}
				}
			});
		}

		attachmentContainer.addView(view);
		// Each Attachment animates in only once. On first display the container is hidden and
		// grown open after the attachment_menu_delay; a redraw, as from syncAttachments, shows it
		// at once.
		if (!attachment.wasAnimated()) {
			attachmentContainer.setVisibility(View.GONE);
			Utils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					animateAddAttachment(view);
				}
			}, Res.getInt(R.integer.attachment_menu_delay));
			attachment.setWasAnimated(true);
		} else {
			attachmentContainer.setVisibility(View.VISIBLE);
		}

		// The listener hears of the attachment at once, before the delayed animation runs.
		if (listener != null) {
			listener.onAttachmentAdded();
		}
	}

	/**
	 * Measures the container at screen width, bounded by the maximum thumbnail height plus its
	 * margin, to find the target height. It then grows the container from 0 to that height and
	 * finally restores WRAP_CONTENT. A measured height of 0 skips the animation and leaves the
	 * container visible.
	 */
	private void animateAddAttachment(final View view) {
		attachmentContainer.setVisibility(View.VISIBLE);
		Point size = new Point();
		context.getWindowManager().getDefaultDisplay().getSize(size);
		int maxViewHeight = Res.getDimensionPixelSize(R.dimen.attachment_thumbnail_max_height) + Res.getDimensionPixelSize(R.dimen.attachment_thumbnail_vertical_margin);
		attachmentContainer.measure(size.x, maxViewHeight);
		int viewHeight = view.getMeasuredHeight();
		if (viewHeight > 0) {
			animator = Animators.height(attachmentContainer, 0, viewHeight, Res.getInt(R.integer.attachment_thumbnail), 0, new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (attachmentContainer != null) {
						ViewGroup.LayoutParams params = attachmentContainer.getLayoutParams();
						params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						attachmentContainer.setLayoutParams(params);
					}
				}
			});
			animator.start();
		}
	}

	/**
	 * Shrinks from the current height to 0. On end it removes the preview and restores
	 * WRAP_CONTENT, so the next add measures from a clean state. Only then is the attachment
	 * nulled and the listener notified.
	 */
	private void animateRemoveAttachment(final View view) {
		animator = Animators.height(attachmentContainer, attachmentContainer.getHeight(), 0, Res.getInt(R.integer.attachment_thumbnail), 0, new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (attachmentContainer != null) {
					attachmentContainer.removeView(view);
					attachmentContainer.setVisibility(View.GONE);
					ViewGroup.LayoutParams params = attachmentContainer.getLayoutParams();
					params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					attachmentContainer.setLayoutParams(params);

					attachment = null;
					if (listener != null) {
						listener.onAttachmentRemoved();
					}
				}
			}
		});
		animator.start();
	}

	/**
	 * Drops the preview and the attachment at once, with no animation and no listener call.
	 */
	public void clear() {
		attachmentContainer.removeAllViews();
		attachment = null;
	}

	/**
	 * The comparison is strict: if getMaxMessageSize returned 307200, the limit would be 306176,
	 * and a file of exactly 306176 bytes would be rejected.
	 */
	private boolean checkAttachmentSize() {
		return attachment.getSize() < getMaxAttachmentSize();
	}

	private long getMaxAttachmentSize() {
		// Keeps 1024 bytes below the MMS message limit. The same value caps video recording and is
		// handed to the dictaphone.
		return MmsConfig.getMaxMessageSize() - 1024;
	}

	/**
	 * Requires a pending attachment. Builds one slide holding the attachment's MMS model and puts
	 * any non-empty text on that same slide.
	 */
	public SlideshowModel convertToSlideShow(String text) {
		SlideshowModel slideshow = SlideshowModel.createNew(context);
		SlideModel slide = new SlideModel(slideshow);
		slideshow.add(slide);
		slide.add(attachment.toMmsModel(context));

		if (!TextUtils.isEmpty(text)) {
			syncTextToSlideshow(slideshow, text);
		}
		return slideshow;
	}

	/**
	 * Acts only on a slideshow with exactly one slide. It reuses the slide's text model if there
	 * is one, or adds text_0.txt in the layout's text region.
	 */
	private void syncTextToSlideshow(SlideshowModel slideshow, String text) {
		if (slideshow != null && slideshow.size() == 1) {
			SlideModel slide = slideshow.get(0);
			TextModel textModel;
			if (!slide.hasText()) {
				textModel = new TextModel(context, "text/plain", "text_0.txt", slideshow.getLayout().getTextRegion());
				slide.add(textModel);
			} else {
				textModel = slide.getText();
			}
			textModel.setText(text);
		}
	}


	/*----------------------------------------------------------------------------------------------*
	 * 																																															*
	 * 														Handle Behaviour   																							*
	 * 																																															*
	 *----------------------------------------------------------------------------------------------*/
	public void show(boolean needToAnimate) {
		if (attachmentMenu != null) {
			if (isKeyboardVisible) {
				needToShow = true;
				Utils.hideKeyboard(attachmentMenu);
			} else {
				if (animator != null && animator.isRunning()) {
					animator.end();
				}
				if (needToAnimate) {
					animator = Animators.height(attachmentMenu, 0, Res.getDimensionPixelSize(R.dimen.attachment_menu_height), Res.getInt(R.integer.attachment_menu), 0, new AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(Animator animation) {
							attachmentMenu.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							if (attachmentMenu != null) {
								ViewGroup.LayoutParams params = attachmentMenu.getLayoutParams();
								params.height = Res.getDimensionPixelSize(R.dimen.attachment_menu_height);
								attachmentMenu.setLayoutParams(params);
							}
						}
					});
					animator.start();
				} else {
					attachmentMenu.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Immediate, and it leaves any running animator alone.
	 */
	public void hide() {
		attachmentMenu.setVisibility(View.GONE);
	}

	/**
	 * Always starts from the full menu height. On end it sets GONE and restores the full height,
	 * so a later show(false) appears at the right size.
	 */
	public void animateHide() {
		if (animator != null && animator.isRunning()) {
			animator.end();
		}
		animator = Animators.height(attachmentMenu, Res.getDimensionPixelSize(R.dimen.attachment_menu_height), 0, Res.getInt(R.integer.attachment_menu), 0, new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (attachmentMenu != null) {
					attachmentMenu.setVisibility(View.GONE);
					ViewGroup.LayoutParams params = attachmentMenu.getLayoutParams();
					params.height = Res.getDimensionPixelSize(R.dimen.attachment_menu_height);
					attachmentMenu.setLayoutParams(params);
				}
			}
		});
		animator.start();
	}

	/**
	 * Stays true during animateHide until its end callback sets GONE.
	 */
	public boolean isShowing() {
		return attachmentMenu.getVisibility() == View.VISIBLE;
	}

	public boolean hasAttachment() {
		return attachment != null;
	}

	@Override
	public void onSizeChanged(int height) {
		// A positive height means the keyboard is up. For example, an open menu plus a height of
		// 600 hides the menu. show(true) with the keyboard up sets needToShow; the next report,
		// say 0, shows the menu.
		isKeyboardVisible = height > 0;
		if (isKeyboardVisible && isShowing() && !needToShow) {
			hide();
		}
		if (needToShow) {
			needToShow = false;
			show(false);
		}
	}

	/*----------------------------------------------------------------------------------------------*
	 * 																																															*
	 * 																Helpers    																								*
	 * 																																															*
	 *----------------------------------------------------------------------------------------------*/

	private void hideButtons() {
		attachFromGallery.setVisibility(View.INVISIBLE);
		attachTakePhoto.setVisibility(View.INVISIBLE);
		attachTakeVideo.setVisibility(View.INVISIBLE);
		attachRecordAudio.setVisibility(View.INVISIBLE);
		attachGif.setVisibility(View.INVISIBLE);
		attachContact.setVisibility(View.INVISIBLE);
	}

	private void showButtons() {
		attachFromGallery.setVisibility(View.VISIBLE);
		attachTakePhoto.setVisibility(View.VISIBLE);
		attachTakeVideo.setVisibility(View.VISIBLE);
		attachRecordAudio.setVisibility(View.VISIBLE);
		attachGif.setVisibility(View.VISIBLE);
		attachContact.setVisibility(View.VISIBLE);
	}

	/**
	 * Does nothing until the views are bound. It gives the dictaphone the same byte limit that
	 * checkAttachmentSize uses, plus the text view for its countdown.
	 */
	private void showDictaphone() {
		if (dictaphone != null && timeRemaining != null) {
			dictaphone.setVisibility(View.VISIBLE);
			timeRemaining.setVisibility(View.VISIBLE);
			dictaphone.setMaxSize(getMaxAttachmentSize());
			dictaphone.setTimeRemainingTextView(timeRemaining);
		}

	}

	/**
	 * Downloads into the app's external files dir, named after the URL path with '/' replaced by
	 * '_'. An existing file is reused without downloading. A failed download leaves no file and
	 * attaches nothing.
	 */
	private void getGifFromUrl(final String urlString) {
		// Network and file I/O run on a plain worker thread; the attach step is posted back to the
		// UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {

				int count;
				File file = null;
				BufferedInputStream in = null;
				FileOutputStream out = null;
				try {
					URL url = new URL(urlString);
					// The name comes from the URL path alone, so a path /media/abc/giphy.gif
					// becomes _media_abc_giphy.gif, and the same GIF maps to the same file every
					// time.
					String fileName = url.getPath().replace('/', '_');

					file = new File(context.getExternalFilesDir(null), fileName);
					if (!file.exists()) {
						in = new BufferedInputStream(url.openStream());
						out = new FileOutputStream(file);
						byte data[] = new byte[1024];
						// read returns -1 at end of stream, which ends the loop.
						while ((count = in.read(data)) > 0) {
							out.write(data, 0, count);
						}
					}
				} catch (Exception e) {
					L.e(e);
					// A partial download is dropped, so it is neither attached nor reused later.
					if (file != null) {
						file.delete();
					}
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException ignored) {
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch (IOException ignored) {
						}
					}
				}

				// Also true for a file that was reused without downloading, so a cached GIF is
				// attached too.
				if (file != null && file.exists()) {
					final Uri uri = Uri.fromFile(file);
					// The field is written on the UI thread, with the view update, as the screen
					// reads it there.
					Utils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							attachment = new Attachment(Attachment.GIF);
							attachment.setUri(uri);
							onAttachmentAdded();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The contacts are turned into a vCard file off the UI thread; the attachment is then built
	 * and shown on the UI thread.
	 */
	private void setupVCardAttachment(final String... lookupKeys) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Uri uri = VCardManager.createVCardFromContacts(lookupKeys);
				Utils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						attachment = new Attachment(Attachment.VCARD);
						attachment.setUri(uri);
						onAttachmentAdded();
					}
				});

			}
		}).start();
	}

	@Nullable
	public static String getFilePathFromUri(@NonNull Uri uri) {
		String filePath;

		if ("content".equals(uri.getScheme())) {
			if (Utils.hasKitKat()) {
				filePath = getRealPathFromURI_API19(Utils.getApp(), uri);
			} else {
				filePath = getRealPathFromURI_API11to18(Utils.getApp(), uri);
			}
		} else {
			filePath = uri.getPath();
		}

		return filePath;
	}

	@SuppressLint("NewApi")
	private static String getRealPathFromURI_API19(Context context, Uri uri) {
		String filePath = "";

		// A document ID without a colon names no media row, so its Uri is queried as it is.
		if (DocumentsContract.isDocumentUri(context, uri) && DocumentsContract.getDocumentId(uri).contains(":")) {
			String wholeID = DocumentsContract.getDocumentId(uri);
			// Split at colon, use second item in the array
			String id = wholeID.split(":")[1];
			String[] column = {MediaStore.Images.Media.DATA};
			// Where id is equal to
			String sel = MediaStore.Images.Media._ID + "=?";

			Cursor cursor = context.getContentResolver().
					query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							column, sel, new String[]{id}, null);
			int columnIndex = cursor.getColumnIndex(column[0]);

			// Keeps the empty string when no row matches or the column is absent.
			if (cursor.moveToFirst() && columnIndex >= 0) {
				filePath = cursor.getString(columnIndex);
			}
			cursor.close();
		} else {
			filePath = getRealPathFromURI_API11to18(context, uri);
		}
		return filePath;
	}

	/**
	 * Queries the DATA column on the Uri itself. loadInBackground runs the query on the calling
	 * thread. It returns null when there is no cursor, no row or no such column.
	 */
	@SuppressLint("NewApi")
	private static String getRealPathFromURI_API11to18(Context context, Uri contentUri) {
		String[] proj = {MediaStore.Images.Media.DATA};
		String result = null;

		CursorLoader cursorLoader = new CursorLoader(
				context,
				contentUri, proj, null, null, null);
		Cursor cursor = cursorLoader.loadInBackground();

		if (cursor != null) {
			int columnIndex =
					cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst() && columnIndex >= 0) {
				result = cursor.getString(columnIndex);
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * onAttachmentAdded fires once a preview is built; onAttachmentRemoved fires after the remove
	 * animation; onAttachmentReplaced fires before an image opens for editing.
	 */
	public interface OnAttachmentListener {
		void onAttachmentAdded();

		void onAttachmentRemoved();

		void onAttachmentReplaced();
	}

	/**
	 * Returns null when nothing is pending.
	 */
	public Attachment getAttachment() {
		return attachment;
	}
}
