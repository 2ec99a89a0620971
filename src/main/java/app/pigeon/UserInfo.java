/*
 * Holds user identity and consent data carried inside page and custom event messages, and converts
 * it to and from a five-element list ordered userId, advertisingId, anonymousId, logged, consent.
 * Only logged and consent are required: their setters throw IllegalStateException on null.
 * fromList calls every setter, so a null in slot 3 or 4 fails decoding, while the three ids may be
 * null. PigeonCodec gives it its own type code, so it encodes the same whether alone or nested in
 * an event's list.
 */
package app.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

/** 用户信息类 */
public final class UserInfo {
  private @Nullable String userId;

  public @Nullable String getUserId() {
    return userId;
  }

  public void setUserId(@Nullable String setterArg) {
    this.userId = setterArg;
  }

  private @Nullable String advertisingId;

  public @Nullable String getAdvertisingId() {
    return advertisingId;
  }

  public void setAdvertisingId(@Nullable String setterArg) {
    this.advertisingId = setterArg;
  }

  private @Nullable String anonymousId;

  public @Nullable String getAnonymousId() {
    return anonymousId;
  }

  public void setAnonymousId(@Nullable String setterArg) {
    this.anonymousId = setterArg;
  }

  private @NonNull String logged;

  public @NonNull String getLogged() {
    return logged;
  }

  public void setLogged(@NonNull String setterArg) {
    if (setterArg == null) {
      throw new IllegalStateException("Nonnull field \"logged\" is null.");
    }
    this.logged = setterArg;
  }

  private @NonNull Map consent;

  public @NonNull Map getConsent() {
    return consent;
  }

  public void setConsent(@NonNull Map setterArg) {
    if (setterArg == null) {
      throw new IllegalStateException("Nonnull field \"consent\" is null.");
    }
    this.consent = setterArg;
  }

  /**
   * Package-private; logged and consent stay null until set, so equals expects fromList or the
   * setters to run first.
   */
  UserInfo() {}

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UserInfo userInfo = (UserInfo) o;
    // The ids compare null-safely, while logged and consent are dereferenced on this side only.
    return Objects.equals(userId, userInfo.userId)
        && Objects.equals(advertisingId, userInfo.advertisingId)
        && Objects.equals(anonymousId, userInfo.anonymousId)
        && logged.equals(userInfo.logged)
        && consent.equals(userInfo.consent);
  }

  @Override
  public int hashCode() {
    return Objects.hash(userId, advertisingId, anonymousId, logged, consent);
  }

  @NonNull
  ArrayList toList() {
    ArrayList<Object> toListResult = new ArrayList<Object>(5);
    toListResult.add(userId);
    toListResult.add(advertisingId);
    toListResult.add(anonymousId);
    toListResult.add(logged);
    toListResult.add(consent);
    return toListResult;
  }

  /**
   * Reads slots by position, so a list shorter than five throws on get.
   */
  static @NonNull UserInfo fromList(@NonNull ArrayList<Object> list) {
    UserInfo pigeonResult = new UserInfo();
    Object userId = list.get(0);
    pigeonResult.setUserId((String) userId);
    Object advertisingId = list.get(1);
    pigeonResult.setAdvertisingId((String) advertisingId);
    Object anonymousId = list.get(2);
    pigeonResult.setAnonymousId((String) anonymousId);
    Object logged = list.get(3);
    pigeonResult.setLogged((String) logged);
    Object consent = list.get(4);
    pigeonResult.setConsent((Map) consent);
    return pigeonResult;
  }
}
