/*
 * Unchecked exception type with no fields, constructors or methods of its own.
 */
package com.draratra.mytao.commanderact.manager;

public class FlutterError extends RuntimeException {}
