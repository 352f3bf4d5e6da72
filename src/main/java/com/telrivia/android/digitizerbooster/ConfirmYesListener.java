package com.telrivia.android.digitizerbooster;

import android.content.DialogInterface;

/**
 * The "Yes" of the Back dialog: marks the settings saved, asks for the booster to run and closes
 * the screen; onDestroy then stores the settings and starts DigitizerBoosterActivator.
 */
class ConfirmYesListener implements DialogInterface.OnClickListener {
	final DigitizerBoosterActivity activity;

	ConfirmYesListener(DigitizerBoosterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Both flags are set ahead of finish(); the teardown it leads to reads them to store the
		// boxes and start the booster.
		activity.saved = true;
		activity.restartService = true;
		activity.finish();
	}
}
