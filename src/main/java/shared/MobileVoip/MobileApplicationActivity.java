/*
 * Base class for the app's screens, tying each screen's lifecycle to the shared application
 * objects. A screen either inflates its own options menu (the menu-id constructors) or falls back
 * to the platform default. Subclasses must supply their broadcast receivers and save and restore
 * their visible state. onCreate collects receivers, onResume registers them, marks the screen
 * visible and runs pending redirections, and onPause unregisters them. State goes into the tab
 * control's bundle store in onStop and is read back in onStart, keyed by the concrete class, and
 * cleared in onDestroy.
 */
package shared.MobileVoip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.Map;

abstract public class MobileApplicationActivity extends Activity {
    private int mMenuId = 0;
    private boolean mOwnMenu = false;
    protected MobileApplicationBroadcastReceiver mBroadcastReceiver = new MobileApplicationBroadcastReceiver(
            this);
    private boolean hasCustomTitleBarUpdate = false;
    private boolean isVisible = false;
    /**
     * Maps an action name to the handler run when the tab control holds a redirection for that
     * action. Each action has one handler, and a later add replaces the earlier one.
     */
    private HashMap<String, OnRedirectListener> redirectionListeners = new HashMap<String, OnRedirectListener>();

    public MobileApplicationActivity() {
        mOwnMenu = false;
        hasCustomTitleBarUpdate = false;
    }

    public MobileApplicationActivity(int menuId) {
        mMenuId = menuId;
        mOwnMenu = true;
        hasCustomTitleBarUpdate = false;
    }

    public MobileApplicationActivity(int menuId, boolean customTitleBarUpdate) {
        mMenuId = menuId;
        mOwnMenu = true;
        hasCustomTitleBarUpdate = customTitleBarUpdate;
    }

    public MobileApplicationActivity(boolean customTitleBarUpdate) {
        mOwnMenu = false;
        hasCustomTitleBarUpdate = customTitleBarUpdate;
    }

    public boolean onBackKeyPressed() {
        return false;
    }

    public boolean onVolumeUp() {
        return false;
    }

    public boolean onVolumeDown() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        if (this.mOwnMenu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(mMenuId, menu);

            result = true;
        } else {
            result = super.onCreateOptionsMenu(menu);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Subclass handlers only see items when this screen inflated its own menu; an unhandled id
        // falls through to the platform.
        if (mOwnMenu && onMenuItemSelected(item.getItemId())) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected boolean onMenuItemSelected(int id) {
        return false;
    }

    protected MobileApplication getApp() {
        return (MobileApplication) getApplication();
    }

    protected MobileApplication getRunningApp() {
        return getApp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Debug.Trace(this, "onCreated - savedInstanceState=%s", savedInstanceState);
        super.onCreate(savedInstanceState);
        // The analytics context is set only when the permission control allows it; the same check
        // guards the start and stop calls in onStart and onStop.
        if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.google_analytics)) {
            EasyTracker.getInstance().setContext(this);
        }

        // Receivers are only collected here and go live when onResume registers them. The
        // redirection receiver is added after the subclass ones, so it replaces any subclass
        // receiver for the same action.
        onSetupReceivers(mBroadcastReceiver);
        mBroadcastReceiver.Add(TabControl.BROADCASTID_REDIRECTION, new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                checkRedirection();
            }
        });
    }

    protected abstract void onSetupReceivers(BroadcastSubscription broadcastReceiver);

    protected abstract void restoreVisibleState(Bundle bundle);

    protected abstract void saveVisibleState(Bundle bundle);

    @Override
    protected void onStart() {
        Debug.Trace(this, "onStart");
        super.onStart();
        if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.google_analytics)) {
            EasyTracker.getInstance().activityStart(this);
        }
        // restore the state of this screen, saved in onStop
        Bundle bundle = getRunningApp().mTabControl.GetBundle(getClass());
        if (bundle != null) {
            restoreVisibleState(bundle);
        }
    }

    @Override
    protected void onRestart() {
        Debug.Trace(this, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Debug.Trace(this, "onResume");
        super.onResume();
        isVisible = true;
        // The screen on top of the current tab draws the call screen of a call that no screen started.
        getApp().mCommunicationControl.mMobileApplicationActivityForDrawingCallActivity = this;
        mBroadcastReceiver.RegisterReceivers();
        updateTitleBar(getApp().mTabControl);
        // Checked on every resume because a redirection broadcast sent while the screen was paused
        // is not received.
        checkRedirection();
    }

    @Override
    protected void onPause() {
        Debug.Trace(this, "onPause");
        super.onPause();
        isVisible = false;
        mBroadcastReceiver.UnregisterReceivers();
    }

    @Override
    protected void onStop() {
        Debug.Trace(this, "onStop");
        super.onStop();
        if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.google_analytics)) {
            // Stop the tracker when it is no longer needed.
            EasyTracker.getInstance().activityStop(this);
        }
        Bundle bundle = new Bundle();
        // save the current state of this view, so that it can be restored
        // from the bundle when the view is started again
        saveVisibleState(bundle);
        // Stored under the concrete class, the same key onStart reads with GetBundle.
        getApp().mTabControl.SaveBundle(getClass(), bundle);
    }

    @Override
    protected void onDestroy() {
        Debug.Trace(this, "onDestroy");
        super.onDestroy();
        if (mBroadcastReceiver.isRegistered()) {
            // this should already have been taken care of in onPause
            mBroadcastReceiver.UnregisterReceivers();
        }
        // Clears the entry saved under this class, so the saved state does not outlive the
        // destroyed screen.
        getApp().mTabControl.ClearBundle(getClass());

    }

    protected void updateTitleBar(TabControl tabControl) {
        // activities with a custom title bar update set up the title bar themselves
        if (!hasCustomTitleBarUpdate) {
            // Resets the title bar to no icon, a disabled element and an empty title.
            tabControl.SetTitleBar(TabControl.ETitleBarIcon.None, TabControl.BarElementState.Disabled, null, "", null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Debug.Trace(this, "onKeyDown - keyCode=%d, parent=%s", keyCode, getParent());
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // do not allow a window to be closed by pressing back
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    protected boolean isVisible() {
        return isVisible;
    }

    protected void hideScreen(boolean isHidden) {
        // Passes the inverse: hiding the screen sets the tab control's screen flag to false.
        getApp().mTabControl.setScreen(!isHidden);
    }

    protected void addRedirectionListener(String action, OnRedirectListener redirectListener) {
        redirectionListeners.put(action, redirectListener);
    }

    /**
     * Runs at most one handler per pass and then rescans from the start, so a handler may change
     * the listener map without disturbing the iteration. The loop ends only on a pass where none
     * of the listed actions has a redirection.
     */
    private void checkRedirection() {
        boolean finished;
        do {
            finished = true;
            for (Map.Entry<String, OnRedirectListener> redirect : redirectionListeners
                    .entrySet()) {
                TabControl.Redirection redirection = getApp().mTabControl.GetRedirection(redirect.getKey());
                if (redirection != null) {
                    redirect.getValue().onRedirect();
                    finished = false;
                    break;
                }
            }
        } while (!finished);
    }

    public interface OnRedirectListener {
        public void onRedirect();
    }
}
