package com.evvevan.messenger.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.miriria.mms.model.SlideModel;
import com.miriria.mms.model.VcardModel;
import com.evvevan.messenger.R;
import com.evvevan.messenger.ui.emoji.Emoji;

/**
 * The container of an MMS row: shows the message's text and its first slide's image, video, audio
 * or vCard. Opening the image or video is left to the handler (what = MSG_LIST_PLAY), importing a
 * vCard to the OnImportVcardListener.
 */
public class MmsMessageListItem extends LinearLayout {

    public static final int MSG_LIST_PLAY = 2;

    public interface OnImportVcardListener {
        void startImportVcard(VcardModel vcardModel);
    }

    private MmsMessageItem messageItem;
    private Handler handler;
    private OnImportVcardListener importListener;

    public MmsMessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMsgListItemHandler(Handler handler) {
        this.handler = handler;
    }

    public void setOnImportContactListener(OnImportVcardListener listener) {
        importListener = listener;
    }

    public void bind(MmsMessageItem item, boolean unused, int position) {
        messageItem = item;
        TextView message = (TextView) findViewById(R.id.message);
        ImageView image = (ImageView) findViewById(R.id.mms_image);
        final View audioView = findViewById(R.id.audio_view);
        View vcardView = findViewById(R.id.vcard_view);

        message.setVisibility(TextUtils.isEmpty(item.mBody) ? GONE : VISIBLE);
        message.setText(Emoji.replaceEmoji(item.mBody, message));

        final SlideModel slide = item.mSlideshow == null || item.mSlideshow.size() == 0 ? null : item.mSlideshow.get(0);
        boolean hasVisual = slide != null && (slide.hasImage() || slide.hasVideo());
        image.setVisibility(hasVisual ? VISIBLE : GONE);
        if (hasVisual) {
            if (slide.hasVideo()) {
                image.setImageResource(R.drawable.bg_attachment_video);
            } else {
                Glide.with(getContext()).load(slide.getImage().getUri())
                        .placeholder(R.drawable.bg_attachment_placeholder).into(image);
            }
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (handler != null && messageItem != null) {
                        Message.obtain(handler, MSG_LIST_PLAY, messageItem).sendToTarget();
                    }
                }
            });
        }

        boolean hasAudio = slide != null && slide.hasAudio();
        audioView.setVisibility(hasAudio ? VISIBLE : GONE);
        if (hasAudio) {
            audioView.findViewById(R.id.play_audio_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioPlayer.play(slide.getAudio().getUri(), audioView);
                }
            });
            AudioPlayer.checkAndResume(slide.getAudio().getUri(), audioView);
            ((TextView) audioView.findViewById(R.id.timer_text))
                    .setText(AudioPlayer.getAudioFileDuration(slide.getAudio().getUri()));
        }

        boolean hasVcard = slide != null && slide.hasVcard();
        vcardView.setVisibility(hasVcard ? VISIBLE : GONE);
        if (hasVcard) {
            ((TextView) vcardView.findViewById(R.id.vcard_name)).setText(slide.getVcard().getFormattedMessage());
            vcardView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (importListener != null) {
                        importListener.startImportVcard(slide.getVcard());
                    }
                }
            });
        }
    }

    public void unbind() {
        messageItem = null;
        ImageView image = (ImageView) findViewById(R.id.mms_image);
        Glide.clear(image);
        image.setOnClickListener(null);
        findViewById(R.id.vcard_view).setOnClickListener(null);
    }
}
