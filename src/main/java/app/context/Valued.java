/*
 * Gives the enums here a shared getValue accessor typed as Object.
 */
package app.context;

public interface Valued {
    public Object getValue();
}
