/*
 * Drives DigitizerBoosterActivator under Robolectric and checks its effects: the property lines
 * recorded in Device's directory, the flags it stores in the default SharedPreferences, the
 * notification with id 1, its toasts, and the activities or services it starts. The activation
 * runs off the main thread, so tests poll with Device.waitUntil, which idles the main looper
 * between checks until the service has stopped itself. Other tests only create and destroy a fresh
 * service, which runs the counting and toast paths without an activation.
 */
package com.telrivia.android.digitizerbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BoosterServiceTest {
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void setUp() throws Exception {
		// Grants root again and deletes the props file, so each test starts with no recorded
		// properties.
		Device.reset();
	}

	/** Starts the booster as the system does. */
	static ServiceController<DigitizerBoosterActivator> startBooster() {
		// startCommand with flags 0 and start id 1 returns at once; the activation may still be
		// running when this returns.
		return Robolectric.buildService(DigitizerBoosterActivator.class).create().startCommand(0, 1);
	}

	/** Starts the booster and waits until its activation stops it. */
	static ServiceController<DigitizerBoosterActivator> runBooster() throws Exception {
		ServiceController<DigitizerBoosterActivator> booster = startBooster();
		// isStoppedBySelf turns true once the service calls stopSelf, which these tests take as
		// the end of the activation; waitUntil fails after 40 seconds.
		Device.waitUntil(() -> shadowOf(booster.get()).isStoppedBySelf());
		return booster;
	}

	static Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks up the notification posted with id 1; this gives null if none has been posted yet.
		return shadowOf(manager).getNotification(1);
	}

	static String text(String extra) {
		Notification notification = notification();
		// A missing notification gives null, but a missing extra gives the text "null", because
		// String.valueOf(Object) is chosen for the CharSequence.
		return notification == null ? null : String.valueOf(notification.extras.getCharSequence(extra));
	}

	static void destroyBooster() {
		// No startCommand, so only onCreate and onDestroy run; each call counts as one more run
		// for the counters checked below.
		Robolectric.buildService(DigitizerBoosterActivator.class).create().destroy();
	}

	static String started(Intent intent) {
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void activationSetsThePropertiesAndStaysInTheForeground() throws Exception {
		// commit writes synchronously, so the values are stored before the service reads them.
		prefs.edit().putInt("activate", 1).putInt("notification", 1).commit();
		ServiceController<DigitizerBoosterActivator> booster = startBooster();
		// "onprogress" is already 1 right after startCommand, while the activation is still
		// running; this is the flag ActivityStartTask waits on.
		assertEquals(1, prefs.getInt("onprogress", 0));
		Device.waitUntil(() -> "Starting Digitizer Booster...".equals(text(Notification.EXTRA_TITLE)));
		Device.waitUntil(() -> shadowOf(booster.get()).isStoppedBySelf());

		List<String> props = Device.props();
		// With "activate" 1, 18 lines are expected, starting with the scrolling cache at 3.
		assertEquals(18, props.size());
		assertEquals("persist.sys.scrollingcache=3", props.get(0));
		assertTrue(props.contains("ro.config.disable.hw_accel=false"));
		assertEquals(1, prefs.getInt("hasactivated", 0));
		assertEquals(1, prefs.getInt("activator", 0));
		assertEquals("Digitizer Booster successfully activated.\nTouch to configure.",
				text(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.icon, notification().icon);
		assertFalse(shadowOf(booster.get()).isForegroundStopped());

		booster.destroy();
		// destroy alone leaves "onprogress" at 1; it is cleared only after the main looper's clock
		// advances one second, so the clear is scheduled rather than done inside destroy.
		assertEquals(1, prefs.getInt("onprogress", 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, prefs.getInt("onprogress", 1));
	}

	@Test
	public void deactivationRestoresThePropertiesInAPlainNotification() throws Exception {
		// Nothing is stored, so "activate" is unset and the booster deactivates: it writes the
		// same three keys with empty values.
		ServiceController<DigitizerBoosterActivator> booster = runBooster();
		assertEquals(List.of("persist.sys.scrollingcache=", "persist.sys.sf.hw=",
				"persist.sys.ui.hw="), Device.props());
		assertEquals("Digitizer Booster not active/deactivated.\nTouch to configure.",
				text(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.icon_dis, notification().icon);
		// "notification" is 0: the notification leaves the foreground.
		assertTrue(shadowOf(booster.get()).isForegroundStopped());
		assertNull(notification().tickerText);
	}

	@Test
	public void refusedRootSetsNothingAndSaysSo() throws Exception {
		// Creates su.refuse in Device's directory, so root is refused until the next reset.
		Device.refuseRoot();
		prefs.edit().putInt("activate", 1).putInt("notification", 1).commit();
		ServiceController<DigitizerBoosterActivator> booster = runBooster();
		assertEquals(List.of(), Device.props());
		assertEquals(0, prefs.getInt("hasactivated", 0));
		assertEquals("Failed. Need Root SuperUser privilege.\nTouch to configure.",
				text(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.icon_dis, notification().icon);
		// Without root the notification leaves the foreground although "notification" is 1.
		assertTrue(shadowOf(booster.get()).isForegroundStopped());
	}

	@Test
	public void oldDonateVersionCountsUpdatePromptsUntilItCountsAsFree() {
		// With versionCode 267, the first run leaves "pleaseupdate" at 2 without an update toast,
		// and the second leaves 3 with both toasts but starts no activity.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.versionCode = 267;
		String update = "Please update your application\nof Digitizer Booster Donate version";
		destroyBooster();
		assertEquals(2, prefs.getInt("pleaseupdate", 0));
		assertFalse(ShadowToast.showedToast(update));
		destroyBooster();
		assertEquals(3, prefs.getInt("pleaseupdate", 0));
		assertTrue(ShadowToast.showedToast(update));
		assertTrue(ShadowToast.showedToast(
				"New version of Digitizer Booster Donate\nis now available on Google Play store"));
		assertNull(shadowOf(app).getNextStartedActivity());

		// Starting from 11 prompts and 6 donate runs, one run leaves "pleaseupdate" at 20 and
		// opens the donate screen.
		prefs.edit().putInt("pleaseupdate", 11).putInt("pleasedonate", 6).commit();
		destroyBooster();
		assertEquals(20, prefs.getInt("pleaseupdate", 0));
		assertEquals(DigitizerBoosterPleaseDonate.class.getName(),
				started(shadowOf(app).getNextStartedActivity()));
	}

	@Test
	public void freeVersionOpensTheDonateScreenOnTheSixthCountedRun() {
		// licensecode 0 with an activation stored: runs one to five start nothing, the sixth opens
		// the donate screen and leaves "pleasedonate" at 1.
		prefs.edit().putInt("licensecode", 0).putInt("hasactivated", 1).commit();
		for (int run = 1; run < 6; run++) {
			destroyBooster();
			assertNull(shadowOf(app).getNextStartedActivity());
		}
		destroyBooster();
		assertEquals(DigitizerBoosterPleaseDonate.class.getName(),
				started(shadowOf(app).getNextStartedActivity()));
		assertEquals(1, prefs.getInt("pleasedonate", 0));
	}

	@Test
	public void destroyToastsFollowTheSettings() {
		prefs.edit().putInt("hasactivated", 1).commit();
		destroyBooster();
		assertTrue(ShadowToast.showedToast("Digitizer Booster service has started"));
		assertTrue(ShadowToast.showedToast("You need to restart the device to deactivate"));

		// Clears the recorded toasts so the count below covers only the second run.
		ShadowToast.reset();
		prefs.edit().putInt("toastnotification", 1).putInt("activate", 1).commit();
		destroyBooster();
		// With "toastnotification" 1 neither toast appears, even though "activate" is 1.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void bootClearsTheFlagsAndStartsTheBoosterOnlyWithStartup() {
		prefs.edit().putInt("activator", 1).putInt("onprogress", 1).putInt("hasactivated", 1)
				.commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The boot receiver runs only once the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, prefs.getInt("activator", 1));
		assertEquals(0, prefs.getInt("onprogress", 1));
		assertEquals(0, prefs.getInt("hasactivated", 1));
		// Without "startup" the flags are still cleared, but no service starts.
		assertNull(shadowOf(app).getNextStartedService());

		prefs.edit().putInt("startup", 1).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DigitizerBoosterActivator.class.getName(),
				started(shadowOf(app).getNextStartedService()));
	}
}
