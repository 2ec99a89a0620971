/*
 * Holds the data of a page event sent over the Flutter channel and converts it to and from a
 * seven-element list in the fixed order pageType, pageName, eventName, parameters, extras, config,
 * user. The setters of pageType, pageName, eventName and user reject null with
 * IllegalStateException. fromList goes through those setters, so a null in slot 0, 1, 2 or 6 makes
 * decoding fail, while the three maps may be null. PigeonCodec writes the toList form and rebuilds
 * with fromList, so both orders must stay identical.
 */
package app.pigeon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

/** 用于保存页面事件发送数据的类 */
public final class PageEventMessage {
  private @NonNull String pageType;

  public @NonNull String getPageType() {
    return pageType;
  }

  public void setPageType(@NonNull String setterArg) {
    if (setterArg == null) {
      throw new IllegalStateException("Nonnull field \"pageType\" is null.");
    }
    this.pageType = setterArg;
  }

  private @NonNull String pageName;

  public @NonNull String getPageName() {
    return pageName;
  }

  public void setPageName(@NonNull String setterArg) {
    if (setterArg == null) {
      throw new IllegalStateException("Nonnull field \"pageName\" is null.");
    }
    this.pageName = setterArg;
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
  PageEventMessage() {}

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PageEventMessage that = (PageEventMessage) o;
    // pageType, pageName, eventName and user are dereferenced directly, so they must be set on
    // this object; the maps may be null through Objects.equals.
    return pageType.equals(that.pageType)
        && pageName.equals(that.pageName)
        && eventName.equals(that.eventName)
        && Objects.equals(parameters, that.parameters)
        && Objects.equals(extras, that.extras)
        && Objects.equals(config, that.config)
        && user.equals(that.user);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, so equal messages hash alike.
    return Objects.hash(pageType, pageName, eventName, parameters, extras, config, user);
  }

  @NonNull
  ArrayList toList() {
    ArrayList<Object> toListResult = new ArrayList<Object>(7);
    toListResult.add(pageType);
    toListResult.add(pageName);
    toListResult.add(eventName);
    toListResult.add(parameters);
    toListResult.add(extras);
    toListResult.add(config);
    toListResult.add(user);
    return toListResult;
  }

  /**
   * Slots are read by position and cast; a wrong type throws ClassCastException, and a list of
   * fewer than seven elements throws on get.
   */
  static @NonNull PageEventMessage fromList(@NonNull ArrayList<Object> list) {
    PageEventMessage pigeonResult = new PageEventMessage();
    Object pageType = list.get(0);
    pigeonResult.setPageType((String) pageType);
    Object pageName = list.get(1);
    pigeonResult.setPageName((String) pageName);
    Object eventName = list.get(2);
    pigeonResult.setEventName((String) eventName);
    Object parameters = list.get(3);
    pigeonResult.setParameters((Map) parameters);
    Object extras = list.get(4);
    pigeonResult.setExtras((Map) extras);
    Object config = list.get(5);
    pigeonResult.setConfig((Map) config);
    Object user = list.get(6);
    pigeonResult.setUser((UserInfo) user);
    return pigeonResult;
  }
}
