/*
 * Settings screen that loads four on/off choices (activate, startup, notification, toast) from
 * default preferences into check boxes. It tracks clicks in int fields and writes them back in
 * onDestroy unless skipSave is set. BACK opens a confirm dialog whose listeners decide how the
 * screen ends, and MENU opens the donate screen. When the package is enabled, onStart also starts
 * the license service, and each start runs an ActivityStartTask. A donation banner replaces the
 * texts only when that package is enabled and the license code is still 1.
 */
package com.telrivia.android.digitizerbooster;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DigitizerBoosterActivity extends Activity implements
		View.OnClickListener {

	TextView donationText;
	TextView donationText2;
	CheckBox startupBox;
	CheckBox activateBox;
	CheckBox notificationBox;
	CheckBox toastBox;
	int startup = 0;
	int activate = 0;
	int notification = 0;
	int toastNotification = 0;
	/**
	 * Together with skipSave, restartService decides whether onDestroy starts the activator
	 * service. saved only controls the reminder toast in onStop.
	 */
	boolean restartService = false;
	boolean skipSave = false;
	boolean hasActivated = false;
	boolean saved = false;

	private static final Method applyMethod = findApplyMethod();

	private static Method findApplyMethod() {
		Method m = null;
		try {
			m = SharedPreferences.Editor.class.getMethod("apply");
		} catch (NoSuchMethodException ignored) {
		}
		return m;
	}

	/**
	 * Same apply-then-commit helper as the service uses. onDestroy saves through it, so the write
	 * may finish after the activity is gone.
	 */
	public static void applyEditor(SharedPreferences.Editor editor) {
		if (applyMethod != null) {
			try {
				applyMethod.invoke(editor);
				return;
			} catch (InvocationTargetException ignored) {
			} catch (IllegalAccessException ignored) {
			}
		}
		// Falls back to commit() when apply() is missing or fails
		editor.commit();
	}

	/**
	 * Unlike the service's version, this returns the enabled flag directly and records no version
	 * code.
	 */
	public static boolean isPackageEnabled(Context ctx, String pkg) {
		boolean stISEnabled = false;
		PackageInfo pkgInfo = null;
		try {
			PackageManager packMan = ctx.getPackageManager();
			pkgInfo = packMan.getPackageInfo(pkg, 0);
			if (pkgInfo != null) {
				stISEnabled = (pkgInfo.applicationInfo.enabled);
			}
		} catch (Throwable t) {
			stISEnabled = false;
		}
		return stISEnabled;
	}

	/**
	 * Example: a click on checkBox1 falls through every case and re-reads all four boxes, while a
	 * click on checkBox3 re-reads only the notification box. Both notification branches store 1,
	 * so the package check does not change the result.
	 */
	@Override
	public void onClick(View v) {
		// Cases fall through, so the settings below the clicked box are re-read too
		switch (v.getId()) {
		case R.id.checkBox1:
			if (activateBox.isChecked()) {
				activate = 1;
			} else {
				activate = 0;
			}
		case R.id.checkBox2:
			if (startupBox.isChecked()) {
				startup = 1;
			} else {
				startup = 0;
			}

		case R.id.checkBox4:
			if (toastBox.isChecked()) {
				toastNotification = 1;
			} else {
				toastNotification = 0;
			}

		case R.id.checkBox3:
			if (notificationBox.isChecked()) {
				if (isPackageEnabled(this, "com.telrivia.android.digitizerbooster")) {
					notification = 1;
				} else {
					notification = 1;
				}
			} else {
				notification = 0;
			}

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		setContentView(R.layout.main);
		final SharedPreferences prefs;

		int startupStored = 0;
		int activateStored = 0;
		int notificationStored = 0;
		int toastNotificationStored = 0;

		int hasActivated = 0;
		int licenseCode = 1;
		int pleaseUpdate = 1;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		startupStored = prefs.getInt("startup", 0);
		activateStored = prefs.getInt("activate", 0);
		notificationStored = prefs.getInt("notification", 0);
		hasActivated = prefs.getInt("hasactivated", 0);
		licenseCode = prefs.getInt("licensecode", 1);
		pleaseUpdate = prefs.getInt("pleaseupdate", 1);
		prefs.getInt("onprogress", 0);
		toastNotificationStored = prefs.getInt("toastnotification", 0);

		startup = startupStored;
		activate = activateStored;
		notification = notificationStored;
		toastNotification = toastNotificationStored;

		// A pleaseupdate above 10, such as the 20 the service stores, makes this screen treat the
		// license as off and keep the default texts.
		if (pleaseUpdate > 10) {
			licenseCode = 0;
		}

		if( isPackageEnabled(this, "com.telrivia.android.digitizerbooster")
		        && licenseCode == 1) {
			donationText = (TextView) findViewById(R.id.donation);
			donationText.setText("DONATE VERSION" + "\n"
					+ "--- Thank you for your donation ---");
			donationText2 = (TextView) findViewById(R.id.donation2);
			donationText2.setText("DONATE VERSION" + "\n"
					+ "--- Thank you for your donation ---" + "\n");
		}

		// Copies the local value into the field of the same name, which the BACK dialog reads.
		if (hasActivated == 1)
			this.hasActivated = true;

		activateBox = (CheckBox) findViewById(R.id.checkBox1);
		activateBox.setOnClickListener(this);
		if (activateStored == 1) {
			activateBox.setChecked(true);
		}

		startupBox = (CheckBox) findViewById(R.id.checkBox2);
		startupBox.setOnClickListener(this);
		if (startupStored == 1) {
			startupBox.setChecked(true);

		}

		notificationBox = (CheckBox) findViewById(R.id.checkBox3);
		notificationBox.setOnClickListener(this);
		if (notificationStored == 1) {
			notificationBox.setChecked(true);
		}

		toastBox = (CheckBox) findViewById(R.id.checkBox4);
		toastBox.setOnClickListener(this);
		if (toastNotificationStored == 1) {
			toastBox.setChecked(true);
		}

		isPackageEnabled(this, "com.telrivia.android.digitizerbooster");

		skipSave = false;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SharedPreferences prefs;
		SharedPreferences.Editor prefsEditor;
		Intent restart;
		// Saves the four choices whenever skipSave is false, whether or not the user confirmed.
		// The activator service starts only when restartService is also true.
		if (skipSave == false) {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefsEditor = prefs.edit();
			prefsEditor.putInt("startup", startup);
			prefsEditor.putInt("activate", activate);
			prefsEditor.putInt("notification", notification);
			prefsEditor.putInt("toastnotification", toastNotification);
			applyEditor(prefsEditor);
		}
		if (restartService && skipSave == false) {
			restart = new Intent(this, DigitizerBoosterActivator.class);
			restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			restart.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startService(restart);

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		saved = false;
		int icon = android.R.drawable.ic_dialog_alert;
		String message = "";
		// MENU opens the donate screen and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Intent intent;
			intent = new Intent(this, DigitizerBoosterPleaseDonate.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			message = "";
			if (activate == 0 && hasActivated) {
				message += "\n" + "Deactivated."
						+ " You need to restart the device to take effect!"
						+ "\n";
			}
			message += "\n";
			message += "Execute new setting after Save and Exit?" + "\n";
			new AlertDialog.Builder(this)
					.setIcon(icon)
					.setTitle("Please Confirm")
					.setMessage(message)
					.setPositiveButton("Yes", new ConfirmYesListener(this))
					.setNegativeButton("No", new ConfirmNoListener(this)).show();
			return true;
		}

		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, including a return from the background, so the license service and
		// ActivityStartTask are started each time.
		if (isPackageEnabled(this, "com.telrivia.android.digitizerbooster")) {

			Intent stopAccessory = new Intent(this,
					DigitizerBoosterLicenseServiceActivator.class);
			stopAccessory.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			stopAccessory.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			stopAccessory.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startService(stopAccessory);
		}
		saved = false;
		new ActivityStartTask(this).execute(new String[0]);
	}

	/** Called when the activity is no longer visible. */
	@Override
	public void onStop() {
		super.onStop();
		// saved is reset to false in onStart and onKeyDown, so this reminder shows unless
		// something sets saved before the screen stops.
		if (!saved) {
			String message;
			message = "Use BACK Button to Save" + "\n"
					+ "and Execute new setting.";
			Toast toast = Toast.makeText(getBaseContext(), message,
					Toast.LENGTH_LONG);
			toast.show();
		}

	}

}
