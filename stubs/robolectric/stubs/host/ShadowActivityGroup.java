// Stands in for Robolectric's shadow of android.app.ActivityGroup, which never starts a group's activity: an empty
// pass-through, so Android's own ActivityGroup and LocalActivityManager code runs.
package stubs.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * Extends this package's ShadowActivity, so groups get its parent, result and finish handling.
 */
@Implements(ActivityGroup.class)
public class ShadowActivityGroup extends ShadowActivity
{
}
