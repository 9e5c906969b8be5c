/*
 * Main activity that ties the native engine, the audio thread, the key monitor and the GL view to
 * the Android lifecycle. onCreate prepares the storage folders, native state and the view. onStart
 * creates new monitor and audio threads and may restore a quicksave. onResume turns recording on
 * and holds the screen awake, and onPause undoes this. onStop saves state and ends both threads.
 * audioLoop and keyChecker only exist from onStart on, so onResume and onPause rely on that call
 * order.
 */
package com.ralsatia.loopstack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

public class LoopStackActivity extends Activity {
    private static native void nativeSetRootPath(String root_path);
    private static native void nativeSetBufferSize(int size);
    public static native int nativeSetPrefs(int what, int key);
    static native void nativeOnFreshStart();
    private static native void nativeOnQuickSave();
    private static native void nativeOnQuickLoad();
    private static native boolean nativeOnSystemKey(int key);
    private static native void nativeCreateMachines();
    private GLSurfaceView glView;
    LoopStackAudioLoop audioLoop;
    private KeyAppMonitor keyChecker;
    
    private PowerManager.WakeLock wakeLock = null;
    private static LoopStackActivity instance = null;
    private AlertDialog sdCardAlert = null;
    
    public LoopStackActivity() {
    	super();
    }
    
    private void checkSdCard() {
        String state = Environment.getExternalStorageState();
        // The alert is raised only when storage is not mounted and no earlier alert is still
        // showing, so repeated calls from onResume don't stack dialogs.
        if (!Environment.MEDIA_MOUNTED.equals(state)
                && (sdCardAlert == null || !sdCardAlert.isShowing())) {
	        // Alert the user that the SD card is not available, unless the alert already shows
	        sdCardAlert = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.nosdcard)
			.setPositiveButton(R.string.exit, new ExitListener(this))
			.show();
	    }
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	instance = this;
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        			    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // retrieve saved latency compensation value
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    int latcomp = prefs.getInt("LatCompSamps", 0);
	    // Zero is also the default when nothing was saved, and it leaves the native setting
	    // untouched. LoopStackRenderer.onDrawFrame writes this value.
	    if (latcomp != 0) nativeSetPrefs(6, latcomp);
	    
	    //
	    // Check for a presence of the external storage
	    //
	    checkSdCard();
        
	    // make sure that our LoopStack SD directory exists
	    String rootPath = Environment.getExternalStorageDirectory().getPath() + "/";
	    nativeSetRootPath(rootPath);

	    // mkdir creates a single level, so the parent folder has to be made before stacks and
	    // export. Folders that already exist are left as they are.
	    File folder = new File(rootPath + "loopstack/");
	    folder.mkdir();
	    
	    folder = new File(rootPath + "loopstack/stacks/");
	    folder.mkdir();
	    
	    folder = new File(rootPath + "loopstack/export/");
	    folder.mkdir();

        nativeCreateMachines();
        nativeOnFreshStart();
        super.onCreate(savedInstanceState);
	    
        // Setup a View for our Panel
        // and give it the GLRenderer
        glView = new LoopStackView(this);
        
        // Pass our LoopStackView to be our main view of the Application
        setContentView(glView);

    	// Find the PowerManager service
        PowerManager pm =
                (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Get a wake lock object
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "LoopStackScreenLock");
    }
    
    @Override
    protected void onDestroy(){
		instance = null;
		super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the native call returns true, the method returns false so the default Back
            // handling runs. Otherwise it shows a quit dialog and consumes the key.
            if (nativeOnSystemKey(0)) {
        	    return false;
            }
        	new AlertDialog.Builder(this)
    		.setIcon(android.R.drawable.ic_dialog_alert)
    		.setTitle(R.string.quit)
    		.setPositiveButton(R.string.yes, new FreshStartListener(this))
    		.setNegativeButton(R.string.no, null)
    		.show();
    	    handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
        	// Menu and Search are passed to native code, but handled stays false, so the system
        	// still processes them.
        	nativeOnSystemKey(1);
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
        	nativeOnSystemKey(3);
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}        
        return handled;
    }
    
    @Override
    protected void onPause() {
    	// With recording off, the audio thread sleeps in 10 ms steps instead of exiting, and it
    	// runs at lower priority in the background.
    	audioLoop.recording = false;
    	audioLoop.setPriority(Thread.NORM_PRIORITY);
    	if (wakeLock != null) wakeLock.release();
        glView.onPause();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
    	checkSdCard();
    	// The key app is checked again on each return to the foreground, alongside the polling
    	// thread.
    	keyChecker.isKeyAppInstalled();
    	audioLoop.recording = true;
    	audioLoop.setPriority(Thread.MAX_PRIORITY);
    	if (wakeLock != null) wakeLock.acquire();
        glView.onResume();
        super.onResume();
    }
    
    @Override 
    protected void onStart() {
    	// New threads are created on every start, because onStop ends the previous ones and a
    	// finished Thread can't be started again.
    	keyChecker = new KeyAppMonitor(this);
    	keyChecker.start();

        // restore saved state
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit(); 

	    // Load quicksave unless told not to
	    boolean loadQuicksave = prefs.getBoolean("load_quicksave", false);
	    // The flag is set back to true immediately, so only the start that follows
	    // FreshStartListener clearing it skips the load.
	    editor.putBoolean("load_quicksave", true);
	    editor.commit();
	    if (loadQuicksave) nativeOnQuickLoad();
    
    	audioLoop = new LoopStackAudioLoop();
    	// The native side receives a frame count. For example, an 8192-byte buffer of 16-bit
    	// stereo gives 8192 / 4 = 2048 frames.
    	nativeSetBufferSize(audioLoop.getBufferSize() / 4);
    	audioLoop.setPriority(Thread.MAX_PRIORITY);
		audioLoop.start();
        super.onStart();
    }
    /**
     * onStop only clears the flags. Each thread leaves its loop on its own, and the audio thread
     * then releases its track and recorder.
     */
    @Override
    protected void onStop() {
    	// save the current state for the next start
    	nativeOnQuickSave();
    	// shutdown audio processing thread
    	audioLoop.running = false;
	    // Stop the key checker.
    	keyChecker.running = false;
        super.onStop();
    }
    
    
    static {
        System.loadLibrary("loopstack");
    }
}
