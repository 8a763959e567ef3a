package com.evvevan.messenger.xmpp.vk;

import com.evvevan.messenger.xmpp.account.Account;
import com.evvevan.messenger.xmpp.realm.Realm;

import javax.annotation.Nonnull;

/**
 * A VK account as VkRealm's account builder makes it; the transactions take their access token from
 * its configuration.
 */
public class VkAccount implements Account {

  @Nonnull
  private final String id;

  @Nonnull
  private final VkAccountConfiguration configuration;

  public VkAccount(@Nonnull String id, @Nonnull VkAccountConfiguration configuration) {
    this.id = id;
    this.configuration = configuration;
  }

  @Nonnull
  public String getId() {
    return id;
  }

  @Nonnull
  @Override
  public Realm getRealm() {
    // Always VkRealm's single instance, so all VK accounts share one realm.
    return VkRealm.getInstance();
  }

  @Nonnull
  @Override
  public VkAccountConfiguration getConfiguration() {
    return configuration;
  }

  @Override
  public boolean isEnabled() {
    // VK accounts are always enabled; nothing in this class turns one off.
    return true;
  }
}
