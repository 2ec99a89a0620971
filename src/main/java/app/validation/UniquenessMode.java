/*
 * Lists three uniqueness modes, each holding an integer code from 0 to 2.
 */
package app.validation;

public enum UniquenessMode {

  NO_DUPLICATES(0),
  NORMAL(1),
  UNRESTRICTED(2);

  private final int intValue;

  UniquenessMode(int value)
  {
    this.intValue = value;
  }
}
