package com.symemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Each screen's layouts hold every view its code looks up, of the class it casts to, at R.java's numbers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest
{
	// class (com.symemex or shared.MobileVoip), then the layouts it inflates
	private static final String[] SCREENS = {
		"MobileVoipActivity main tabs_background", "MobileApplicationTabActivity main",
		"NumpadActivity layout_numpad", "CallActivity layout_call",
		"Phone2PhoneActivity phone2phone", "HistoryActivity layout_history history_calls_row",
		"HistoryDetailsCallsActivity layout_history_details_calls history_details_calls_row",
		"HistorySmsActivity layout_sms_history history_sms_row",
		"HistoryDetailsSmsActivity layout_history_sms history_details_sms_row contact_hint_row",
		"MultipleContactsActivity multiple_contacts contact_list_item",
		"ContactDetailsActivity contact_details phone_row", "QuickContactAction phone_row",
		"SettingsActivity layout_settings list_item_settings", "PhoneNumbersActivity phonenumbers phonerow",
		"CruPhoneActivity cruphone", "SelectLabelActivity layout_selectlabel list_item_provider",
		"RegistrationActivity layout_registration", "DiagnoseActivity layout_diagnose",
		"FeedbackActivity layout_feedback", "InAppPurchaseActivity inapp_purchase list_item_product",
	};

	// layouts whose ids the code hands to classes that are not here yet, and the missing screens' layouts
	private static final String[] HANDED_OVER = {
		"quickaction arrow_up arrow_down tracks", "action_item icon title", "custom_notification custom_content_image custom_content_text",
		"eventrow event_row event_when event_type event_info", "country_listitem country_name country_abbrev", "countryspinitem country_name",
		"layout_local_access_wizard1 layout_local_access_view_flipper", "layout_invitation invitation_contacts_list",
		"siplogin spinnerSIPProvider", "testconnection ButtonTimerStart", "contact_details ContactDetailsLargePhoto",
	};

	// (Cast) x.findViewById(R.id.name) or (Cast) x.findViewById(getResources().getIdentifier("name" [+ i], "id", ...))
	private static final Pattern LOOKUP = Pattern.compile("\\(\\s*(\\w+)\\s*\\)[\\w.\\s]*?findViewById\\s*\\(+\\s*"
		+ "(?:R\\.id\\.(\\w+)|[\\w.()]*getIdentifier\\s*\\(\\s*\"(\\w+)\"\\s*(\\+\\s*\\w+\\s*)?,)");

	@Test
	public void everyScreenHasTheViewsItsCodeLooksUp() throws Exception
	{
		for (String screen : SCREENS)
		{
			String[] parts = screen.split(" ");
			List<View> roots = new ArrayList<View>();
			for (int i = 1; i < parts.length; i++)
				roots.add(inflate(number("layout", parts[i])));
			Path file = Paths.get("src/main/java/com/symemex/" + parts[0] + ".java");
			if (!Files.exists(file))
				file = Paths.get("src/main/java/shared/MobileVoip/" + parts[0] + ".java");
			String code = new String(Files.readAllBytes(file), "UTF-8");
			Matcher m = LOOKUP.matcher(code);
			while (m.find())
			{
				Class<?> type = viewClass(m.group(1));
				for (int n = 0; n < (m.group(4) != null ? 5 : 1); n++)
				{
					String id = m.group(2) != null ? m.group(2) : m.group(3) + (m.group(4) != null ? n : "");
					boolean found = false;
					for (View root : roots)
						found |= type.isInstance(root.findViewById(number("id", id)));
					assertTrue(parts[0] + ": " + id + " is a " + m.group(1), found);
				}
			}
		}
		for (String layout : HANDED_OVER)
		{
			String[] parts = layout.split(" ");
			View root = inflate(number("layout", parts[0]));
			for (int i = 1; i < parts.length; i++)
				assertTrue(layout, root.findViewById(number("id", parts[i])) != null);
		}
		View main = inflate(R.layout.main);
		assertTrue(main.findViewById(android.R.id.tabhost).findViewById(android.R.id.tabs) != null);
		assertTrue(main.findViewById(android.R.id.tabcontent) != null);
		// spinner adapters take these drawables as their item layout
		assertTrue(inflate(R.drawable.dropdown_item) instanceof TextView);
		assertTrue(inflate(R.drawable.dropdown_item_selected) instanceof TextView);
		assertNotEquals(0, number("drawable", "history_calltypes_3"));
		assertNotEquals(0, number("drawable", "contact_foto_blank5"));
	}

	private static View inflate(int layout)
	{
		return LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
	}

	/** Looks a resource up by name, as the code does, and checks that R.java's number holds. */
	private static int number(String type, String name) throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		assertNotEquals(type + "/" + name, 0, id);
		try
		{
			assertEquals(type + "/" + name, Class.forName("com.symemex.R$" + type).getField(name).getInt(null), id);
		}
		catch (NoSuchFieldException byNameOnly)
		{
		}
		return id;
	}

	private static Class<?> viewClass(String name) throws ClassNotFoundException
	{
		for (String pkg : new String[] { "android.widget.", "android.view.", "shared.MobileVoip." })
		{
			try
			{
				return Class.forName(pkg + name);
			}
			catch (ClassNotFoundException e)
			{
			}
		}
		throw new ClassNotFoundException(name);
	}
}
