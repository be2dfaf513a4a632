/*
 * Checks that plug-in settings are stored and read back. The settings page and form go through
 * PluginHost's get and post as sysadmin. Other tests call Configuration.applyConfig and then wipe
 * Configuration's static fields with forget, so the getters must load the values again. The host
 * starts once for the class, and configure(false) runs after each test.
 */
package com.lormelia;

import static com.lormelia.PluginHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettingsTest {

	@BeforeAll
	static void startHost() throws Exception {
		start();
	}

	@AfterEach
	void restoreAccount() throws Exception {
		configure(false);
	}

	/** Drops what Configuration holds, as a restarted host starts with nothing loaded. */
	private static void forget() throws Exception {
		// Name and value pairs. A renamed field throws NoSuchFieldException, and the null target
		// in set works only for static fields.
		Object[][] fresh = { { "loaded", false }, { "consumerKey", "" }, { "allowActivationCodes", true },
				{ "gradeServiceRefreshInterval", 300000L }, { "logLevel", 1 }, { "isGetHighestGrade", false } };
		for (Object[] value : fresh) {
			Field field = Configuration.class.getDeclaredField((String) value[0]);
			field.setAccessible(true);
			field.set(null, value[1]);
		}
	}

	@Test
	void settingsPageShowsTheSavedSettings() throws Exception {
		String page = get("/settings", "sysadmin");
		assertTrue(page.startsWith("200"), page);
		assertTrue(page.contains("value=\"test-key\""), page);
		assertTrue(page.contains("name=\"gradeServiceRefreshInterval\""), page);
	}

	@Test
	void savingSettingsChecksTheKeyWithTheVendor() throws Exception {
		// Names and values alternate, so form[3] is the secret. allowActivationCodes is left out,
		// as an unchecked box would be, so false is expected.
		String[] form = { "consumerKey", "test-key", "consumerSecret", "test-secret", "allowLicenses", "on", "activationCodeUrl", "",
				"launchButtonText", "", "logLevel", "1", "gradeServiceRefreshInterval", "300" };
		assertTrue(post("/settings", "sysadmin", form).contains("<h1>Settings saved</h1>"));
		assertFalse(Configuration.getAllowActivationCodes());
		// A blank launchButtonText is expected to fall back to the default text.
		assertEquals("Launch LabSim Course", Configuration.getLaunchButtonText());

		form[3] = "wrong-secret";
		assertTrue(post("/settings", "sysadmin", form).contains("key not accepted"));
		// The rejected secret is still expected to be saved.
		assertEquals("wrong-secret", Configuration.getConsumerSecret());
	}

	@Test
	void savedSettingsAreLoadedAgainAndTheIntervalHasAFloor() throws Exception {
		Configuration.applyConfig("test-key", "test-secret", false, true, "http://help.test/x", 2, 45000, false, true, "Start", true);
		forget();
		assertTrue(Configuration.isGetHighestGrade());
		assertEquals("test-key", Configuration.getConsumerKey());
		assertFalse(Configuration.getAllowActivationCodes());
		assertEquals(45000, Configuration.getGradeServiceRefreshInterval());
		assertEquals(2, Configuration.getLogLevel());

		Configuration.applyConfig("test-key", "test-secret", true, true, "", 1, 1000, false, false, "Start", false);
		// 1000 is below the floor, so the minimum is expected instead.
		assertEquals(Configuration.MINIMUM_GRADE_SERVICE_REFRESH_INTERVAL, Configuration.getGradeServiceRefreshInterval());
	}

	@Test
	void gradeServiceStartsWithTheSavedInterval() throws Exception {
		Configuration.applyConfig("test-key", "test-secret", true, true, "", 1, 45000, false, false, "Launch", false);
		forget();
		GradeService service = new GradeService();
		// Both lifecycle calls get a null event.
		service.contextInitialized(null);
		service.contextDestroyed(null);
		assertEquals(45000, Configuration.getGradeServiceRefreshInterval());
	}
}
