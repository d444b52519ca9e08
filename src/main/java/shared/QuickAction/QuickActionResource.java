/*
 * Every field starts at 0. QuickAction reads these fields in its constructor and in show, so the
 * application must assign them all before it builds the first QuickAction.
 */
package shared.QuickAction;

/**
 * The application's resource ids for the QuickAction popup, set by the application at start, since
 * the shared classes cannot name the application's R.
 */
public class QuickActionResource
{
	public static class anim
	{
		public static int rail;
	}

	public static class id
	{
		public static int arrow_down;
		public static int arrow_up;
		public static int icon;
		public static int title;
		public static int tracks;
	}

	public static class layout
	{
		public static int action_item;
		public static int quickaction;
	}

	public static class style
	{
		public static int Animations_PopDownMenu;
		public static int Animations_PopDownMenu_Center;
		public static int Animations_PopDownMenu_Left;
		public static int Animations_PopDownMenu_Right;
		public static int Animations_PopUpMenu;
		public static int Animations_PopUpMenu_Center;
		public static int Animations_PopUpMenu_Left;
		public static int Animations_PopUpMenu_Right;
	}
}
