/*
 * On any broadcast it receives, it resets the activator, onprogress and hasactivated flags to 0.
 * If the user chose startup, it then starts the activator service, which applies the stored
 * activate choice.
 */
package com.telrivia.android.digitizerbooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DigitizerBoosterReceiverBoot extends BroadcastReceiver {

	/**
	 * Looked up once per class load. It is null on platforms without Editor.apply, which makes
	 * applyEditor fall back to commit.
	 */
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

	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("activator", 0);
		editor.putInt("onprogress", 0);
		editor.putInt("hasactivated", 0);
		applyEditor(editor);

		// Reads startup from the same preferences object after the reset. startup itself is never
		// changed here.
		int startup = prefs.getInt("startup", 0);
	if (startup == 1) {
	Intent boostIntent = new Intent(context, DigitizerBoosterActivator.class);
	boostIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	boostIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	boostIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	context.startService(boostIntent);
	}
}
}
