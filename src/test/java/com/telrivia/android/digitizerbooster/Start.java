package com.telrivia.android.digitizerbooster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.telrivia.android.digitizerbooster.stubs.LicenseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts Digitizer Booster with Robolectric as its host, as a device would: the stand-ins in
 * stubs/ are the device's root shell (on the PATH that the build sets) and licence service, the
 * launcher's intent opens the settings screen, the services that it starts run (the licence
 * check), and what the screen shows is printed.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LicenseService.install(app);
		// Resolves whatever activity the manifest marks as the launcher, so the class is not named
		// here.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
				launch).setup().get();
		// The queue is drained first, so only the services the screen started are run; starts
		// queued by those services stay unrun.
		List<Intent> started = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			started.add(intent);
		}
		for (Intent intent : started) {
			Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class), intent).create().startCommand(0, 1);
		}
		// Delivers the bind and the licence reply before the screen is printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + screen.getTitle() + " ==");
		print(screen.findViewById(android.R.id.content));
	}

	static void print(View view) {
		// CheckBox has to be tested before TextView because CheckBox extends TextView.
		if (view instanceof CheckBox) {
			CheckBox box = (CheckBox) view;
			System.out.println((box.isChecked() ? "[x] " : "[ ] ") + box.getText());
		} else if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
