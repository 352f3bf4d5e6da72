package com.telrivia.android.digitizerbooster;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

/**
 * Waits off the main thread while an activation is in progress ("onprogress" is 1), then takes
 * "hasactivated" into the screen, so that the Back dialog follows what that activation stored.
 */
class ActivityStartTask extends AsyncTask {
	final DigitizerBoosterActivity activity;
	SharedPreferences prefs;

	ActivityStartTask(DigitizerBoosterActivity activity) {
		this.activity = activity;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	@Override
	public Object doInBackground(Object... params) {
		// Polls once a second; an interrupt stops the wait early, so the result may be read while
		// an activation is still running.
		while (prefs.getInt("onprogress", 0) == 1) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
		return null;
	}

	@Override
	public void onPostExecute(Object result) {
		// AsyncTask runs this on the main thread, where the Back dialog also reads hasActivated.
		activity.hasActivated = prefs.getInt("hasactivated", 0) == 1;
	}
}
