package com.telrivia.android.digitizerbooster;

import android.content.DialogInterface;

/**
 * The "No" of the Back dialog: closes the screen without saving the settings or running the
 * booster.
 */
class ConfirmNoListener implements DialogInterface.OnClickListener {
	final DigitizerBoosterActivity activity;

	ConfirmNoListener(DigitizerBoosterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Set ahead of finish(), so the teardown that follows leaves the stored settings as they
		// were.
		activity.skipSave = true;
		activity.finish();
	}
}
