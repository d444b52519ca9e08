// Stands in for the phone that starts the app: the README's start command runs this under Robolectric. It builds the
// launcher activity, follows the intent it starts to the tab activity, lets the main looper and the engine's
// stand-in answer, and prints what the screen shows: the tabs, the screen on the current tab and its visible texts.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.symemex.EntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Activity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
		Intent intent = shadowOf(entry).getNextStartedActivity();
		System.out.println("Launcher " + entry.getClass().getSimpleName() + " starts " + intent.getComponent().getShortClassName());
		// A phone would launch this intent itself; Robolectric only records it, so the activity is
		// built here.
		TabActivity main = (TabActivity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		// Posted work runs only at these idles, ten of them over about a second, unlike a phone's
		// free-running looper; anything posted later stays undone.
		for (int i = 0; i < 10; i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		TabWidget tabs = main.getTabWidget();
		StringBuilder line = new StringBuilder("Tabs:");
		for (int i = 0; i < tabs.getTabCount(); i++)
		{
			String tab = texts(tabs.getChildTabViewAt(i)).replace(" |", "").trim();
			line.append(i == main.getTabHost().getCurrentTab() ? " [" + tab + "]" : " " + tab);
		}
		System.out.println(line);
		Activity screen = ((ActivityGroup) main.getCurrentActivity()).getLocalActivityManager().getCurrentActivity();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		System.out.println("Texts:" + texts(screen.getWindow().getDecorView()));
	}

	private static String texts(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView)
		{
			CharSequence text = ((TextView) view).getText();
			return text.length() == 0 ? "" : " " + text.toString().replace('\n', ' ') + " |";
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}
}
