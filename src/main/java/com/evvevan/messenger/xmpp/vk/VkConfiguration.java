/*
 * Supplies the client id and client secret as non-null strings.
 */
package com.evvevan.messenger.xmpp.vk;

import javax.annotation.Nonnull;

public interface VkConfiguration {

  @Nonnull
  String getClientId();

  @Nonnull
  String getClientSecret();
}
