package com.evvevan.messenger.ui.emoji;

import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.evvevan.messenger.R;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.util.GATracker;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.PrefUtils;
import com.evvevan.messenger.util.library.Res;

import java.util.Arrays;

/**
 * Class for invitation messages and their saving.
 * The last sent invitation and its time are stored per thread.
 */
public class InvitationsStorage {
    /**
     * Resolved once when the class loads. An index stored per thread points into this array, so
     * reordering it changes which text comes next.
     */
    private static final String[] INVITATIONS = {
            Res.getString(R.string.invitation_1),
            Res.getString(R.string.invitation_2),
            Res.getString(R.string.invitation_3),
            Res.getString(R.string.invitation_4)
    };
    private static final String GOOGLE_PLAY_LINK = Res.getString(R.string.google_play_link);
    private static final int FREQUENCY_IN_DAYS = 2;
    private static final InvitationsStorage instance = new InvitationsStorage();

    private InvitationsStorage() {}

    public static InvitationsStorage getInstance() {
        return instance;
    }

    public String addInvitationIfNeeded(String message, AccountType type, String threadId) {
        L.v("account type = " + type);
        L.v("threadId = " + threadId);

        // Invitation is added only if the message text contains a smiley.
        if (Emoji.containsSmiley(message)) {
            int invitationNum = 0;
            boolean needToSend = false;

            // The thread id itself is the preference key. The value has the form
            // "<index>_<millis>", for example "3_123456".
            String invitationInfo = PrefUtils.getString(threadId, null);
            L.v("invitationInfo = " + invitationInfo);

            // If invitation info is empty - we send invitation anyway
            if (invitationInfo != null) {
                // Getting number of last sent invitation
                String invitationNumber = invitationInfo.substring(0, 1);  // char with number
                L.v("invitationNumber = " + invitationNumber);
                // Getting last sent invitation's date and time
                long invitationDate = Long.parseLong(invitationInfo.substring(2, invitationInfo.length()));
                L.v("invitationDate = " + invitationDate);

                // Send again once the interval has passed, or when the message consists of smileys only.
                if (needAddNextInvitation(invitationDate) || Emoji.containsSmileysOnly(message, 0)) {
                    // Moving on to the next invitation message
                    invitationNum = Integer.parseInt(invitationNumber);
                    // From "3_123456" this yields 4, which wraps to 0 below.
                    invitationNum += 1;
                    L.v("invitationNum = " + invitationNum);

                    needToSend = true;
                }
                // 如果之前发过，而且不到两天，就不发
            } else {
                needToSend = true;
            }

            // When it's time to send invitation
            if (needToSend) {
                // After the last invitation, wrap around to the first one.
                invitationNum %= INVITATIONS.length;

                // Building invitation text
                String invitationMessage = INVITATIONS[invitationNum] + GOOGLE_PLAY_LINK;

                // The stored state is updated only when the invitation is actually appended.
                // Otherwise the next eligible message retries the same index.
                if (isFitInMessage(message, type, invitationMessage)) {
                    L.v("put key " + threadId);
                    L.v("put value " + invitationNum + "_" + System.currentTimeMillis());
                    PrefUtils.put(threadId, invitationNum + "_" + System.currentTimeMillis());
                    message = message + invitationMessage;
                    GATracker.trackInvitationSentEvent(type.getText());
                }
            }
        }

        return message;
    }

    /*
        Removing invitation from message text.
         */
    public String removeInvitation(String message) {
        if (!TextUtils.isEmpty(message)) {
            for (String invitation : INVITATIONS) {
                if (message.contains(invitation)) {
                    // Cuts at the first matching invitation in array order, dropping it, the link
                    // and anything after it. Null or empty input is returned unchanged.
                    message = message.substring(0, message.indexOf(invitation));
                    break;
                }
            }
        }

        return message;
    }

    private boolean needAddNextInvitation(long invitationDate) {
        // 2 days is 172,800,000 ms. Exactly that age does not yet qualify.
        return (System.currentTimeMillis() - invitationDate > FREQUENCY_IN_DAYS * DateUtils.DAY_IN_MILLIS);
    }

    private boolean isFitInMessage(String message, AccountType type, String invitation) {
        boolean isFit = true;

        if (type == AccountType.PHONE) {
            // The third element of calculateLength's result is the code units left in the current
            // SMS segment. The message without the invitation is measured against the invitation's
            // char count.
            int[] smsLength = SmsMessage.calculateLength(message, false);
            L.v("smsLength = " + Arrays.toString(smsLength));
            L.v("remaining " + smsLength[2]);
            // Size of invitation in symbols.
            int invSize = invitation.length();
            L.v("invitation.length() = " + invitation.length());
            isFit = smsLength[2] >= invSize;
            L.v("return " + isFit);
        } else {
            L.v("return true");   // For emails and other nothing change.
        }

        return isFit;
    }
}
