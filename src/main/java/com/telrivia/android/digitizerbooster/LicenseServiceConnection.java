package com.telrivia.android.digitizerbooster;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Keeps the licence service's Messenger while bound and asks it for the licence code; the reply
 * goes to the service's myMessenger.
 */
class LicenseServiceConnection implements ServiceConnection {
	final DigitizerBoosterLicenseServiceActivator service;

	LicenseServiceConnection(DigitizerBoosterLicenseServiceActivator service) {
		this.service = service;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service.serviceMessenger = new Messenger(binder);
		service.bound = true;
		Message request = Message.obtain();
		// Without replyTo the licence service has nowhere to answer; the request carries nothing
		// else, so its what stays 0.
		request.replyTo = service.myMessenger;
		try {
			// A failed send is dropped: no answer comes back, so nothing is written to
			// "licensecode".
			service.serviceMessenger.send(request);
		} catch (RemoteException ignored) {
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Cleared so that nothing sends through the lost connection's Messenger afterwards.
		service.serviceMessenger = null;
		service.bound = false;
	}
}
