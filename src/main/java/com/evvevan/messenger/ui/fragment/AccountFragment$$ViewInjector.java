/*
 * Binds the views of an account settings layout into an AccountFragment and wires its click
 * handlers to the fragment's methods. inject looks up each view by resource id, casts it to the
 * field's type and assigns it, and sets debounced click listeners that call onSubmit,
 * toggleAdvancedOptions and onDelete. Views looked up with findRequiredView must exist in the
 * layout. Views looked up with findOptionalView may be absent, which leaves the matching field
 * null. reset clears every assigned field again.
 */
package com.evvevan.messenger.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.evvevan.messenger.R;

public class AccountFragment$$ViewInjector<T extends com.evvevan.messenger.ui.fragment.AccountFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.login, "field 'loginEditText'");
    target.loginEditText = finder.castView(view, R.id.login, "field 'loginEditText'");
    view = finder.findRequiredView(source, R.id.password, "field 'passwordEditText'");
    target.passwordEditText = finder.castView(view, R.id.password, "field 'passwordEditText'");
    // The submit view is looked up once and used both for the field and for the click handler, so
    // the description names both.
    view = finder.findRequiredView(source, R.id.submit, "field 'submit' and method 'onSubmit'");
    target.submit = finder.castView(view, R.id.submit, "field 'submit'");
    // DebouncingOnClickListener ignores clicks that arrive too soon after the previous one, so a
    // quick double tap calls onSubmit once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onSubmit();
        }
      });
    view = finder.findRequiredView(source, R.id.submit_container, "field 'submitContainer'");
    target.submitContainer = finder.castView(view, R.id.submit_container, "field 'submitContainer'");
    view = finder.findRequiredView(source, R.id.delete_container, "field 'deleteContainer'");
    target.deleteContainer = finder.castView(view, R.id.delete_container, "field 'deleteContainer'");
    // The server, port, resource and advanced-option views belong to only one layout variant, so
    // each is looked up as optional.
    view = finder.findOptionalView(source, R.id.server, null);
    target.serverEditText = finder.castView(view, R.id.server, "field 'serverEditText'");
    view = finder.findOptionalView(source, R.id.port, null);
    target.portEditText = finder.castView(view, R.id.port, "field 'portEditText'");
    view = finder.findOptionalView(source, R.id.resource, null);
    target.resourceEditText = finder.castView(view, R.id.resource, "field 'resourceEditText'");
    view = finder.findOptionalView(source, R.id.advanced_options_container, null);
    // No cast is needed here because the field is declared as a plain View.
    target.advancedOptions = view;
    view = finder.findOptionalView(source, R.id.advanced_options, null);
    target.showHideAdvancedOptions = finder.castView(view, R.id.advanced_options, "field 'showHideAdvancedOptions'");
    // The listener is attached only when the optional view exists; without this check a layout
    // lacking it would throw on setOnClickListener.
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            View p0
          ) {
            target.toggleAdvancedOptions();
          }
        });
    }
    view = finder.findOptionalView(source, R.id.username_without_domain_usage, null);
    target.userNameWithoutDomain = finder.castView(view, R.id.username_without_domain_usage, "field 'userNameWithoutDomain'");
    view = finder.findOptionalView(source, R.id.tls_title, null);
    target.tlsTitle = finder.castView(view, R.id.tls_title, "field 'tlsTitle'");
    view = finder.findOptionalView(source, R.id.tls_spinner, null);
    target.tlsSpinner = finder.castView(view, R.id.tls_spinner, "field 'tlsSpinner'");
    // The delete button has no field and is looked up only to attach its click handler.
    view = finder.findRequiredView(source, R.id.delete, "method 'onDelete'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onDelete();
        }
      });
  }

  /**
   * Only fields are nulled here; the listeners set in inject stay on their views.
   */
  @Override public void reset(T target) {
    target.loginEditText = null;
    target.passwordEditText = null;
    target.submit = null;
    target.submitContainer = null;
    target.deleteContainer = null;
    target.serverEditText = null;
    target.portEditText = null;
    target.resourceEditText = null;
    target.advancedOptions = null;
    target.showHideAdvancedOptions = null;
    target.userNameWithoutDomain = null;
    target.tlsTitle = null;
    target.tlsSpinner = null;
  }
}
