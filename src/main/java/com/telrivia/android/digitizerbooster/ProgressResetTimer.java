/*
 * A one-shot countdown whose ticks do nothing and whose finish writes onprogress 0 to default
 * preferences. The service creates it with 1000 ms for both the length and the interval, so the
 * flag clears after about one second.
 */
package com.telrivia.android.digitizerbooster;

import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;

class ProgressResetTimer extends CountDownTimer {

	final DigitizerBoosterActivator service;

	ProgressResetTimer(DigitizerBoosterActivator service,
			long startTime, long interval) {
		super(startTime, interval);
		this.service = service;
	}

	@Override
	public void onFinish() {
		final SharedPreferences prefs;
		SharedPreferences.Editor prefsEditor;
		prefs = PreferenceManager.getDefaultSharedPreferences(service);
		prefsEditor = prefs.edit();
		prefsEditor.putInt("onprogress", 0);
		DigitizerBoosterActivator.applyEditor(prefsEditor);
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

}
