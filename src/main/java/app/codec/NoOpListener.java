/*
 * Implements LifecycleListener with start and stop callbacks that do nothing.
 */
package app.codec;

public final class NoOpListener implements LifecycleListener
{
 @Override public void onStart() { }
 @Override public void onStop() { }
}
