/*
 * Tests AppConfigurationControl under Robolectric with a plain Application. A general setting and
 * a stored account must read back through a second control on the same context. The engine
 * settings store must keep the UserName key without the name or password in plain text. Countries
 * must resolve by code, name and ISO number.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage.CAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppConfigurationControlTest
{
	private static final byte[] KEY = { 7, 1, 9, 3 };

	private static AppConfigurationControl create()
	{
		return new AppConfigurationControl(RuntimeEnvironment.getApplication(), IConfigurationStorage.ApplicationType.MobileVoip,
				IConfigurationStorage.Platform.platformAndroid, "description");
	}

	private static void settingsSurviveANewControl()
	{
		Context context = RuntimeEnvironment.getApplication();
		AppConfigurationControl control = create();
		control.SetGeneralSetting("calltype", 2);
		CAccount account = new CAccount();
		account.sUserName = "alice";
		account.sPassword = "s3cret";
		assertTrue(control.IConfigurationStorageStoreUserAccount(KEY, account));

		control = create();
		assertEquals(2, control.GetGeneralSetting("calltype", 0));
		// A key that was never set returns the null default.
		assertNull(control.GetGeneralSetting("ConceptTxt_0611", (String) null));
		CAccount stored = new CAccount();
		assertTrue(control.IConfigurationStorageGetUserAccount(KEY, stored));
		assertEquals("alice", stored.sUserName);
		assertEquals("s3cret", stored.sPassword);

		// The check is on the text of GetAll's result, so it catches the values anywhere in it.
		String kept = MobileSettingFactory.Create(AppConfigurationControl.ENGINE_SETTINGS, context).GetAll().toString();
		assertTrue(kept, kept.contains("UserName"));
		assertFalse(kept, kept.contains("alice") || kept.contains("s3cret"));
	}

	@Test
	public void generalSettingAndAccountSurviveANewControl()
	{
		settingsSurviveANewControl();
	}

	@Test
	public void onGalaxySSettingsSurviveInTheirFile()
	{
		// Robolectric resets the model after each test, so the other tests keep the default.
		ShadowBuild.setModel("GT-I9000");
		settingsSurviveANewControl();
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(AppConfigurationControl.ENGINE_SETTINGS).exists());
	}

	@Test
	public void countryByNameAndBySimIsoCode()
	{
		AppConfigurationControl control = create();
		ConfigurationControl.Country country = control.GetCountry("nl");
		assertEquals("Netherlands", country.Name);
		assertEquals(528, country.Iso);
		assertEquals("31", country.Prefix);
		// assertSame: lookup by name and lookup by ISO number return the very same object as
		// lookup by code.
		assertSame(country, control.GetCountry("Netherlands"));
		assertSame(country, control.GetCountry(528));
		assertTrue(control.GetCountryList().contains(country));
		// An unknown code gives null rather than throwing.
		assertNull(control.GetCountry("xx"));
	}
}
