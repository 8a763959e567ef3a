/*
 * Mutable holder of the VK credentials and, after a login, the access parameters; as a Parcelable
 * it can be passed between Android components. writeToParcel and CREATOR must handle the four
 * strings in the same order: login, password, access token, user id. Any field added to one side
 * has to be added to the other at the same position.
 */
package com.evvevan.messenger.xmpp.vk;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvevan.messenger.xmpp.account.AccountConfiguration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Login and password of a VK account, and the access token and user id that logging in with them
 * gives. Stored as JSON, the password and token encrypted by VkRealm's cipherer.
 */
public class VkAccountConfiguration implements AccountConfiguration {

  public static final Parcelable.Creator<VkAccountConfiguration> CREATOR = new Parcelable.Creator<VkAccountConfiguration>() {
    @Override
    public VkAccountConfiguration createFromParcel(Parcel in) {
      // Reads in the order writeToParcel wrote: first the two constructor strings, then the token
      // and user id through setAccessParameters.
      final VkAccountConfiguration result = new VkAccountConfiguration(in.readString(), in.readString());
      result.setAccessParameters(in.readString(), in.readString());
      return result;
    }

    @Override
    public VkAccountConfiguration[] newArray(int size) {
      return new VkAccountConfiguration[size];
    }
  };

  @Nonnull
  private String login;

  @Nonnull
  private String password;

  @Nullable
  private String accessToken;

  @Nullable
  private String userId;

  /**
   * A new configuration has no access token or user id until setAccessParameters runs, as
   * VkAccountBuilder.connect does after a login.
   */
  public VkAccountConfiguration(@Nonnull String login, @Nonnull String password) {
    this.login = login;
    this.password = password;
  }

  @Nonnull
  @Override
  public String getLogin() {
    return login;
  }

  @Nonnull
  public String getPassword() {
    return password;
  }

  @Nullable
  public String getAccessToken() {
    return accessToken;
  }

  @Nullable
  public String getUserId() {
    return userId;
  }

  /**
   * Sets both values together; passing null for both clears them.
   */
  public void setAccessParameters(@Nullable String accessToken, @Nullable String userId) {
    this.accessToken = accessToken;
    this.userId = userId;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(login);
    out.writeString(password);
    // A null token or user id is written as a null string, and readString gives back null on the
    // other side.
    out.writeString(accessToken);
    out.writeString(userId);
  }
}
