package com.telrivia.android.digitizerbooster;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Messenger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DigitizerBoosterLicenseServiceActivator extends Service {
	// Indicates whether this object is bound or not, this is useful for
	// unbinding
	boolean bound;

	// Messenger for this object to contact the LicenseService
	Messenger serviceMessenger = null;

	// Package name of the LicenseService
	String pkgLS = 
		"com.telrivia.android.digitizerbooster";
	// Action of the LicenseService
	String actionLS = 
		"com.telrivia.android.digitizerbooster.donate.LicenseService";
	// Handle incoming messages from the LicenseService
	final Messenger myMessenger = new Messenger(
			new LicenseMessageHandler(this));


	private static final Method applyMethod = findApplyMethod();

	private static Method findApplyMethod() {
		Method m = null;
		try {
			m = SharedPreferences.Editor.class.getMethod("apply");
		} catch (NoSuchMethodException ignored) {
		}
		return m;
	}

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
	 * Binds to an action inside pkgLS with BIND_AUTO_CREATE. bound is not set here, so
	 * unbindLicenseService only unbinds once something sets bound to true.
	 */
	public void bindLicenseService() {
		Intent LSintent = new Intent(new String(actionLS));
		LSintent.setPackage(pkgLS);
		bindService(LSintent, connection /* ServiceConnection object */,
				Context.BIND_AUTO_CREATE /* Automatically creates service */);
	}
	public void unbindLicenseService() {
		if (bound) {
			unbindService(connection);
			bound = false;
		}
	}
	public final IBinder binder = new LicenseServiceBinder(this);
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		bindLicenseService(); // Bind as soon as onCreate() is called.
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindLicenseService(); // Unbind before the service is destroyed.
	}

	public ServiceConnection connection = new LicenseServiceConnection(
			this);

}
