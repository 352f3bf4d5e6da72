/*
 * Opens DigitizerBoosterActivity under Robolectric and checks how its four checkboxes map to
 * stored settings, what the donation texts show, and what Back, Menu and leaving do. The
 * checkboxes' values are stored when the screen is destroyed, unless Back's "No" is pressed.
 * back() presses Back and answers the confirm dialog; whether its message warns about restarting
 * depends on "hasactivated", which ActivityStartTask reads once any activation in progress ends.
 */
package com.telrivia.android.digitizerbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	static final String THANKS = "DONATE VERSION\n--- Thank you for your donation ---";
	static final String REMINDER = "Use BACK Button to Save\nand Execute new setting.";
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	static ActivityController<DigitizerBoosterActivity> open() {
		// setup takes the activity through create, start and resume to a visible screen; creating
		// it also starts the licence check service.
		return Robolectric.buildActivity(DigitizerBoosterActivity.class).setup();
	}

	static String text(DigitizerBoosterActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static boolean checked(DigitizerBoosterActivity screen, int id) {
		return ((CheckBox) screen.findViewById(id)).isChecked();
	}

	/** Presses Back and answers the dialog; returns the dialog's message. */
	static String back(DigitizerBoosterActivity screen, int button) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The Back press is expected to show this dialog as the latest one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please Confirm", shadowOf(dialog).getTitle());
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(button).performClick();
		// Lets the work posted by the clicked button run before the caller checks its results.
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	@Test
	public void opensWithStoredSettingsAndDonateText() {
		// From the checks below, checkBox2 reflects "startup" and checkBox3 reflects
		// "notification"; with no "licensecode" stored the screen still shows the donate thanks.
		prefs.edit().putInt("startup", 1).putInt("notification", 1).commit();
		DigitizerBoosterActivity screen = open().get();
		assertFalse(checked(screen, R.id.checkBox1));
		assertTrue(checked(screen, R.id.checkBox2));
		assertTrue(checked(screen, R.id.checkBox3));
		assertFalse(checked(screen, R.id.checkBox4));
		assertEquals(THANKS, text(screen, R.id.donation));
		assertEquals(THANKS + "\n", text(screen, R.id.donation2));

		// Past ten update prompts the layout's texts stay.
		prefs.edit().putInt("pleaseupdate", 11).commit();
		// A new screen is needed because the texts are set only when the screen is created.
		screen = open().get();
		assertEquals(app.getString(R.string.free_version), text(screen, R.id.donation));
		assertEquals(app.getString(R.string.menu_to_donate), text(screen, R.id.donation2));
	}

	@Test
	public void clickedBoxesAreStoredWhenLeaving() {
		prefs.edit().putInt("startup", 1).commit();
		ActivityController<DigitizerBoosterActivity> controller = open();
		controller.get().findViewById(R.id.checkBox1).performClick();
		controller.get().findViewById(R.id.checkBox3).performClick();
		// Destroying without Back still stores every box: clicking checkBox1 sets "activate" and
		// checkBox3 sets "notification".
		controller.pause().stop().destroy();
		assertEquals(1, prefs.getInt("activate", -1));
		assertEquals(1, prefs.getInt("startup", -1));
		assertEquals(1, prefs.getInt("notification", -1));
		assertEquals(0, prefs.getInt("toastnotification", -1));
	}

	@Test
	public void backYesSavesAndStartsTheBooster() {
		prefs.edit().putInt("activate", 1).putInt("hasactivated", 1).commit();
		ActivityController<DigitizerBoosterActivity> controller = open();
		controller.get().findViewById(R.id.checkBox1).performClick();
		// Drops the licence check started on opening, so the next started service is the
		// booster's.
		shadowOf(app).clearStartedServices();
		String message = back(controller.get(), DialogInterface.BUTTON_POSITIVE);
		// With "hasactivated" 1 the message warns that a restart is needed.
		assertTrue(message.contains("You need to restart the device to take effect!"));
		assertTrue(message.contains("Execute new setting after Save and Exit?"));
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		// Clicking checkBox1 turned "activate" from 1 to 0, and Yes stored it.
		assertEquals(0, prefs.getInt("activate", -1));
		assertEquals(DigitizerBoosterActivator.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// After Yes the Back reminder is not shown.
		assertFalse(ShadowToast.showedToast(REMINDER));
	}

	@Test
	public void backNoLeavesTheStoredSettingsAndStartsNothing() {
		prefs.edit().putInt("activate", 1).commit();
		ActivityController<DigitizerBoosterActivity> controller = open();
		controller.get().findViewById(R.id.checkBox1).performClick();
		shadowOf(app).clearStartedServices();
		String message = back(controller.get(), DialogInterface.BUTTON_NEGATIVE);
		// No activation is stored, so the message has no restart warning.
		assertFalse(message.contains("restart the device"));
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		// After No the click on checkBox1 is not stored.
		assertEquals(1, prefs.getInt("activate", -1));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void restartWarningFollowsTheActivationInProgress() throws Exception {
		// With "onprogress" 1, ActivityStartTask keeps polling once a second on its background
		// thread.
		prefs.edit().putInt("activate", 1).putInt("onprogress", 1).commit();
		DigitizerBoosterActivity screen = open().get();
		screen.findViewById(R.id.checkBox1).performClick();
		// The activation stores its result, then ends.
		prefs.edit().putInt("hasactivated", 1).putInt("onprogress", 0).commit();
		// Idling the main looper lets onPostExecute run once the poll sees "onprogress" 0, which
		// sets hasActivated from the stored 1.
		Device.waitUntil(() -> screen.hasActivated);
		assertTrue(back(screen, DialogInterface.BUTTON_NEGATIVE).contains("restart the device"));
	}

	@Test
	public void menuOpensTheDonateScreen() {
		DigitizerBoosterActivity screen = open().get();
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(DigitizerBoosterPleaseDonate.class.getName(), intent.getComponent().getClassName());
		DigitizerBoosterPleaseDonate donate = Robolectric
				.buildActivity(DigitizerBoosterPleaseDonate.class, intent).setup().get();
		// The donate layout's first content child is expected to be the TextView with the request.
		TextView text = (TextView) ((ViewGroup) donate.findViewById(android.R.id.content))
				.getChildAt(0);
		assertEquals(app.getString(R.string.please_donate), text.getText().toString());
	}

	@Test
	public void leavingWithoutYesShowsTheReminder() {
		// Pausing and stopping the screen without a Back answer shows the reminder toast.
		open().pause().stop();
		assertTrue(ShadowToast.showedToast(REMINDER));
	}
}
