/*
 * Declares an interface whose methods cover screen and soft keyboard state, redirection,
 * per-activity bundles, tab switching and title bar updates, together with the constants and small
 * types passed through it. ETab, BarElementState and ETitleBarIcon each pair a constant with a
 * fixed integer, and parse maps that integer back to the constant, so values can be passed as
 * plain ints. TabState holds the selected tab and which tabs are enabled, and TitleBar describes a
 * main and an extra element with their click handlers.
 */
package shared.MobileVoip;

import android.app.Activity;
import android.os.Bundle;

import java.security.InvalidParameterException;

public interface TabControl {
	/**
	 * As interface fields these strings are implicitly public static final, and as compile-time
	 * constants they are inlined where used, so a changed value reaches other code only after it
	 * is recompiled.
	 */
	public static final String BROADCASTID_TABS_STATE = "finarae.MobileVoip.Value.TABS_STATE";
	public static final String BROADCASTID_TITLEBAR_UPDATE = "com.symemex.TITLEBAR_UPDATE";
	public static final String BROADCASTID_START_SEARCH = "com.symemex.START_SEARCH";
	public static final String BROADCASTID_TABS_VISIBLE = "com.symemex.TABS_VISIBLE";
	public static final String BROADCASTID_HIDE_SCREEN = "com.symemex.HIDE_SCREEN";
    public static final String BROADCASTID_REDIRECTION = "com.symemex.REDIRECTION";
    public static final String BROADCASTID_SOFTKEYBOARD = "finarae.MobileVoip.SOFTKEYBOARD";
    
	public static final String REDIRECT_TO_SETTINGS = "com.symemex.REDIRECT.SETTINGS";
	public static final String REDIRECT_TO_CONTACTS = "com.symemex.REDIRECT.CONTACTS";
	public static final String REDIRECT_TO_HISTORY = "com.symemex.REDIRECT.HISTORY";
	public static final String REDIRECT_TO_CALLER_ID = "com.symemex.REDIRECT.CALLER_ID";
	public static final String REDIRECT_TO_CALL = "com.symemex.REDIRECT.CALL";

	public static final String VALUE_SOFTKEYBOARD_SHOWN = "finarae.MobileVoip.Value.SOFTKEYBOARD_SHOWN";
	public static final String VALUE_CURRENT_TAB = "finarae.MobileVoip.Value.CURRENT_TAB";
	public static final String VALUE_HIDE_SCREEN = "finarae.MobileVoip.Value.HIDE_SCREEN";
	
	/**
	 * Each tab's id equals its position, 0 to 9, so parse(t.getId()) returns t for every constant.
	 */
	enum ETab
	{
		Favorites(0),
		Contacts(1),
		Numpad(2),
		Settings(3),
		Web(4),
		Unknown(5),
        MV_History(6),
        MV_Contacts(7),
        MV_Call(8),
        MV_Settings(9);

		
		/**
		 * Kept apart from ordinal(), so stored ids stay valid if the constants are reordered, as
		 * long as the numbers and the parse switch stay in step.
		 */
		private final int id;
	    ETab(int id) { this.id = id; }
	    public int getId() { return id; }
	    
	    /**
	     * Ids 0 to 9 are mapped. Any other id throws InvalidParameterException.
	     */
	    public static ETab parse(int id)
	    {
	    	switch (id)
	    	{
	    		case 0:
	    			return Favorites;
	    		case 1:
	    			return Contacts;
	    		case 2:
	    			return Numpad;
	    		case 3:
	    			return Settings;
	    		case 4:
	    			return Web;
	    		case 5:
	    			return Unknown;
	    		case 6:
	    			return MV_History;
	    		case 7:
	    			return MV_Contacts;
	    		case 8:
	    			return MV_Call;
	    		case 9:
	    			return MV_Settings;
	    		default:
	    			throw new InvalidParameterException();
	    	}
	    }
	};
	
	/**
	 * Mutable holder of the selected tab and five enable flags; since the fields are public, a
	 * holder that must not see another's changes should take a copy with the copy constructor.
	 */
	public static class TabState
	{
		public ETab currentTab;
		public boolean FavoritesEnabled;
		public boolean ContactsEnabled;
		public boolean NumpadEnabled;
		public boolean SettingsEnabled;
		public boolean WebEnabled;
		
		public TabState(ETab current, boolean favoritesEnabled, boolean contactsEnabled, boolean numpadEnabled, boolean settingsEnabled, boolean webEnabled)
		{
			this.currentTab = current;
			this.FavoritesEnabled = favoritesEnabled;
			this.ContactsEnabled = contactsEnabled;
			this.NumpadEnabled = numpadEnabled;
			this.SettingsEnabled = settingsEnabled;
			this.WebEnabled = webEnabled;
		}
		
		/**
		 * Field-by-field copy; currentTab is an enum constant, so the copy shares nothing mutable
		 * with cpy.
		 */
		public TabState(TabState cpy)
		{
			this.currentTab = cpy.currentTab;
			this.FavoritesEnabled = cpy.FavoritesEnabled;
			this.ContactsEnabled = cpy.ContactsEnabled;
			this.NumpadEnabled = cpy.NumpadEnabled;
			this.SettingsEnabled = cpy.SettingsEnabled;
			this.WebEnabled = cpy.WebEnabled;
		}
		
		@Override
		public String toString()
		{
			// The enum prints by name, for example "currentTab=Numpad, FavoritesEnabled=true,
			// ...".
			return String.format("currentTab=%s, FavoritesEnabled=%s, ContactsEnabled=%s, NumpadEnabled=%s, SettingsEnabled=%s, WebEnabled=%s",
					currentTab,
					Boolean.toString(FavoritesEnabled),
					Boolean.toString(ContactsEnabled),
					Boolean.toString(NumpadEnabled),
					Boolean.toString(SettingsEnabled),
					Boolean.toString(WebEnabled));
		}
	};
	
	/**
	 * Ids 0 to 2; parse maps them back and throws InvalidParameterException for any other id.
	 */
	enum BarElementState
	{
		Enabled(0),
		Active(1),
		Disabled(2);
		
		private final int id;
	    BarElementState(int id) { this.id = id; }
	    public int getId() { return id; }
	    
	    public static BarElementState parse(int id)
	    {
	    	switch (id)
	    	{
	    		case 0:
	    			return Enabled;
	    		case 1:
	    			return Active;
	    		case 2:
	    			return Disabled;
	    		default:
	    			throw new InvalidParameterException();
	    	}
	    }
	};
	
	/**
	 * Ids 0 to 5; None is the icon the text-only BarElement constructor sets.
	 */
	enum ETitleBarIcon
	{
		Wrench(0),
		LogOut(1),
		MagnifyingGlass(2),
		Message(3),
		Add(4),
		None(5);

		
		private final int id;
	    ETitleBarIcon(int id) { this.id = id; }
	    public int getId() { return id; }
	    
	    /**
	     * Inverse of getId; any id outside 0 to 5 throws InvalidParameterException.
	     */
	    public static ETitleBarIcon parse(int id)
	    {
	    	switch (id)
	    	{
		    	case 0:
		    		return Wrench;
		    	case 1:
		    		return LogOut;
		    	case 2:
		    		return MagnifyingGlass;
		    	case 3:
		    		return Message;
		    	case 4:
		    		return Add;
		    	case 5:
		    		return None;
		    	default:
		    		throw new InvalidParameterException();
	    	}
	    }
	};
	
	public interface TitleBarHandler
	{
		public boolean onClicked();
	}
	
	public static class TitleBar
	{
		/**
		 * One title bar slot holding either an icon with a state, or text with Icon set to None.
		 */
		public static class BarElement
		{
			public ETitleBarIcon Icon;
			public BarElementState State;
			public String ExtraText;
			/**
			 * Package-private, unlike the other fields, so only code in this package can read the
			 * handler.
			 */
			TitleBarHandler Handler;
			
			public BarElement(ETitleBarIcon icon, BarElementState state, TitleBarHandler handler)
			{
				this.Icon = icon;
				this.State = state;
				this.ExtraText = null;
				this.Handler = handler;
			}
			
			/**
			 * A non-empty text gives Enabled with that text; null or "" gives Disabled with
			 * ExtraText "", so ExtraText is never null from this constructor. For example, new
			 * BarElement("Edit", h) is Enabled and new BarElement(null, h) is Disabled.
			 */
			public BarElement(String text, TitleBarHandler handler)
			{
				Icon = ETitleBarIcon.None;
				
				if (text != null && text.compareTo("") != 0)
				{
					this.State = BarElementState.Enabled;
					this.ExtraText = text;
				}
				else
				{
					this.State = BarElementState.Disabled;
					this.ExtraText = "";
				}
				
				this.Handler = handler;
			}
		}
		
		public BarElement Main;
		public BarElement Extra;
		
		/**
		 * Both slots stay null until assigned.
		 */
		public TitleBar()
		{
			this.Main = null;
			this.Extra = null;
		}
		
		public TitleBar(ETitleBarIcon mainIcon, BarElementState mainState, TitleBarHandler mainHandler,
				ETitleBarIcon extraIcon, BarElementState extraState, TitleBarHandler extraHandler)
		{
			this.Main = new BarElement(mainIcon, mainState, mainHandler);
			this.Extra = new BarElement(extraIcon, extraState, extraHandler);
		}

		/**
		 * Icon in the main slot, text in the extra slot, whose state follows the text rule of
		 * BarElement.
		 */
		public TitleBar(ETitleBarIcon mainIcon, BarElementState mainState, TitleBarHandler mainHandler, String extraText, TitleBarHandler extraHandler)
		{
			this.Main = new BarElement(mainIcon, mainState, mainHandler);
			Extra = new BarElement(extraText, extraHandler);
		}
	}
	
	Class<?> GetShortCutActivity();
	String GetAppName();
	int GetExitMenuOptionId();
	int GetSettingsMenuOptionId();
	int GetNumpadMenuId();
	int GetIconId();
	
	//screen state
    boolean isScreenOff();
    void setScreen(boolean on);
    
    //softkeyboard
    boolean isSoftKeyboardShown();
    void onSoftKeyboardShown(boolean shown);
    
    //back button
    boolean isBackButtonSoftKeyboardShown();
    void onBackButtonSoftKeyboardShown(boolean shown);
    
    //redirection
    public interface RedirectionRequest
    {
        /**
         * A RedirectionRequest and a Redirection both carry an action string and a Bundle of
         * extras.
         */
        public void Push(final String action, final Bundle extras);
    }
    
    public interface Redirection
    {
        public String GetAction();
        public Bundle GetExtras();
    }
    
    public RedirectionRequest CreateRedirection(final String action, final Bundle extras);
    public void RequestRedirection(final RedirectionRequest redirectionRequest);
    public Redirection GetRedirection(final String action);

    //tabs
    void EnableAllTabs();
	void DisableAllServiceTabs(); 
    TitleBar GetTitleBar();
    void StartSearch();
    boolean TryToSwitchToDailer();
    boolean TryToSwitchToTab(ETab tab);
    /**
     * These take an Activity subclass rather than an instance, so a bundle is tied to the activity
     * class.
     */
    void SaveBundle(final Class<? extends Activity> activity, final Bundle bundle);
    Bundle GetBundle(final Class<? extends Activity> activity);
    void ClearBundle(final Class<? extends Activity> activity);
    void SetTabsVisibility(boolean visibile); 
    boolean ShowTabs();
    TabState GetTabState();
    /**
     * Takes both icon and state, so the returned value can differ per state of the same icon.
     */
    int GetTitleBarResource(final ETitleBarIcon elementId, final BarElementState state);
    void SetTitleBar(final TitleBar titleBar);
    void SetTitleBarMainIcon(final ETitleBarIcon icon, final BarElementState mainState, final TitleBarHandler handler);
    void SetTitleBarExtraText(final String text, final TitleBarHandler handler);
    void SetTitleBarExtraIcon(final ETitleBarIcon icon, final BarElementState extraState, final TitleBarHandler handler); 
    void SetMainState(final BarElementState state);
    void SetExtraState(final BarElementState state);
    /**
     * The two overloads mirror the TitleBar constructors: text or an icon in the extra slot.
     */
    void SetTitleBar(final ETitleBarIcon mainIcon, final BarElementState mainState, final TitleBarHandler mainHandler, String text, final TitleBarHandler extraHandler); 
    void SetTitleBar(final ETitleBarIcon mainIcon, final BarElementState mainState, final TitleBarHandler mainHandler, final ETitleBarIcon extraIcon, final BarElementState extraState, final TitleBarHandler extraHandler); 
    void OnClickHandlerFinished(final TitleBarHandler handler);
}
