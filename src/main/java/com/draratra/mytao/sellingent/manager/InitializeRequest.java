/*
 * Carries the three strings of an initialize call and converts them to and from the positional
 * list that MelvarelMessageCodec writes under tag 131. In that list, appToken is at index 0,
 * endpoint at 1 and accountId at 2.
 */
package com.draratra.mytao.sellingent.manager;

import java.util.ArrayList;
import java.util.Objects;

/** Generated class from Pigeon that represents data sent in messages. */
@SuppressWarnings("unused")
public final class InitializeRequest {
  private String appToken;
  public String getAppToken() {
    return appToken;
  }

  public void setAppToken(String setterArg) {
    this.appToken = setterArg;
  }

  private String endpoint;
  public String getEndpoint() {
    return endpoint;
  }

  public void setEndpoint(String setterArg) {
    this.endpoint = setterArg;
  }

  private String accountId;
  public String getAccountId() {
    return accountId;
  }

  public void setAccountId(String setterArg) {
    this.accountId = setterArg;
  }

  /**
   * The order here must match fromList and the Dart side, or fields arrive swapped.
   */
  ArrayList<Object> toList() {
    ArrayList<Object> toListResult = new ArrayList<Object>(3);
    toListResult.add(appToken);
    toListResult.add(endpoint);
    toListResult.add(accountId);
    return toListResult;
  }

  /**
   * Any element may be null and is kept as null; a list shorter than three throws
   * IndexOutOfBoundsException, and a non-String element throws ClassCastException.
   */
  static InitializeRequest fromList(ArrayList<Object> list) {
    InitializeRequest pigeonResult = new InitializeRequest();
    Object appToken = list.get(0);
    pigeonResult.setAppToken(
        (String) appToken);
    Object endpoint = list.get(1);
    pigeonResult.setEndpoint(
        (String) endpoint);
    Object accountId = list.get(2);
    pigeonResult.setAccountId(
        (String) accountId);
    return pigeonResult;
  }

  /**
   * Value equality over all three fields, with nulls compared safely; hashCode uses the same
   * fields, so equal requests hash alike.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    InitializeRequest that = (InitializeRequest) o;
    return Objects.equals(appToken, that.appToken) && Objects.equals(endpoint, that.endpoint) && Objects.equals(accountId, that.accountId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(appToken, endpoint, accountId);
  }
}
