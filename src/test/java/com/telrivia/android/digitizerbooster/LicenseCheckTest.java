/*
 * Runs the licence check that opening the settings screen starts, against the LicenseService
 * installed in setUp, which answers every request with code 0. The tests check what follows from
 * that answer: the code stored as "licensecode", the check service stopping and unbinding, and the
 * free-version texts on the screen and in the booster's notification title.
 */
package com.telrivia.android.digitizerbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.telrivia.android.digitizerbooster.stubs.LicenseService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void setUp() throws Exception {
		Device.reset();
		// Must come before the screen opens, so that the check's bindService finds a service for
		// its intent.
		LicenseService.install(app);
	}

	/** Opens the settings screen and runs the licence check that it starts. */
	ServiceController<DigitizerBoosterLicenseServiceActivator> runLicenceCheck() {
		SettingsScreenTest.open();
		// The check is expected to be the first service that opening the screen starts.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(DigitizerBoosterLicenseServiceActivator.class.getName(),
				start.getComponent().getClassName());
		ServiceController<DigitizerBoosterLicenseServiceActivator> check = Robolectric
				.buildService(DigitizerBoosterLicenseServiceActivator.class, start).create()
				.startCommand(0, 1);
		// Idling delivers the connection, the request and its reply, which all pass through
		// Handlers on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return check;
	}

	@Test
	public void licenceCheckStoresTheRefusalAndUnbinds() {
		ServiceController<DigitizerBoosterLicenseServiceActivator> check = runLicenceCheck();
		// The default of -1 tells a missing value from the stored 0.
		assertEquals(0, prefs.getInt("licensecode", -1));
		assertTrue(shadowOf(check.get()).isStoppedBySelf());
		check.destroy();
		// Only after destroy is the service's own connection among the unbound ones.
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(check.get().connection));
	}

	@Test
	public void afterTheRefusalTheAppIsTheFreeVersion() throws Exception {
		runLicenceCheck().destroy();
		DigitizerBoosterActivity screen = SettingsScreenTest.open().get();
		assertEquals(app.getString(R.string.free_version),
				SettingsScreenTest.text(screen, R.id.donation));
		assertEquals(app.getString(R.string.menu_to_donate),
				SettingsScreenTest.text(screen, R.id.donation2));
		BoosterServiceTest.runBooster();
		assertEquals("Digitizer Booster (Free version).",
				BoosterServiceTest.text(Notification.EXTRA_TITLE));
	}
}
