/*
 * Singleton realm with id "vk", whose builder logs in through a token request and whose cipherer
 * protects stored secrets. VkAccountBuilder.connect runs TokenHttpTransaction through
 * HttpTransactions and parses the JSON reply into TokenResponse with Gson. It then writes the
 * token and user id into the configuration it shares with every account it builds. connect has to
 * run before build for the account to carry a token, which is the order
 * DefaultAccountService.saveAccount uses. Secrets are encrypted through the application's string
 * security service.
 */
package com.evvevan.messenger.xmpp.vk;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.evvevan.messenger.R;
import com.evvevan.messenger.ServiceApp;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.xmpp.account.Account;
import com.evvevan.messenger.xmpp.account.AccountBuilder;
import com.evvevan.messenger.xmpp.account.AccountConfiguration;
import com.evvevan.messenger.xmpp.account.AuthenticationException;
import com.evvevan.messenger.xmpp.common.security.Cipherer;
import com.evvevan.messenger.xmpp.common.security.CiphererException;
import com.evvevan.messenger.xmpp.http.HttpTransaction;
import com.evvevan.messenger.xmpp.http.HttpTransactions;
import com.evvevan.messenger.xmpp.realm.AbstractRealm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.SecretKey;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * VK: its accounts log in with login and password (the password token grant) and talk to the API
 * with the access token that gives.
 */
public final class VkRealm extends AbstractRealm {

  @Nonnull
  private static final VkRealm INSTANCE = new VkRealm();

  private VkRealm() {
    // The id "vk" becomes the account id prefix, for example "vk~0" from Realms.makeAccountId.
    super("vk", VkAccountConfiguration.class);
  }

  @Nonnull
  public static VkRealm getInstance() {
    return INSTANCE;
  }

  @Nonnull
  @Override
  public AccountBuilder newAccountBuilder(@Nonnull AccountConfiguration configuration, @Nullable Account editedAccount) {
    // The edited account is not used; any configuration that is not a VkAccountConfiguration fails
    // this cast with ClassCastException.
    return new VkAccountBuilder((VkAccountConfiguration) configuration);
  }

  @Nonnull
  @Override
  public Cipherer<AccountConfiguration, AccountConfiguration> getCipherer() {
    // A new cipherer on each call; it has no fields, so separate instances behave the same.
    return new VkConfigurationCipherer();
  }

  private static final class VkAccountBuilder implements AccountBuilder {

    /**
     * The same object ends up inside every VkAccount built here, so the token set by connect is
     * visible through them.
     */
    @Nonnull
    private final VkAccountConfiguration configuration;

    private VkAccountBuilder(@Nonnull VkAccountConfiguration configuration) {
      this.configuration = configuration;
    }

    /**
     * Gets the access token and user id for the login and password into the configuration.
     */
    @Override
    public void connect() throws AuthenticationException {
      final TokenResponse token;
      try {
        token = HttpTransactions.execute(new TokenHttpTransaction(configuration));
      } catch (IOException e) {
        // Network or read failures map to STATUS_NETWORK_ERROR, which keeps them apart from a
        // refused login.
        throw new AuthenticationException(AuthenticationException.STATUS_NETWORK_ERROR, e.getMessage(), null);
      }
      // Gson gives null for an empty body, and a refusal has no access_token. Both count as a
      // failed login and carry the server's error_description when one was parsed.
      if (token == null || token.accessToken == null) {
        throw new AuthenticationException(AuthenticationException.STATUS_ERROR,
            token != null ? token.errorDescription : null, null);
      }
      // Writes into the shared configuration that build later hands to the account.
      configuration.setAccessParameters(token.accessToken, token.userId);
    }

    @Override
    public void disconnect() {
    }

    @Nonnull
    @Override
    public VkAccount build(@Nonnull Data data) {
      // Uses whatever id the data carries; saveAccount calls this once with an empty id only to
      // read the realm.
      return new VkAccount(data.getAccountId(), configuration);
    }
  }

  /**
   * Gson fills the fields by their SerializedName keys; a key missing from the reply leaves its
   * field null.
   */
  private static final class TokenResponse {

    @SerializedName("access_token")
    String accessToken;

    @SerializedName("user_id")
    String userId;

    @SerializedName("error_description")
    String errorDescription;
  }

  private static final class TokenHttpTransaction implements HttpTransaction<TokenResponse> {

    @Nonnull
    private final VkAccountConfiguration configuration;

    private TokenHttpTransaction(@Nonnull VkAccountConfiguration configuration) {
      this.configuration = configuration;
    }

    @Nonnull
    @Override
    public String getUri() {
      // The base URL comes from a string resource, and the token path is appended to it.
      return Res.getString(R.string.url_vk) + "/token";
    }

    @Nonnull
    @Override
    public Method getHttpMethod() {
      // GET, so HttpTransactions passes the parameters to the Web helper.
      return Method.GET;
    }

    @Nonnull
    @Override
    public List<NameValuePair> getRequestParameters() {
      final List<NameValuePair> result = new ArrayList<NameValuePair>();
      // Password grant: login and password are exchanged for a token, with the scope listing
      // friends, messages and offline.
      result.add(new BasicNameValuePair("grant_type", "password"));
      result.add(new BasicNameValuePair("username", configuration.getLogin()));
      result.add(new BasicNameValuePair("password", configuration.getPassword()));
      result.add(new BasicNameValuePair("scope", "friends,messages,offline"));
      return result;
    }

    @Override
    public TokenResponse getResponse(@Nonnull HttpResponse response) throws IOException {
      // Every status is parsed the same way; connect decides success only by whether access_token
      // is present.
      return new Gson().fromJson(EntityUtils.toString(response.getEntity(), "UTF-8"), TokenResponse.class);
    }
  }

  /**
   * Encrypts the password and the access token; login and user id stay readable.
   */
  private static final class VkConfigurationCipherer implements Cipherer<AccountConfiguration, AccountConfiguration> {

    @Nonnull
    @Override
    public AccountConfiguration encrypt(@Nonnull SecretKey secret, @Nonnull AccountConfiguration decrypted) throws CiphererException {
      // The cast limits this cipherer to VK configurations.
      return convert(secret, (VkAccountConfiguration) decrypted, true);
    }

    @Nonnull
    @Override
    public AccountConfiguration decrypt(@Nonnull SecretKey secret, @Nonnull AccountConfiguration encrypted) throws CiphererException {
      return convert(secret, (VkAccountConfiguration) encrypted, false);
    }

    @Nonnull
    private static VkAccountConfiguration convert(@Nonnull SecretKey secret, @Nonnull VkAccountConfiguration from, boolean encrypt) throws CiphererException {
      // Builds a new configuration instead of changing the argument. The password is always
      // converted and the token only when present, while login and user id are copied as they are.
      final VkAccountConfiguration result = new VkAccountConfiguration(from.getLogin(), convert(secret, from.getPassword(), encrypt));
      result.setAccessParameters(from.getAccessToken() != null ? convert(secret, from.getAccessToken(), encrypt) : null, from.getUserId());
      return result;
    }

    @Nonnull
    private static String convert(@Nonnull SecretKey secret, @Nonnull String value, boolean encrypt) throws CiphererException {
      // Looked up from ServiceApp on every call. The result is Base64 of a 16-byte IV plus the
      // padded cipher text, so encrypting the same password twice gives different text.
      final Cipherer<String, String> cipherer = ServiceApp.getSecurityService().getStringSecurityService().getCipherer();
      return encrypt ? cipherer.encrypt(secret, value) : cipherer.decrypt(secret, value);
    }
  }
}
