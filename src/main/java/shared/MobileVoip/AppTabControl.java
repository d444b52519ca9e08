/*
 * Keeps the tab host's shared state and turns every change into a broadcast. A setter updates a
 * field and sends an intent, and the screens that receive it read the new state back through the
 * getters (GetTitleBar, GetTabState, ShowTabs). Redirections are built with CreateRedirection and
 * any further Push calls, published at once by RequestRedirection, and then taken one at a time by
 * GetRedirection for a matching action. Switching tabs is checked against enabledTabs, whose order
 * follows the ETab ids. Screen bundles are kept per activity class until they are cleared.
 */
package shared.MobileVoip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The state the tab host and its screens share: title bar, tabs, saved screen bundles, pending
 * redirections, screen and soft-keyboard state. Every change is announced with a TabControl
 * broadcast. The drawable ids are set by the application before it calls Init.
 */
public class AppTabControl implements TabControl
{
	/**
	 * Each icon has three ids: the plain one, _act and _dis. GetTitleBarResource puts them into an
	 * array in that order and indexes it by the state id.
	 */
	public static int R_drawable_btn_action_plus_act, R_drawable_btn_action_plus_dis, R_drawable_btn_action_plus;
	public static int R_drawable_btn_action_logout_act, R_drawable_btn_action_logout_dis, R_drawable_btn_action_logout;
	public static int R_drawable_btn_action_spec_act, R_drawable_btn_action_spec_dis, R_drawable_btn_action_spec;
	public static int R_drawable_btn_action_message_act, R_drawable_btn_action_message_dis, R_drawable_btn_action_message;
	public static int R_drawable_btn_action_tool_act, R_drawable_btn_action_tool_dis, R_drawable_btn_action_tool;

	/**
	 * An action name and its extras, which stay pending until GetRedirection is called with the
	 * same action.
	 */
	private static class AppRedirection implements Redirection
	{
		private String mAction;
		private Bundle mExtras;

		AppRedirection(String action, Bundle extras)
		{
			mAction = action;
			mExtras = extras;
		}

		@Override
		public String GetAction()
		{
			return mAction;
		}

		@Override
		public Bundle GetExtras()
		{
			return mExtras;
		}
	}

	/**
	 * Collects redirections; RequestRedirection copies the whole list into the pending queue in
	 * one step, so several Push calls are published together.
	 */
	private static class AppRedirectionRequest implements RedirectionRequest
	{
		private ArrayList<Redirection> mRedirections = new ArrayList<Redirection>();

		@Override
		public void Push(String action, Bundle extras)
		{
			mRedirections.add(new AppRedirection(action, extras));
		}
	}

	/**
	 * These values come from the constructor and are only returned by the getters below.
	 */
	private Context mContext;
	private int mNumpadMenuId;
	private int mSettingsMenuOptionId;
	private int mExitMenuOptionId;
	private int mAppNameResId;
	private int mIconId;
	private Class<?> mShortCutActivity;

	/**
	 * Starts true, so isScreenOff reports false until setScreen(false) is called.
	 */
	private boolean mScreenOn = true;
	private boolean mSoftKeyboardShown = false;
	/**
	 * Only recorded: unlike mSoftKeyboardShown, a change to this flag sends no broadcast.
	 */
	private boolean mBackButtonSoftKeyboardShown = false;
	private boolean mShowTabs = true;
	/**
	 * The initial state is the Numpad tab with all five tabs enabled.
	 */
	private TabState mTabState = new TabState(ETab.Numpad, true, true, true, true, true);
	private TitleBar mTitleBar = new TitleBar();
	/**
	 * Holds one bundle per activity class; a later SaveBundle for the same class replaces the
	 * earlier one.
	 */
	private HashMap<Class<? extends Activity>, Bundle> mBundles = new HashMap<Class<? extends Activity>, Bundle>();
	/**
	 * Both methods that touch this list synchronize on the list itself.
	 */
	private ArrayList<Redirection> mRedirections = new ArrayList<Redirection>();

	public AppTabControl(Context ctx, int numpadMenuId, int settingsMenuOptionId, int exitMenuOptionId, int appNameResId, int iconId, Class<?> shortCutActivity)
	{
		mContext = ctx;
		mNumpadMenuId = numpadMenuId;
		mSettingsMenuOptionId = settingsMenuOptionId;
		mExitMenuOptionId = exitMenuOptionId;
		mAppNameResId = appNameResId;
		mIconId = iconId;
		mShortCutActivity = shortCutActivity;
	}

	/**
	 * Every announcement goes through here, so each one is traced with its action before it is
	 * sent.
	 */
	private void broadcast(Intent intent)
	{
		Debug.Trace(this, "broadcast - %s", intent.getAction());
		mContext.sendBroadcast(intent);
	}

	/**
	 * The array is indexed by tab id in TryToSwitchToTab, so this order (Favorites, Contacts,
	 * Numpad, Settings, Web) must match ids 0 to 4.
	 */
	private boolean[] enabledTabs()
	{
		return new boolean[] { mTabState.FavoritesEnabled, mTabState.ContactsEnabled, mTabState.NumpadEnabled, mTabState.SettingsEnabled, mTabState.WebEnabled };
	}

	/**
	 * currentTab is -1 (no switch) or the id of one of the five tabs with an enabled flag.
	 */
	private void broadcastTabsState(int currentTab)
	{
		Intent intent = new Intent(BROADCASTID_TABS_STATE);
		intent.putExtra(VALUE_CURRENT_TAB, currentTab);
		// The enabled flags travel under a key equal to the action name itself.
		intent.putExtra(BROADCASTID_TABS_STATE, enabledTabs());
		broadcast(intent);
	}

	private void updateTitleBar()
	{
		// Carries no data: receivers call GetTitleBar to get the current bar.
		broadcast(new Intent(BROADCASTID_TITLEBAR_UPDATE));
	}

	@Override
	public Class<?> GetShortCutActivity()
	{
		return mShortCutActivity;
	}

	@Override
	public String GetAppName()
	{
		// Looked up from the resource on every call rather than stored.
		return mContext.getString(mAppNameResId);
	}

	@Override
	public int GetExitMenuOptionId()
	{
		return mExitMenuOptionId;
	}

	@Override
	public int GetSettingsMenuOptionId()
	{
		return mSettingsMenuOptionId;
	}

	@Override
	public int GetNumpadMenuId()
	{
		return mNumpadMenuId;
	}

	@Override
	public int GetIconId()
	{
		return mIconId;
	}

	@Override
	public boolean isScreenOff()
	{
		return !mScreenOn;
	}

	@Override
	public void setScreen(boolean on)
	{
		mScreenOn = on;
		// The extra is inverted: a screen turned off is sent as hide = true.
		broadcast(new Intent(BROADCASTID_HIDE_SCREEN).putExtra(VALUE_HIDE_SCREEN, !on));
	}

	@Override
	public boolean isSoftKeyboardShown()
	{
		return mSoftKeyboardShown;
	}

	@Override
	public void onSoftKeyboardShown(boolean shown)
	{
		mSoftKeyboardShown = shown;
		broadcast(new Intent(BROADCASTID_SOFTKEYBOARD).putExtra(VALUE_SOFTKEYBOARD_SHOWN, shown));
	}

	@Override
	public boolean isBackButtonSoftKeyboardShown()
	{
		return mBackButtonSoftKeyboardShown;
	}

	@Override
	public void onBackButtonSoftKeyboardShown(boolean shown)
	{
		mBackButtonSoftKeyboardShown = shown;
	}

	@Override
	public RedirectionRequest CreateRedirection(String action, Bundle extras)
	{
		// The caller may Push more redirections onto the returned request before it passes the
		// request to RequestRedirection.
		RedirectionRequest request = new AppRedirectionRequest();
		request.Push(action, extras);
		return request;
	}

	@Override
	public void RequestRedirection(RedirectionRequest redirectionRequest)
	{
		synchronized (mRedirections)
		{
			// Only requests made by CreateRedirection are accepted; any other RedirectionRequest
			// makes this cast throw ClassCastException.
			mRedirections.addAll(((AppRedirectionRequest) redirectionRequest).mRedirections);
		}
		// Sent after the lock is released. Receivers then call GetRedirection with their own
		// action.
		broadcast(new Intent(BROADCASTID_REDIRECTION));
	}

	/**
	 * Takes the oldest pending redirection for the action: each one is returned once, then null.
	 */
	@Override
	public Redirection GetRedirection(String action)
	{
		synchronized (mRedirections)
		{
			// The scan runs in insertion order and removes through the iterator. Example: with
			// pending [A1, B, A2], GetRedirection("A") returns A1 and leaves [B, A2].
			for (Iterator<Redirection> it = mRedirections.iterator(); it.hasNext();)
			{
				Redirection redirection = it.next();
				// Stored actions must not be null, because equals is called on them.
				if (redirection.GetAction().equals(action))
				{
					it.remove();
					return redirection;
				}
			}
		}
		return null;
	}

	@Override
	public void EnableAllTabs()
	{
		// Keeps the current tab; -1 tells receivers that only the enabled flags changed.
		mTabState = new TabState(mTabState.currentTab, true, true, true, true, true);
		broadcastTabsState(-1);
	}

	/**
	 * Only the settings tab, where the user signs in, stays enabled.
	 */
	@Override
	public void DisableAllServiceTabs()
	{
		mTabState = new TabState(mTabState.currentTab, false, false, false, true, false);
		broadcastTabsState(-1);
	}

	@Override
	public TitleBar GetTitleBar()
	{
		return mTitleBar;
	}

	@Override
	public void StartSearch()
	{
		broadcast(new Intent(BROADCASTID_START_SEARCH));
	}

	@Override
	public boolean TryToSwitchToDailer()
	{
		// Succeeds only while the Numpad tab is enabled.
		return TryToSwitchToTab(ETab.Numpad);
	}

	/**
	 * Only the five tabs with an enabled flag (Favorites to Web) can be switched to, and only when enabled.
	 */
	@Override
	public boolean TryToSwitchToTab(ETab tab)
	{
		// Ids above Web belong to tabs without an enabled flag and are refused. Example: after
		// DisableAllServiceTabs, switching to Contacts returns false and sends nothing.
		if (tab.getId() > ETab.Web.getId() || !enabledTabs()[tab.getId()])
		{
			return false;
		}
		// This changes the held state in place. GetTabState hands out copies, so callers can never
		// change it from outside.
		mTabState.currentTab = tab;
		broadcastTabsState(tab.getId());
		return true;
	}

	@Override
	public void SaveBundle(Class<? extends Activity> activity, Bundle bundle)
	{
		mBundles.put(activity, bundle);
	}

	@Override
	public Bundle GetBundle(Class<? extends Activity> activity)
	{
		// Returns null both when nothing was saved and after ClearBundle.
		return mBundles.get(activity);
	}

	@Override
	public void ClearBundle(Class<? extends Activity> activity)
	{
		mBundles.remove(activity);
	}

	@Override
	public void SetTabsVisibility(boolean visibile)
	{
		mShowTabs = visibile;
		// The intent carries no extra; receivers read the value back through ShowTabs.
		broadcast(new Intent(BROADCASTID_TABS_VISIBLE));
	}

	@Override
	public boolean ShowTabs()
	{
		return mShowTabs;
	}

	@Override
	public TabState GetTabState()
	{
		// A copy, so callers cannot change the tab state behind the broadcasts.
		return new TabState(mTabState);
	}

	@Override
	public int GetTitleBarResource(ETitleBarIcon elementId, BarElementState state)
	{
		int[] resources; // by BarElementState id: Enabled, Active, Disabled
		// Icons without drawables fall to the default case and get 0.
		switch (elementId)
		{
			case Add:
				resources = new int[] { R_drawable_btn_action_plus, R_drawable_btn_action_plus_act, R_drawable_btn_action_plus_dis };
				break;
			case LogOut:
				resources = new int[] { R_drawable_btn_action_logout, R_drawable_btn_action_logout_act, R_drawable_btn_action_logout_dis };
				break;
			case MagnifyingGlass:
				resources = new int[] { R_drawable_btn_action_spec, R_drawable_btn_action_spec_act, R_drawable_btn_action_spec_dis };
				break;
			case Message:
				resources = new int[] { R_drawable_btn_action_message, R_drawable_btn_action_message_act, R_drawable_btn_action_message_dis };
				break;
			case Wrench:
				resources = new int[] { R_drawable_btn_action_tool, R_drawable_btn_action_tool_act, R_drawable_btn_action_tool_dis };
				break;
			default:
				return 0;
		}
		// Example: Wrench with the Disabled state selects R_drawable_btn_action_tool_dis, the
		// third entry.
		return resources[state.getId()];
	}

	@Override
	public void SetTitleBar(TitleBar titleBar)
	{
		// Replaces the whole bar, including both handlers.
		mTitleBar = titleBar;
		updateTitleBar();
	}

	@Override
	public void SetTitleBarMainIcon(ETitleBarIcon icon, BarElementState mainState, TitleBarHandler handler)
	{
		// The Extra slot is left as it is.
		mTitleBar.Main = new TitleBar.BarElement(icon, mainState, handler);
		updateTitleBar();
	}

	@Override
	public void SetTitleBarExtraText(String text, TitleBarHandler handler)
	{
		// Text and icon share the Extra slot, so whichever setter was called last wins.
		mTitleBar.Extra = new TitleBar.BarElement(text, handler);
		updateTitleBar();
	}

	@Override
	public void SetTitleBarExtraIcon(ETitleBarIcon icon, BarElementState extraState, TitleBarHandler handler)
	{
		mTitleBar.Extra = new TitleBar.BarElement(icon, extraState, handler);
		updateTitleBar();
	}

	@Override
	public void SetMainState(BarElementState state)
	{
		// With no Main element the state is dropped, but the update is still broadcast.
		if (mTitleBar.Main != null)
		{
			mTitleBar.Main.State = state;
		}
		updateTitleBar();
	}

	@Override
	public void SetExtraState(BarElementState state)
	{
		if (mTitleBar.Extra != null)
		{
			mTitleBar.Extra.State = state;
		}
		updateTitleBar();
	}

	@Override
	public void SetTitleBar(ETitleBarIcon mainIcon, BarElementState mainState, TitleBarHandler mainHandler, String text, TitleBarHandler extraHandler)
	{
		// Builds a new bar instead of changing the current one, so the old elements and their
		// handlers are discarded.
		SetTitleBar(new TitleBar(mainIcon, mainState, mainHandler, text, extraHandler));
	}

	@Override
	public void SetTitleBar(ETitleBarIcon mainIcon, BarElementState mainState, TitleBarHandler mainHandler, ETitleBarIcon extraIcon, BarElementState extraState, TitleBarHandler extraHandler)
	{
		SetTitleBar(new TitleBar(mainIcon, mainState, mainHandler, extraIcon, extraState, extraHandler));
	}

	/**
	 * The element whose handler has finished goes from Active back to Enabled.
	 */
	@Override
	public void OnClickHandlerFinished(TitleBarHandler handler)
	{
		// Handlers are compared by identity, and both slots are checked, so one handler used for
		// Main and Extra resets both. Elements in the Disabled state are left alone.
		for (TitleBar.BarElement element : new TitleBar.BarElement[] { mTitleBar.Main, mTitleBar.Extra })
		{
			if (element != null && element.Handler == handler && element.State == BarElementState.Active)
			{
				element.State = BarElementState.Enabled;
			}
		}
		// Broadcast even when no element changed.
		updateTitleBar();
	}
}
