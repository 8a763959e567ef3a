/*
 * A single process-wide instance that stores the client id and secret through its setters and
 * hands them back through the VkConfiguration getters.
 */
package com.evvevan.messenger.xmpp.vk;

import javax.annotation.Nonnull;

public class VkConfigurationImpl implements VkConfiguration {

  @Nonnull
  private static final VkConfigurationImpl instance = new VkConfigurationImpl();

  @Nonnull
  private String clientId;

  @Nonnull
  private String clientSecret;

  /**
   * Private, so getInstance is the only way to reach the shared object.
   */
  private VkConfigurationImpl() {
  }

  @Nonnull
  public static VkConfigurationImpl getInstance() {
    return instance;
  }

  @Nonnull
  public String getClientId() {
    return clientId;
  }

  @Nonnull
  public String getClientSecret() {
    return clientSecret;
  }

  public void setClientId(@Nonnull String clientId) {
    this.clientId = clientId;
  }

  public void setClientSecret(@Nonnull String clientSecret) {
    this.clientSecret = clientSecret;
  }
}
