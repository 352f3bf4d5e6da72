package com.telrivia.android.digitizerbooster;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

/**
 * Stores the licence service's answer (arg1: 1 licensed, 0 not) as "licensecode", then stops the
 * service, whose onDestroy unbinds.
 */
class LicenseMessageHandler extends Handler {
	final DigitizerBoosterLicenseServiceActivator service;

	LicenseMessageHandler(DigitizerBoosterLicenseServiceActivator service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		SharedPreferences.Editor prefsEditor = PreferenceManager
				.getDefaultSharedPreferences(service).edit();
		// arg1 is stored as sent, with no range check; a reply of 0 makes the app the free
		// version.
		prefsEditor.putInt("licensecode", msg.arg1);
		DigitizerBoosterLicenseServiceActivator.applyEditor(prefsEditor);
		// Stopping comes after the write, so a service that stopped here has always stored its
		// answer.
		service.stopSelf();
	}
}
