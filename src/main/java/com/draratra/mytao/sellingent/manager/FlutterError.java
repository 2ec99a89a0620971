/*
 * Unchecked exception type that declares no members beyond RuntimeException's.
 */
package com.draratra.mytao.sellingent.manager;

public class FlutterError extends RuntimeException {}
