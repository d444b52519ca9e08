// Stands in for Robolectric's shadow of android.app.TabActivity, which never starts a tab's activity: an empty
// pass-through, so Android's own TabActivity code runs.
package stubs.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/**
 * Extends ShadowActivityGroup, so tab activities share its handling and ShadowActivity's.
 */
@Implements(TabActivity.class)
public class ShadowTabActivity extends ShadowActivityGroup
{
}
