/*
 * Background thread that checks every three seconds for the companion package signed with this
 * app's certificate. It stops once that package is found or once running is cleared. A match is
 * passed to native code through nativeSetPrefs, and the activity also calls the check directly on
 * each resume.
 */
package com.ralsatia.loopstack;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

final class KeyAppMonitor extends Thread {
	private LoopStackActivity activity;
	private PackageManager pm;
	public boolean running;
	
	KeyAppMonitor(LoopStackActivity activity) {
		this.activity = activity;
	    pm = activity.getPackageManager();
	    running = true;
	}
	
	public final boolean isKeyAppInstalled() {
	    ApplicationInfo mAppInfo = null;
	    try {
	    	mAppInfo = pm.getApplicationInfo("com.ralsatia.loopstackkey", 0);
	    } catch (PackageManager.NameNotFoundException ex) {
	    	mAppInfo = null;
	    }
	    // A package that is present but has a different signature counts as absent.
	    boolean installed = mAppInfo != null
	    		&& pm.checkSignatures(activity.getPackageName(), mAppInfo.packageName)
	    				== PackageManager.SIGNATURE_MATCH;
	    if (installed) {
	    	LoopStackActivity.nativeSetPrefs(1, 1);
	    }
	    return installed;
	}

	@Override
	public final void run() {
	    while (running) {
            if (isKeyAppInstalled()) {
        	    break;
            }
	        try {
	        	sleep(3000);
	    	} catch (InterruptedException e) {
	    	}
	    }
	}
}
