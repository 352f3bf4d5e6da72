/*
 * A Binder that keeps a reference to the activator service it was made for and passes every
 * transaction on to the default Binder handling.
 */
package com.telrivia.android.digitizerbooster;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

class ActivatorBinder extends Binder {
	final DigitizerBoosterActivator service;

	ActivatorBinder(DigitizerBoosterActivator service) {
		super();
		this.service = service;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		return super.onTransact(code, data, reply, flags);
	}
}
