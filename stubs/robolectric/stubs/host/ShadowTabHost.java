// Stands in for Robolectric's shadow of android.widget.TabHost, which never starts a tab's activity: an empty
// pass-through, so Android's own TabHost code runs.
package stubs.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Only ShadowViewGroup's handling stays; TabHost's own methods run unshadowed.
 */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup
{
}
