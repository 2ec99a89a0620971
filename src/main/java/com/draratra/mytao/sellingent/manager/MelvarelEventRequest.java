/*
 * Carries an event name and a raw map of data for the sendMelvarelEvent call. It converts to and
 * from the two-element list the codec writes under tag 130, name first and data second.
 */
package com.draratra.mytao.sellingent.manager;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

/** Generated class from Pigeon that represents data sent in messages. */
@SuppressWarnings("unused")
public final class MelvarelEventRequest {
  private String name;
  public String getName() {
    return name;
  }

  public void setName(String setterArg) {
    this.name = setterArg;
  }

  private Map data;
  public Map getData() {
    return data;
  }

  public void setData(Map setterArg) {
    this.data = setterArg;
  }

  ArrayList<Object> toList() {
    ArrayList<Object> toListResult = new ArrayList<Object>(2);
    toListResult.add(name);
    toListResult.add(data);
    return toListResult;
  }

  /**
   * The map is taken as decoded, with no check of its keys or values; a null map stays null.
   */
  static MelvarelEventRequest fromList(ArrayList<Object> list) {
    MelvarelEventRequest pigeonResult = new MelvarelEventRequest();
    Object name = list.get(0);
    pigeonResult.setName(
        (String) name);
    Object data = list.get(1);
    pigeonResult.setData(
        (Map) data);
    return pigeonResult;
  }

  /**
   * Map equality compares entries, so requests with equal names and equal map contents are equal
   * even when the maps are different objects.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MelvarelEventRequest that = (MelvarelEventRequest) o;
    return Objects.equals(name, that.name) && Objects.equals(data, that.data);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, data);
  }
}
