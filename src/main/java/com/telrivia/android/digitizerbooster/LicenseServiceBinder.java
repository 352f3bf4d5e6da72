package com.telrivia.android.digitizerbooster;

import android.os.Binder;

/**
 * The binder that DigitizerBoosterLicenseServiceActivator returns from onBind; it only keeps a
 * reference to the service.
 */
class LicenseServiceBinder extends Binder {
	final DigitizerBoosterLicenseServiceActivator service;

	LicenseServiceBinder(DigitizerBoosterLicenseServiceActivator service) {
		super();
		// The field is final, so this binder always refers to the one service that made it.
		this.service = service;
	}
}
