/*
 * Groups the app's dialog fragments; each one is created through a static get() factory that packs
 * its inputs into the fragment's arguments Bundle under the ARG_ keys declared at the bottom of
 * the class. Several fragments read those arguments back in onCreate and throw
 * IllegalArgumentException when a key is missing, so their fields are set before onCreateDialog
 * builds the AlertDialog. Inputs that are objects rather than Bundle values, such as the listeners
 * of SaveChanges and ColorPicker, are plain fields set after get() and are not stored in the
 * arguments. The static show and dismiss helpers accept a null fragment and then do nothing.
 */
package com.evvevan.messenger.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.evvevan.messenger.R;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.rateus.AppRate;
import com.evvevan.messenger.ui.fragment.DefaultMessagesEditorFragment;
import com.evvevan.messenger.ui.view.ColorPickerDialogView;
import com.evvevan.messenger.ui.view.DefaultMessageEditorDialogView;
import com.evvevan.messenger.util.library.ContactUtils;
import com.evvevan.messenger.util.library.Fragments;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Toasts;
import com.evvevan.messenger.util.library.Utils;

import java.util.Arrays;

/**
 * Helper class for easier usage of various {@link android.app.Dialog}s.
 */
public final class Dialogs {

  /**
   * Arguments:
   * String - phone number
   * int - icon id
   */
  public static class OfferAddContact extends DialogFragment {
    
    /**
     * The number is both shown in the dialog and handed to the add-contact screen, and iconId must
     * be a drawable resource id because Picasso loads it as a resource.
     */
    public static DialogFragment get(@NonNull final String number, @DrawableRes final int iconId) {
      final DialogFragment dialog = new OfferAddContact();
      final Bundle args = new Bundle();
      args.putString(ARG_PHONE_NUMBER, number);
      args.putInt(ARG_ICON_ID, iconId);
      dialog.setArguments(args);
      return dialog;
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      // Reads the arguments with no presence check, so the fragment must be built through get();
      // otherwise getArguments() is null and this line throws.
      final int iconId = getArguments().getInt(ARG_ICON_ID);
      final String number = getArguments().getString(ARG_PHONE_NUMBER);
      final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      // Inflated with no parent view because the builder's setView attaches the content to the
      // dialog.
      final View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_contact, null);
      
      final TextView text = (TextView) content.findViewById(R.id.phone_number);
      text.setText(number);
      final ImageView icon = (ImageView) content.findViewById(R.id.icon);
      Picasso.with(getActivity()).load(iconId).into(icon);
      
      builder.setView(content);
      builder.setTitle(Res.getString(R.string.dialog_add_contact_title));
      // A null listener still closes the dialog, since AlertDialog dismisses itself after any
      // button click.
      builder.setNegativeButton(Res.getString(R.string.cancel), null);
      // The positive button opens the add-contact screen for the same number captured from the
      // arguments above.
      builder.setPositiveButton(Res.getString(R.string.dialog_add_contact_positive), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          ContactUtils.launchAddContactActivity(getActivity(), number);
        }
      });
      return builder.create();
    }
  }
  
  /**
   * Arguments:
   * none
   */
  public static class CannotDeleteMessage extends DialogFragment {
    
    /**
     * Takes no arguments, so there is nothing to validate in onCreate.
     */
    public static DialogFragment get() {
      return new CannotDeleteMessage();
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(Res.getString(R.string.dialog_cant_delete_message_title));
      builder.setMessage(Res.getString(R.string.dialog_cant_delete_message_message));
      builder.setNegativeButton(R.string.cancel, null);
      // The positive button first launches the activity that asks to become the default SMS app,
      // then records the "delete pressed" analytics event.
      builder.setPositiveButton(R.string.dialog_cant_delete_message_positive, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          App.startAskDefaultSmsAppDialogActivity(getActivity());
          GATracker.trackShowDeleteAskDefaultSmsAppEvent();
        }
      });
      return builder.create();
    }
  }
  
  /**
   * Arguments:
   * {@link Account} parcelable
   */
  public static class ConfirmDeleteAccount extends DialogFragment {
    
    /**
     * Filled in onCreate, which runs before onCreateDialog, so the click handler below always sees
     * the parceled account.
     */
    private Account account;
    
    public static DialogFragment get(final Account account) {
      final DialogFragment dialog = new ConfirmDeleteAccount();
      final Bundle bundle = new Bundle();
      bundle.putParcelable(ARG_ACCOUNT, account);
      dialog.setArguments(bundle);
      return dialog;
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Fails fast if the fragment was not created through get() or the account key is absent,
      // rather than failing later inside the click handler.
      if (getArguments() == null || !getArguments().containsKey(ARG_ACCOUNT)) {
        throw new IllegalArgumentException(ConfirmDeleteAccount.class.getSimpleName()
            + " dialog must contain " + Account.class.getSimpleName() + " parcelable.");
      }
      account = getArguments().getParcelable(ARG_ACCOUNT);
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(getString(R.string.account_confirm_delete_dialog_title));
      builder.setMessage(getString(R.string.account_confirm_delete_dialog_message));
      builder.setNegativeButton(R.string.cancel, null);
      builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          // Clears the account by its type and name, then pops the top back-stack entry of the
          // fragment manager that hosts this dialog.
          Accounts.clearAccount(account.type, account.name);
          Fragments.popBackStack(getFragmentManager());
        }
      }); 
      return builder.create();
    }
  }

  /**
   * Arguments:
   * String - feedback email
   */
  public static class RateUsChooser extends DialogFragment {

    /**
     * Required; onCreate throws if the arguments lack it.
     */
    private String feedbackEmail;

    public static DialogFragment get(@NonNull final String feedbackEmail) {
      final DialogFragment dialog = new RateUsChooser();
      final Bundle args = new Bundle();
      args.putString(ARG_FEEDBACK_EMAIL, feedbackEmail);
      dialog.setArguments(args);
      return dialog;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (getArguments() == null || !getArguments().containsKey(ARG_FEEDBACK_EMAIL)) {
        throw new IllegalArgumentException(ConfirmDeleteAccount.class.getSimpleName()
            + " dialog must contain feedback email string.");
      }
      feedbackEmail = getArguments().getString(ARG_FEEDBACK_EMAIL);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      // The dialog itself comes from AppRate, and this fragment only supplies the feedback email;
      // the two null arguments are passed as they stand.
      return new AppRate(getActivity()).getDefaultDoYouLikeAppDialog(feedbackEmail, null, null);
    }
  }
  
  /**
   * Takes no arguments and returns AppRate's default rate dialog.
   */
  public static class RateIt extends DialogFragment {

    public static DialogFragment get() {
      return new RateIt();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      return new AppRate(getActivity()).getDefaultRateItDialog();
    }
  }

  /**
   * Arguments:
   * String - feedback email
   */
  public static class SendFeedback extends DialogFragment {

    private String feedbackEmail;

    public static DialogFragment get(@NonNull final String feedbackEmail) {
      final DialogFragment dialog = new SendFeedback();
      final Bundle args = new Bundle();
      args.putString(ARG_FEEDBACK_EMAIL, feedbackEmail);
      dialog.setArguments(args);
      return dialog;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (getArguments() == null || !getArguments().containsKey(ARG_FEEDBACK_EMAIL)) {
        throw new IllegalArgumentException(ConfirmDeleteAccount.class.getSimpleName()
            + " dialog must contain feedback email string.");
      }
      feedbackEmail = getArguments().getString(ARG_FEEDBACK_EMAIL);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      // Same pattern as RateUsChooser, but asks AppRate for its send-feedback dialog.
      return new AppRate(getActivity()).getDefaultSendFeedbackDialog(feedbackEmail, null, null);
    }
  }
  
  /**
   * Arguments:
   * String[] - values of default messages
   * int - clicked item position
   */
  public static class DefaultMessageEditor extends DialogFragment implements DialogInterface.OnClickListener {
    
    /**
     * Created in onCreateDialog and read again on save, so saving depends on the dialog having
     * been built.
     */
    private DefaultMessageEditorDialogView dialogView;
    /**
     * The full list of default messages, and an edit replaces one slot of this array in place.
     */
    private String[] values;
    /**
     * Index into values of the message being edited, and it must be within the array bounds.
     */
    private int position;
    
    /**
     * Both the whole array and the position are stored so that a save can write the full updated
     * list back to preferences.
     */
    public static DialogFragment get(@NonNull final String[] values, final int position) {
      final DialogFragment dialog = new DefaultMessageEditor();
      final Bundle args = new Bundle();
      args.putStringArray(ARG_DEFAULT_MESSAGE_EDITOR_VALUES, values);
      args.putInt(ARG_DEFAULT_MESSAGE_EDITOR_POSITION, position);
      dialog.setArguments(args);
      L.e("dialog values " + Arrays.deepToString(values));
      return dialog;
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (getArguments() == null || !getArguments().containsKey(ARG_DEFAULT_MESSAGE_EDITOR_VALUES)
          || !getArguments().containsKey(ARG_DEFAULT_MESSAGE_EDITOR_POSITION)) {
        throw new IllegalArgumentException(DefaultMessageEditor.class.getSimpleName()
            + " dialog must contain values string array and clicked position.");
      }
      // Both keys are checked above, so values and position are set before onCreateDialog uses
      // them.
      values = getArguments().getStringArray(ARG_DEFAULT_MESSAGE_EDITOR_VALUES);
      position = getArguments().getInt(ARG_DEFAULT_MESSAGE_EDITOR_POSITION);
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      // The dialog is created first so it can be handed to the custom view, which receives this
      // fragment as its click listener.
      final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
      dialogView = new DefaultMessageEditorDialogView(getActivity());
      // An out-of-range position throws ArrayIndexOutOfBoundsException here.
      dialogView.setContent(values[position]);
      // Only the neutral and positive actions are offered; onClick saves only for the positive
      // one.
      dialogView.showNeutralButton(true);
      dialogView.showNegativeButton(false);
      dialogView.setDialog(dialog, this);
      dialog.setView(dialogView);
      // Routes cancellation to this fragment's onCancel, which also saves the edit.
      dialog.setOnCancelListener(this);
      return dialog;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
      // Positive tries to save: on failure it shows a toast and breaks without dismissing, so the
      // user can correct the text, and on success it falls through to dismiss. Any other button
      // dismisses without saving.
      switch (which) {
      case AlertDialog.BUTTON_POSITIVE:
        final boolean isSaved = saveDefaultMessage();
        if (!isSaved) {
          Toasts.showLong(R.string.error_default_message_editor_save);
          break;
        } // else fall through
      default:
        dialog.dismiss();
        break;
      }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
      // Cancelling also attempts a save but ignores the result, so invalid text is dropped and the
      // dialog closes either way.
      saveDefaultMessage();
      dialog.dismiss();
    }

    /**
     * Trims the edited text and rejects it when empty or when it needs more than one SMS part.
     * Otherwise it writes it into values[position], persists the whole array through Prefs and
     * sends the UPDATE broadcast locally so in-process receivers can refresh.
     */
    private boolean saveDefaultMessage() {
      boolean saved = true;
      String newDefaultMessage = dialogView.getContent().trim();
      // For example, "   " trims to "" and is rejected, and a 161-character plain GSM text needs
      // two parts, so it is rejected too.
      if (Utils.isEmpty(newDefaultMessage) || getSmsRequired(newDefaultMessage) > 1) {
        saved = false;
      } else {
        values[position] = newDefaultMessage;
        Prefs.setDefaultMessageChooserValues(values);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
            .sendBroadcast(new Intent(DefaultMessagesEditorFragment.Action.UPDATE));
      }
      return saved;
    }

    private int getSmsRequired(String message) {
      // Element 0 of SmsMessage.calculateLength is the number of SMS parts, and false lets the
      // encoding follow the text instead of forcing 7-bit.
      return SmsMessage.calculateLength(message, false)[0];
    }
  }

  /**
   * Arguments:
   * String - message
   */
  public static class IndeterminateProgress extends DialogFragment {
    
    /**
     * The title is kept in the arguments, and setCancelable(false) blocks back-press and
     * outside-touch dismissal, so the dialog closes only from code such as Dialogs.dismiss.
     */
    public static IndeterminateProgress get(final String title) {
      IndeterminateProgress dialog = new IndeterminateProgress();
      final Bundle args = new Bundle();
      args.putString(ARG_TITLE, title);
      dialog.setArguments(args);
      dialog.setCancelable(false);
      return dialog;
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      final View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_indeterminate_progress, null);
      final TextView text = (TextView)content.findViewById(R.id.text); 
      // The text comes from the arguments set by get(), and no buttons are added, so the user
      // cannot close it.
      text.setText(getArguments().getString(ARG_TITLE));
      builder.setView(content);
      return builder.create();
    }
  }
  
  /**
   * One callback per button of SaveChanges: neutral calls onCancel, negative onDiscard, and
   * positive onSave.
   */
  public interface OnSaveDialogListener {
    void onSave();
    void onCancel();
    void onDiscard();
  }
  
  public static class SaveChanges extends DialogFragment {
    /**
     * Set only through setListener, not stored in the arguments, so a recreated fragment has a
     * null listener until it is set again; each button checks for null.
     */
    private OnSaveDialogListener listener;
    
    public static SaveChanges get() {
      return new SaveChanges();
    }
    
    public void setListener(OnSaveDialogListener listener) {
      this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(Res.getString(R.string.save_drawing_dialog_title));
      builder.setMessage(Res.getString(R.string.save_drawing_dialog_message));
      // After each callback, AlertDialog dismisses the dialog on its own, so the listener does not
      // need to close it.
      builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (listener != null) {
            listener.onCancel();
          }
        }
      });
      builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (listener != null) {
            listener.onDiscard();
          }
        }
      });
      builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (listener != null) {
            listener.onSave();
          }
        }
      });
      return builder.create();
    }
  }
  
  public static class ColorPicker extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Built in onCreateDialog, and the positive click reads the chosen color from it.
     */
    private ColorPickerDialogView dialogView;
    /**
     * Not saved in the arguments; a null listener is skipped.
     */
    private OnDismissListener listener;
    
    public static ColorPicker get() {
      return new ColorPicker();
    }
    
    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
      dialogView = new ColorPickerDialogView(getActivity());
      // Only the positive action is offered, which is the only case onClick handles.
      dialogView.showNeutralButton(false);
      dialogView.showNegativeButton(false);
      dialogView.setDialog(dialog, this);
      dialog.setView(dialogView);
      // ColorPicker does not override onCancel, so cancelling saves nothing.
      dialog.setOnCancelListener(this);
      return dialog;
    }

    public final void setOnDismissListener(final OnDismissListener listener) {
      this.listener = listener;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
      switch (which) {
        case AlertDialog.BUTTON_POSITIVE:
          // Saves the picked color and clears any custom background image, then dismisses before
          // notifying the listener.
          Prefs.setCustomBackgroundColor(dialogView.getCurrentValue());
          Prefs.setCustomBackgroundImage(null);
          dialog.dismiss();
          if (listener != null) {
            listener.onDismiss();
          }
          break;
        // Other buttons are ignored; the neutral and negative buttons are hidden.
        default:
          break;
      }
    }
    
    public interface OnDismissListener {
      void onDismiss();
    }
  }

  /**
   * Bundle keys shared by each factory and the code that reads the arguments; a put and its
   * matching get must use the same constant.
   */
  private static final String ARG_ACCOUNT = "arg_account";
  private static final String ARG_DEFAULT_MESSAGE_EDITOR_VALUES = "arg_default_message_editor_values";
  private static final String ARG_DEFAULT_MESSAGE_EDITOR_POSITION = "arg_default_message_editor_position";
  private static final String ARG_FEEDBACK_EMAIL = "arg_feedback_email";
  private static final String ARG_ICON_ID = "icon_id";
  private static final String ARG_PHONE_NUMBER = "phone_number";
  private static final String ARG_TITLE = "title";
  
  /**
   * Not instantiable; the class only holds nested types and static helpers.
   */
  private Dialogs() {}
  
  /**
   * Show dialog if it is not null.
   */
  public static void show(final DialogFragment dialog, final FragmentManager fm, final String tag) {
    // A null fragment is ignored; the tag is what the FragmentManager uses to find the dialog
    // later.
    if (dialog != null) {
      dialog.show(fm, tag);
    }
  }
  
  /**
   * Dismiss dialog (with safety)
   */
  public static void dismiss(final DialogFragment dialog) {
    if (dialog != null) {
      // Any exception from dismiss is logged and swallowed instead of propagating to the caller.
      try {
        dialog.dismiss();
      } catch (Exception e) {
        L.e(e); // just log exception
      }
    }
  }
  
}
