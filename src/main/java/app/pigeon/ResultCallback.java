/*
 * Single-method callback through which API implementations hand back their result.
 */
package app.pigeon;

public interface ResultCallback {
    void success(Object t);
}
