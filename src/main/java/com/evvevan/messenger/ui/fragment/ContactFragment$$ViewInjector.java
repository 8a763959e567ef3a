/*
 * Binds ContactFragment's photo, delete container, account type, birthday and sex views from the
 * given source by id, and sends clicks on the delete view to onDelete. Every lookup is required,
 * so a layout missing any of these ids makes the whole inject call fail. reset clears the bound
 * fields but leaves the click listener on the delete view in place.
 */
package com.evvevan.messenger.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.evvevan.messenger.R;

public class ContactFragment$$ViewInjector<T extends com.evvevan.messenger.ui.fragment.ContactFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.contact_photo, "field 'contactPhoto'");
    target.contactPhoto = finder.castView(view, R.id.contact_photo, "field 'contactPhoto'");
    view = finder.findRequiredView(source, R.id.delete_container, "field 'deleteButtonContainer'");
    // The container is stored as a plain View, so it needs no cast.
    target.deleteButtonContainer = view;
    view = finder.findRequiredView(source, R.id.account_type_icon, "field 'accountTypeIcon'");
    target.accountTypeIcon = finder.castView(view, R.id.account_type_icon, "field 'accountTypeIcon'");
    view = finder.findRequiredView(source, R.id.account_type_text, "field 'accountTypeText'");
    target.accountTypeText = finder.castView(view, R.id.account_type_text, "field 'accountTypeText'");
    view = finder.findRequiredView(source, R.id.date_of_birth_icon, "field 'dateOfBirthIcon'");
    target.dateOfBirthIcon = finder.castView(view, R.id.date_of_birth_icon, "field 'dateOfBirthIcon'");
    view = finder.findRequiredView(source, R.id.date_of_birth_text, "field 'dateOfBirthText'");
    target.dateOfBirthText = finder.castView(view, R.id.date_of_birth_text, "field 'dateOfBirthText'");
    view = finder.findRequiredView(source, R.id.sex_icon, "field 'sexIcon'");
    target.sexIcon = finder.castView(view, R.id.sex_icon, "field 'sexIcon'");
    view = finder.findRequiredView(source, R.id.sex_text, "field 'sexText'");
    target.sexText = finder.castView(view, R.id.sex_text, "field 'sexText'");
    view = finder.findRequiredView(source, R.id.delete, "method 'onDelete'");
    // The debouncing listener ignores further clicks until its re-enable is posted back to the
    // main thread, so a quick double tap calls onDelete only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onDelete();
      }
    });
  }

  @Override public void reset(T target) {
    target.contactPhoto = null;
    target.deleteButtonContainer = null;
    target.accountTypeIcon = null;
    target.accountTypeText = null;
    target.dateOfBirthIcon = null;
    target.dateOfBirthText = null;
    target.sexIcon = null;
    target.sexText = null;
  }
}
