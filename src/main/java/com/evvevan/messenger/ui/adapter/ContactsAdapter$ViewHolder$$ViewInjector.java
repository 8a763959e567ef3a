/*
 * Binds the contact row holder's views by resource id through ButterKnife, and the reset method
 * clears them again. The icon, name, number, type and account views are optional lookups, so a row
 * layout that lacks one leaves that field null. Only the contact container is a required lookup,
 * so the row's click and selection highlighting can rely on it.
 */
package com.evvevan.messenger.ui.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.evvevan.messenger.R;

public class ContactsAdapter$ViewHolder$$ViewInjector<T extends ContactsAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.icon, null);
    target.icon = finder.castView(view, R.id.icon, "field 'icon'");
    view = finder.findOptionalView(source, R.id.name, null);
    target.name = finder.castView(view, R.id.name, "field 'name'");
    view = finder.findOptionalView(source, R.id.phone_number, null);
    target.phoneNumber = finder.castView(view, R.id.phone_number, "field 'phoneNumber'");
    view = finder.findOptionalView(source, R.id.type, null);
    target.type = finder.castView(view, R.id.type, "field 'type'");
    view = finder.findOptionalView(source, R.id.account, null);
    target.account = finder.castView(view, R.id.account, "field 'account'");
    view = finder.findRequiredView(source, R.id.contact_container, "field 'container'");
    target.container = view;
  }

  /**
   * Nulls every bound field, including the required container, so a reset holder keeps no view
   * references.
   */
  @Override public void reset(T target) {
    target.icon = null;
    target.name = null;
    target.phoneNumber = null;
    target.type = null;
    target.account = null;
    target.container = null;
  }
}
