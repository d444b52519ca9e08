// Stands in for Robolectric's shadow of android.widget.TabHost.TabSpec, which keeps a tab's content intent to itself:
// an empty pass-through, so Android's own TabSpec code runs.
package stubs.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowTabSpec
{
}
