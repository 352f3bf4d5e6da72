/*
 * Stand-in for the donate version's licence service, which cannot be had here. install() binds it
 * through Robolectric to the action com.telrivia.android.digitizerbooster.donate.LicenseService,
 * as the device binds the real one. Like any licence server's stand-in it refuses: it answers
 * every request with licence code 0.
 */
package com.telrivia.android.digitizerbooster.stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class LicenseService extends Service {
	static final String ACTION = "com.telrivia.android.digitizerbooster.donate.LicenseService";

	final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message request) {
			try {
				request.replyTo.send(Message.obtain(null, request.what, 0, 0));
			} catch (RemoteException ignored) {
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	public static void install(Application app) {
		Intent intent = new Intent(ACTION).setPackage("com.telrivia.android.digitizerbooster");
		LicenseService service = Robolectric.setupService(LicenseService.class);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, LicenseService.class), service.onBind(intent));
	}
}
