/*
 * Adds no members to BaseListener and only names a distinct listener subtype.
 */
package app.listen;

import app.event.BaseListener;

public interface ExtendedListener extends BaseListener
{
}
