/*
 * Runs the boost or restore step as a started service. onStartCommand launches an ActivateTask,
 * whose background thread calls activateBooster. That method posts an ongoing notification, runs
 * setprop commands through a su shell, then posts a result notification before the task stops the
 * service. runRootCommands sets the shared rooted flag, and activateBooster reads it afterwards to
 * choose messages and to record hasactivated. Foreground calls are looked up by reflection in
 * onCreate. onDestroy updates the update and donate counters in default preferences and starts a
 * one-second timer that clears onprogress.
 */
package com.telrivia.android.digitizerbooster;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DigitizerBoosterActivator extends Service {
	/**
	 * Version code of the checked package. Only isPackageEnabled writes it, and only when that
	 * package is found enabled. onDestroy reads it right after such a call, so that order must be
	 * kept.
	 */
	static int installedVersion = 0;
	NotificationManager notificationManager;
	/**
	 * Result of the last runRootCommands call. It stays false until a su shell answers id with
	 * uid=0.
	 */
	boolean rooted = false;
    /**
     * Set in onCreate. Each one is null when the running platform lacks the method, and the
     * helpers below check for null before using it.
     */
    private Method startForegroundMethod;
    private Method stopForegroundMethod;
    private Method setForegroundMethod;
    private static final Class[] startForegroundParamTypes = new Class[] {
        int.class, Notification.class
    };
    private static final Class[] stopForegroundParamTypes = new Class[] {
        boolean.class
    };
    private static final Class[] booleanParamTypes = new Class[] {
        boolean.class
    };
    /**
     * Reused argument arrays. Each call site overwrites every slot just before invoking, so no
     * value from an earlier call carries over.
     */
    private Object[] setForegroundArgs = new Object[1];
    private Object[] startForegroundArgs = new Object[2];
    private Object[] stopForegroundArgs = new Object[1];

    /**
     * Looked up once when the class loads. It stays null when SharedPreferences.Editor has no
     * apply method.
     */
    private static final Method applyMethod = findApplyMethod();
    private static Method findApplyMethod() {
    	Method m = null;
        try {
        	m = SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException ex) {
        }
        return m;
    }
    /**
     * Prefers apply(), which writes asynchronously. It uses the synchronous commit() only when
     * apply is absent or its reflective call throws.
     */
    public static void applyEditor(SharedPreferences.Editor editor) {
    	if(applyMethod != null) {
    		try {
    			applyMethod.invoke(editor);
    			return;
    		}
    		catch (InvocationTargetException ignored) {}
    		catch ( IllegalAccessException ignored) {}
    	}
    	// Falls back to commit() when apply() is missing or fails
    	editor.commit();
    }
    /**
     * Returns true only when the package is installed and its application is enabled. A missing
     * package or any other Throwable gives false. Only the true path copies versionCode into
     * installedVersion.
     */
    public static boolean isPackageEnabled(Context ctx, String pkg) {
    	boolean stISEnabled = false;
        PackageInfo pkgInfo = null;
    	try {
            PackageManager packMan = ctx.getPackageManager();
            pkgInfo = packMan.getPackageInfo(pkg,0);
            if (pkgInfo != null && pkgInfo.applicationInfo.enabled) {
                installedVersion = pkgInfo.versionCode;
                stISEnabled = true;
            }
    	} catch(Throwable t) {
    		stISEnabled = false;
     	}
    	return stISEnabled;
     }

    /**
     * Always drops the current foreground state first through updateForeground, then picks one
     * path. With foreground requested it uses startForeground when available, or
     * setForeground(true) plus notify on older platforms. Otherwise it cancels all notifications
     * and posts n as an ordinary one. Passing foreground false therefore leaves the service in the
     * background with n still shown under id.
     */
    void showNotification(int id, Notification n, boolean foreground) {
        updateForeground(1, true);
        if(startForegroundMethod!=null && foreground == true) {
	        startForegroundArgs[0] = Integer.valueOf(id);
	        startForegroundArgs[1] = n;
	        invokeReflective(startForegroundMethod, startForegroundArgs);            
        } else if(setForegroundMethod!=null && foreground == true) {
        	setForegroundArgs[0] = Boolean.TRUE;
        	invokeReflective(setForegroundMethod, setForegroundArgs);
        	notificationManager.notify(id, n);
        } else {
        	notificationManager.cancelAll();
        	notificationManager.notify(id, n);
        }

    }
    /**
     * With notify true it calls stopForeground(true), which also removes the foreground
     * notification, or setForeground(false) when stopForeground is missing. With notify false, or
     * when neither method was found, it cancels all of this app's notifications.
     */
    void updateForeground(int status, boolean notify) {
        if(stopForegroundMethod != null && notify == true) {
        	stopForegroundArgs[0] = Boolean.TRUE;
        	invokeReflective(stopForegroundMethod, stopForegroundArgs);
        } else if(setForegroundMethod!=null && notify == true) {
        	setForegroundArgs[0] = Boolean.FALSE;
            invokeReflective(setForegroundMethod, setForegroundArgs);        	
        } else {
        	notificationManager.cancelAll();
        }
    }
    /**
     * Invokes the method on this service. Errors raised inside the call and access errors are
     * swallowed, so callers go on to their next step whatever the outcome.
     */
    void invokeReflective(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
    }

	
	/**
	 * Blocks the calling thread for about seventeen seconds plus the shell run time, so it must
	 * run off the main thread, as ActivateTask does. The branch comes from the stored activate
	 * preference read below.
	 */
	public void activateBooster (boolean activate) {
    	final SharedPreferences prefs;
    	final SharedPreferences.Editor prefsEditor;
    	Context context;
    	int activator = 0;
    	int notification =0;
    	int licensecode = 1;
    	int pleaseupdate = 1;
    	int icon;
    	Notification status;
    	PendingIntent theIntent;
    	String message = "";
    	String title = "";
    	
    	prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	prefsEditor = prefs.edit();
    	
    	// These are the defaults when the keys were never written: activate and notification 0,
    	// licensecode and pleaseupdate 1.
    	activator = prefs.getInt("activate", 0);
    	notification = prefs.getInt("notification", 0);
    	licensecode = prefs.getInt("licensecode", 1);
    	pleaseupdate = prefs.getInt("pleaseupdate", 1);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        message = "Starting Digitizer Booster...\n";
        status = new Notification(R.drawable.icon,  message, 0);
        context = getApplicationContext();
    	title = "Starting Digitizer Booster...";
        message = "It takes some time to complete.";
    	theIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
    	// The ongoing and no-clear flags keep the user from swiping the starting notification away
    	// while the shell runs.
    	status.flags |= Notification.FLAG_ONGOING_EVENT;
    	status.flags |= Notification.FLAG_NO_CLEAR;
    	status.setLatestEventInfo(context, title, message, theIntent);
      	// Goes foreground under id 1. The result notification below reuses id 1, so it replaces
      	// this one.
      	showNotification(1, status, true);
        try {
            // Keeps the starting notification up for five seconds before the shell runs. An
            // interrupt only shortens the wait.
            Thread.sleep(5000);
        } catch (InterruptedException ignored) {}
    	//Do hardbooster activation stuffs, as root
    	if(activator==1) { //if go to activate
			// Activate path. The shell receives the whole setprop list only if it first proves to
			// be root. Otherwise nothing is written and rooted stays false.
			runRootCommands( new String[] {
					""
					,"setprop persist.sys.scrollingcache 3"
					,"setprop windowsmgr.max_events_per_sec 150"
					,"setprop view.minimum_fling_velocity 150"
					,"setprop view.maximum_fling_velocity 150"
					,"setprop view.touch_slop 8"
					,"setprop view.fading_edge_length 8"

					,"setprop view.scroll_friction 0.001"
					,"setprop debug.gr.swapinterval 1"
					,"setprop debug.gr.hw 1"
					,"setprop debug.egl.swapinterval 1"
					,"setprop debug.egl.hw 1"
					,"setprop debug.sf.hw 1"
					,"setprop debug.ui.hw 1"
					,"setprop persist.sys.sf.hw 1"
					,"setprop persist.sys.ui.hw 1"
					,"setprop debug.performance.tuning 1"
					,"setprop video.accelerate.hw 1"
					,"setprop ro.config.disable.hw_accel false"
					,""
					});
			// hasactivated is recorded only after a confirmed root run. onDestroy and the settings
			// screen read it to show prompts, and the boot receiver clears it.
			if(rooted) {
				prefsEditor.putInt("hasactivated", 1);
				applyEditor(prefsEditor);
			}
			// Stores 1 under the activator key even when root failed. The boot receiver resets
			// this key to 0.
			prefsEditor.putInt("activator", 1);
			applyEditor(prefsEditor);
		} else { //if go to restore (deactivate)
			// Restore path: resends setprop for three of the persist properties used above. rooted
			// is then forced to true, so the root-failure texts below can only appear after the
			// activate path.
			runRootCommands( new String[] {
					""
					,"setprop persist.sys.scrollingcache ''"
					,"setprop persist.sys.sf.hw ''"
					,"setprop persist.sys.ui.hw ''"
					,""
					});
			rooted = true;
		}

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(activator==1) {

            message = "Digitizer Booster has started.\n"
                    + "Digitizer Booster activated.\n";
            icon = R.drawable.icon;
        } else {
            message = "Digitizer Booster has started.\n"
                    + "Digitizer Booster deactivated.\n";
            icon = R.drawable.icon_dis;

        }

        // A failed root check overrides both the message and the icon chosen by the branch above.
        if(!rooted) {
        	message = "Digitizer Booster has started.\n"
            		   + "Failed. Need SuperUser privilege.\n";
        	icon = R.drawable.icon_dis;
        }

        // Example: a stored pleaseupdate of 20, written by onDestroy after many prompts, drops
        // licensecode to 0 here. The notification then says Free version even when the package
        // check passes.
        if(pleaseupdate > 10) licensecode = 0;
        if(   isPackageEnabled(this, "com.telrivia.android.digitizerbooster")
           && licensecode == 1)
        	message +=  "Donate version.\n";
        else 
        	message +=  "Free version.\n";
        status = new Notification(icon,  message, 0);
        context = getApplicationContext();
        if(   isPackageEnabled(this, "com.telrivia.android.digitizerbooster")
           && licensecode == 1) {
        	title = new String("Digitizer Booster") + ".";
        } else 
        	title = new String("Digitizer Booster")	+ " (Free version).";	
	    message = "Digitizer Booster not active/deactivated.\n"
                + "Touch to configure.";
	    // As with the icon, the root-failure text wins over the activated text.
	    if(activator != 0) {
	    	message = "Digitizer Booster successfully activated.\n"
                    + "Touch to configure.";
	    }    	
	    if(!rooted) {
	    	message = "Failed. Need Root SuperUser privilege.\n"
	    			+ "Touch to configure.";
	    }
    	// Touching the result notification opens the settings activity.
    	theIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, DigitizerBoosterActivity.class), 0);
    	status.flags |= Notification.FLAG_ONGOING_EVENT;
    	status.flags |= Notification.FLAG_NO_CLEAR;
    	status.setLatestEventInfo(context, title, message,
                theIntent);
        // Replaces the id 1 foreground notification, then keeps it up for twelve seconds.
        showNotification(1, status, true);
        try {
            Thread.sleep(12000);
        } catch (InterruptedException ignored) {
        }
    	// Unless the user chose to keep the notification and root succeeded, the same notification
    	// is reposted without ticker text and without foreground state. It stays visible, but the
    	// service no longer runs in the foreground. With notification 1 and root confirmed, it
    	// stays foreground until the task stops the service.
    	if(notification != 1 || !rooted) {
	        status.tickerText = null;
	        showNotification(1, status, false);
    	}
	}
	/**
	 * Tries two ways of starting su: a ProcessBuilder first, and Runtime.exec only if the first
	 * did not confirm root. Each attempt writes id, reads one line, and treats the shell as root
	 * only when that line contains uid=0. Only then are the commands written, one per line.
	 * readLine blocks until the shell prints something or closes its output. An IOException or
	 * interrupt before the id check leaves rooted false, and finally always destroys the process.
	 */
	public void runRootCommands(String[] commands) {

		Process p = null;
 		try {
 			// Reset first, so that a failure to start su reports no root.
 			rooted = false;
			p = new ProcessBuilder("su").start();
			DataOutputStream os =new DataOutputStream(p.getOutputStream());
			BufferedReader is = new BufferedReader(
					new InputStreamReader(p.getInputStream()));

	        // A null line means the shell closed without answering, which counts as no root.
	        os.writeBytes("id\n");
	        os.flush();

	        	String currUid = is.readLine();
	        	if (null==currUid) {
	        		rooted = false;
	        	} else if (currUid.contains("uid=0")) {
	        		rooted = true;
	        	} else {
	        		rooted = false;
	        	}
	        	if (rooted) {
	        		for(String tmpCmd : commands) {
	     		        os.writeBytes(tmpCmd+"\n");
	     		        os.flush();
	     	        }
	        	}
	        
	        // exit and close end the shell's input so that waitFor can return.
	        os.writeBytes("exit\n");
	        os.flush();
	        os.close();
	        p.waitFor();
		} catch (IOException ignored) {

		} catch (InterruptedException ignored) {

		} finally {
			if (p != null) {
				p.destroy();
			}
		}
		// The second attempt repeats the same steps with Runtime.exec and reuses p.
		if (!rooted) {
			try {
				rooted = false;
				p = Runtime.getRuntime().exec("su");
				DataOutputStream os = new DataOutputStream(
						p.getOutputStream());
				BufferedReader is = new BufferedReader(
						new InputStreamReader(p.getInputStream()));

				os.writeBytes("id\n");
		        os.flush();

		        	String currUid = is.readLine();
		        	if (null==currUid) {
		        		rooted = false;
		        	} else if (currUid.contains("uid=0")) {
		        		rooted = true;
		        	} else {
		        		rooted = false;
		        	}
		        	if (rooted) {
		        		for(String tmpCmd : commands) {
		     		        os.writeBytes(tmpCmd+"\n");
		     		        os.flush();
		     	        }
		        	}
		        
		        os.writeBytes("exit\n");
		        os.flush();
		        os.close();
		        p.waitFor();
			} catch (IOException ignored) {

			} catch (InterruptedException ignored) {

			} finally {
				if (p != null) {
					p.destroy();
				}
			}
		}
	}
	/**
	 * One binder per service instance, returned for every bind request.
	 */
	public final IBinder binder = new ActivatorBinder(this);
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
    /**
     * startForeground and stopForeground share one try. If either is missing, both end up null and
     * the setForeground or plain-notification paths are used instead.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            startForegroundMethod = getClass().getMethod("startForeground", startForegroundParamTypes);
            stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundParamTypes);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            stopForegroundMethod = null;
        	startForegroundMethod = null;
        }
        try {
            setForegroundMethod = getClass().getMethod("setForeground", booleanParamTypes);
        } catch (NoSuchMethodException e) {
        	setForegroundMethod = null;
        }
    }
	@Override
    public void onDestroy() {
        super.onDestroy();
    	final SharedPreferences prefs;
    	SharedPreferences.Editor prefsEditor;
    	prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	prefsEditor = prefs.edit();
    	String message;
    	int licensecode = 1;
    	int pleasedonate = 1;
    	int pleaseupdate = 1;
    	int hasactivated = 0;
    	int activator = 0;
    	int toastnotification = 0;
    	
    	licensecode = prefs.getInt("licensecode", 1);
    	pleasedonate = prefs.getInt("pleasedonate", 1);
    	pleaseupdate = prefs.getInt("pleaseupdate", 1);
    	hasactivated = prefs.getInt("hasactivated", 0);
    	activator = prefs.getInt("activate", 0);
    	toastnotification = prefs.getInt("toastnotification", 0);
    	// Example when installedVersion is below 268: a stored 1 becomes 2 with no toast, and a
    	// stored 2 becomes 3 and both toasts show. A stored 11 is first written as 12, then
    	// replaced by 20, and licensecode drops to 0 for the free-version check below.
    	if(   isPackageEnabled(this, "com.telrivia.android.digitizerbooster")
       ) { //if Donate version installed
    		if(installedVersion < 268) { //if old version/installed, prompt update
    			prefsEditor.putInt("pleaseupdate", pleaseupdate + 1);
    			applyEditor(prefsEditor);
    			if( pleaseupdate > 1 ) {
    				message =   "New version of Digitizer Booster Donate\n"
    			 		   +  "is now available on Google Play store";
    		        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
    		        toast.show();
    		        message =   "Please update your application\n"
    		        			+ "of Digitizer Booster Donate version";
    		        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
    		        toast.show();
    			}
    			if( pleaseupdate > 10 ) {
    				prefsEditor.putInt("pleaseupdate", 20);
    				applyEditor(prefsEditor);
    				licensecode = 0; //Turn off
    			}    			
    		} else {
   				// A current version resets the counter to 0, so later pleaseupdate checks never
   				// turn the license off.
   				prefsEditor.putInt("pleaseupdate", 0);
   				applyEditor(prefsEditor);
    		}
    	}
    	
        	// Free path. Once pleasedonate exceeds 5, the donate screen opens and the local
        	// counter restarts at 0. The counter is written back, plus one, only when hasactivated
        	// is 1. Example: a stored 6 with hasactivated 1 opens the screen and stores 1. A
        	// stored 6 with hasactivated 0 opens the screen and leaves 6 stored.
        	if( ( ! isPackageEnabled(this, "com.telrivia.android.digitizerbooster")
          	   ) || licensecode == 0) { //if Free version or License = 0

    		if(pleasedonate > 5) {
	        	Intent intent = new Intent(this,
         				DigitizerBoosterPleaseDonate.class);
               	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
               	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           		startActivity(intent);
           		// Start counting again after the donate screen was shown
           		pleasedonate = 0;
    		}
        	
	        if(hasactivated == 1) {
	        	pleasedonate++;
        		prefsEditor.putInt("pleasedonate", pleasedonate);
        		applyEditor(prefsEditor);
	        }
        	
        }
    	
    	
        	// Starts the license service, rather than binding it, whenever the package check
        	// passes.
        	if(   isPackageEnabled(this, "com.telrivia.android.digitizerbooster")
           ) {
    		
        	Intent stopAccessory = new Intent(this,
    				DigitizerBoosterLicenseServiceActivator.class);
        	stopAccessory.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	stopAccessory.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	stopAccessory.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startService(stopAccessory);
        	}

    	// Clears onprogress about one second from now. ActivateTask set that flag to 1 before the
    	// run.
    	ProgressResetTimer t = new ProgressResetTimer(this, 1000, 1000);
    	t.start();
    	// Toasts appear only after a confirmed activation. The started message shows only when
    	// toastnotification is 0, and the restart reminder shows when the stored activate choice
    	// is 0.
    	if(hasactivated == 1) {
    		if(toastnotification == 0) {
	        	message =   "Digitizer Booster service has started";
		        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		        toast.show();
		        
    		}
    		
    		if(activator == 0) {
    			message =   "You need to restart the device to deactivate";
    	        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
    	        toast.show();
    		}
    		
		} //if hasactivated == 1
    }
	/**
	 * Each start command launches a new ActivateTask, so two starts run activateBooster twice.
	 * START_STICKY asks the platform to recreate the service after it is killed.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        ActivateTask t = new ActivateTask(this);
        t.execute(new String[0]);
        return START_STICKY;
	} 
	
}
