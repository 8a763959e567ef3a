/*
 * Reads a JSON reply of the shape {"response": ..., "error": {...}} with Gson and reduces it to a
 * boolean, a string or an integer code. Each static helper parses the whole text again through
 * getResult, so nothing is cached between calls. The private Error and RequestParameter classes
 * only give Gson a target for the error object.
 */
package com.evvevan.messenger.xmpp.vk;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.evvevan.messenger.util.library.L;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class JsonResult {

  @Nullable
  private String response;

  @Nullable
  private Error error;

  /**
   * True only when the response field is exactly "1"; an error reply or any other value gives
   * false.
   */
  public static boolean asBoolean(@Nonnull String response) {
    return "1".equals(asString(response));
  }

  @Nullable
  public static String asString(@Nonnull String response) {
    return getResult(response).response;
  }

  /**
   * Returns the numeric response, otherwise the error code negated, otherwise -1. A non-numeric
   * response is logged and also gives -1.
   */
  public static int asResultCode(@Nonnull String response) {
    try {
      final JsonResult jsonResult = getResult(response);

      if (jsonResult.response != null) {
        return Integer.valueOf(jsonResult.response);
      } else if (jsonResult.error != null) {
        // For example, {"error":{"error_code":5}} gives -5, while {"response":"7"} gives 7.
        return -jsonResult.error.errorCode;
      }
    } catch (NumberFormatException e) {
      L.e(e);
    }

    return -1;
  }

  private static JsonResult getResult(String response) {
    final Gson gson = new Gson();
    return gson.fromJson(response, JsonResult.class);
  }

  private static class Error {

    @SerializedName("error_code")
    int errorCode;

    @SerializedName("error_msg")
    String errorMessage;

    @SerializedName("request_params")
    ArrayList<RequestParameter> requestParameters;

    public int getErrorCode() {
      return errorCode;
    }

    public String getErrorMessage() {
      return errorMessage;
    }

    public ArrayList<RequestParameter> getRequestParameters() {
      return requestParameters;
    }
  }

  private static class RequestParameter {

    String key;
    String value;

    public String getKey() {
      return key;
    }

    public String getValue() {
      return value;
    }
  }
}
