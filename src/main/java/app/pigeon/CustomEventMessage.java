/*
 * Holds the data of a custom event sent over the Flutter channel and converts it to and from a
 * six-element list in the fixed order name, eventName, parameters, extras, config, user. The
 * setters of name, eventName and user reject null with IllegalStateException. fromList goes
 * through those setters, so a null in slot 0, 1 or 5 makes decoding fail, while the three maps may
 * be null. PigeonCodec writes the toList form and rebuilds with fromList, so both orders must stay
 * identical.
 */
package app.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

/** 用于保存自定义事件发送数据的类 */
public final class CustomEventMessage {
  private @NonNull String name;

  public @NonNull String getName() {
    return name;
  }

  public void setName(@NonNull String setterArg) {
    if (setterArg == null) {
      throw new IllegalStateException("Nonnull field \"name\" is null.");
    }
    this.name = setterArg;
  }

  private @NonNull String eventName;

  public @NonNull String getEventName() {
    return eventName;
  }

  public void setEventName(@NonNull String setterArg) {
    if (setterArg == null) {
      throw new IllegalStateException("Nonnull field \"eventName\" is null.");
    }
    this.eventName = setterArg;
  }

  private @Nullable Map parameters;

  public @Nullable Map getParameters() {
    return parameters;
  }

  public void setParameters(@Nullable Map setterArg) {
    this.parameters = setterArg;
  }

  private @Nullable Map extras;

  public @Nullable Map getExtras() {
    return extras;
  }

  public void setExtras(@Nullable Map setterArg) {
    this.extras = setterArg;
  }

  private @Nullable Map config;

  public @Nullable Map getConfig() {
    return config;
  }

  public void setConfig(@Nullable Map setterArg) {
    this.config = setterArg;
  }

  private @NonNull UserInfo user;

  public @NonNull UserInfo getUser() {
    return user;
  }

  public void setUser(@NonNull UserInfo setterArg) {
    if (setterArg == null) {
      throw new IllegalStateException("Nonnull field \"user\" is null.");
    }
    this.user = setterArg;
  }

  /**
   * Package-private no-arg constructor; fields stay null until set, which fromList does for every
   * field.
   */
  CustomEventMessage() {}

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CustomEventMessage that = (CustomEventMessage) o;
    // name, eventName and user are dereferenced directly, so they must be set on this object; the
    // maps may be null through Objects.equals.
    return name.equals(that.name)
        && eventName.equals(that.eventName)
        && Objects.equals(parameters, that.parameters)
        && Objects.equals(extras, that.extras)
        && Objects.equals(config, that.config)
        && user.equals(that.user);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, so equal messages hash alike.
    return Objects.hash(name, eventName, parameters, extras, config, user);
  }

  @NonNull
  ArrayList toList() {
    ArrayList<Object> toListResult = new ArrayList<Object>(6);
    toListResult.add(name);
    toListResult.add(eventName);
    toListResult.add(parameters);
    toListResult.add(extras);
    toListResult.add(config);
    toListResult.add(user);
    return toListResult;
  }

  /**
   * Slots are read by position and cast; a wrong type throws ClassCastException, and a list of
   * fewer than six elements throws on get.
   */
  static @NonNull CustomEventMessage fromList(@NonNull ArrayList<Object> list) {
    CustomEventMessage pigeonResult = new CustomEventMessage();
    Object name = list.get(0);
    pigeonResult.setName((String) name);
    Object eventName = list.get(1);
    pigeonResult.setEventName((String) eventName);
    Object parameters = list.get(2);
    pigeonResult.setParameters((Map) parameters);
    Object extras = list.get(3);
    pigeonResult.setExtras((Map) extras);
    Object config = list.get(4);
    pigeonResult.setConfig((Map) config);
    Object user = list.get(5);
    pigeonResult.setUser((UserInfo) user);
    return pigeonResult;
  }
}
