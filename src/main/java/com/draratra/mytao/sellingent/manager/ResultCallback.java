package com.draratra.mytao.sellingent.manager;

/**
 * Takes an Object, so each implementation casts it, and a wrong type throws.
 */
public interface ResultCallback {

  /** Success case callback method for handling returned result. */
  void success(Object result);
}
