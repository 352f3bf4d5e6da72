package com.telrivia.android.digitizerbooster;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

/**
 * Runs the blocking activateBooster off the main thread, sets "onprogress" before it starts, and
 * stops the service when it finishes.
 */
class ActivateTask extends AsyncTask {
	final DigitizerBoosterActivator service;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	ActivateTask(DigitizerBoosterActivator service) {
		this.service = service;
		prefs = PreferenceManager.getDefaultSharedPreferences(service);
		prefsEditor = prefs.edit();
	}

	public String activateInBackground(String... params) {
		try {
			// Exceptions from activation are swallowed so that onPostExecute still runs and
			// stopSelf is still called.
			service.activateBooster(true);
		} catch (Exception e) {}
		return null;
	}

	@Override
	public void onPostExecute(Object result) {
		onTaskFinished((String) result);
	}

	/**
	 * Marks the activation as in progress
	 */
	@Override
	public void onPreExecute() {
		super.onPreExecute();
		prefsEditor.putInt("onprogress", 1);
		DigitizerBoosterActivator.applyEditor(prefsEditor);

	}

	@Override
	public void onProgressUpdate(Object... values) {
		reportProgress((String[]) values);
	}

	@Override
	public Object doInBackground(Object... params) {
		// Background computation that could take a while, called on it's own
		// thread, there is no access to main thread from here
		return activateInBackground((String[]) params);
	}

	// ///////// Customized Methods //////////

	public void onTaskFinished(String result) {
		// Stops the service once the activation has finished
		super.onPostExecute(result);
		// Stopping the service triggers its onDestroy, which runs the update and donate prompts
		// and the ProgressResetTimer.
		service.stopSelf();
	}

	public void reportProgress(String... params) {
		super.onProgressUpdate(params);
	}

}
