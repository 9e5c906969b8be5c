/*
 * GL renderer that runs native drawing on each frame and acts on the returned code. It also
 * provides a static bridge that forwards touch events to native code by pointer id. The first
 * surface creation passes the path of the app's own package file to native graphics setup. A
 * render result can store a latency value in the activity's preferences, raise and later restore
 * the music volume, or open a store page.
 */
package com.ralsatia.loopstack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class LoopStackRenderer implements GLSurfaceView.Renderer {	
    private LoopStackActivity activity;
    private int savedVolume;

    public LoopStackRenderer(LoopStackActivity _activity) {
        activity = _activity;
        // This is the fallback value for the restore in onDrawFrame if no result 1 has arrived
        // first.
        savedVolume = 
            ((AudioManager)activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    
	// touch event JNI wrapper
	private static native void nativeTouchBegin(int id, int x, int y);
	private static native void nativeTouchWhile(int id, int x, int y);
	private static native void nativeTouchEnd(int id, int x, int y);
    private static native void nativeInitGraphics(String apkpath);
	public static void handleTouch(MotionEvent event) {
		// Any exception from reading the event or from the native calls is dropped, so that event
		// is ignored.
		try {
		// The masked action selects the case. For pointer down and up, the pointer index sits
		// above ACTION_POINTER_INDEX_SHIFT, so action 0x0105 gives POINTER_DOWN for index 1.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			nativeTouchBegin(event.getPointerId(0), (int) event.getX(0), (int) event.getY(0));
			break;
		case MotionEvent.ACTION_UP:
			nativeTouchEnd(event.getPointerId(0), (int) event.getX(0), (int) event.getY(0));
			break;
		// A move event carries positions for every pointer, so each pointer is reported.
		case MotionEvent.ACTION_MOVE:
			int pc = event.getPointerCount();
			for (int i = 0; i < pc; i++) {
				int cur_id = event.getPointerId(i);
				nativeTouchWhile(cur_id, (int) event.getX(i), (int) event.getY(i));
			}
        	break;
		case MotionEvent.ACTION_POINTER_DOWN:
			int ptridx = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			nativeTouchBegin(event.getPointerId(ptridx), (int) event.getX(ptridx), (int) event.getY(ptridx));
			break;
		case MotionEvent.ACTION_POINTER_UP:
			ptridx = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			nativeTouchEnd(event.getPointerId(ptridx), (int) event.getX(ptridx), (int) event.getY(ptridx));
			break;
		}
		} catch (Exception e) {
		}
	}
		
	private GL10 gl;
    @Override
    public void onSurfaceCreated(GL10 mygl, EGLConfig config) {
        // A repeated call with the same GL object skips setup, while a new GL object triggers a
        // fresh native graphics init.
        if (mygl == gl) return;
        gl = mygl;
        PackageManager pm = activity.getPackageManager();
        ApplicationInfo mAppInfo = null;
        try {
        	mAppInfo = pm.getApplicationInfo("com.ralsatia.loopstack", 0);
        } catch (PackageManager.NameNotFoundException ex) {
        	ex.printStackTrace();
        	throw new RuntimeException("Unable to locate assets, aborting...");
        }
        // sourceDir is the path of the installed package file.
        nativeInitGraphics(mAppInfo.sourceDir);

    }
    
    private static native void nativeResize(int w, int h);
    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
    	nativeResize(w, h);
    }
    
    private static native int nativeRender();
    @Override
    public void onDrawFrame(GL10 gl) {
    	int result = nativeRender();
    	if (result == 0) return;
    	// When the high bit is set, the low 31 bits hold a latency value. For example, 0x80000200
    	// stores 512, which onCreate reads back on the next launch.
    	if ((result & 0x80000000) != 0) {
    	    // save latency compensation value out to preferences
    	    SharedPreferences prefs = 
    	        activity.getPreferences(Context.MODE_PRIVATE); 
    	    SharedPreferences.Editor editor = prefs.edit(); 
    	    int value = result & 0x7fffffff;
    	    editor.putInt("LatCompSamps", value);
	        editor.commit();

	        AudioManager audio_m = 
	            ((AudioManager)activity.getSystemService(Context.AUDIO_SERVICE));
            // This restores the volume that was saved when result 1 raised it.
            audio_m.setStreamVolume(AudioManager.STREAM_MUSIC,savedVolume,0);
	    } else if (result == 1) {
	        // remember the current volume and raise the music stream to its maximum
	        AudioManager audio_m = 
	            ((AudioManager)activity.getSystemService(Context.AUDIO_SERVICE));
	        savedVolume = audio_m.getStreamVolume(AudioManager.STREAM_MUSIC);
            audio_m.setStreamVolume(AudioManager.STREAM_MUSIC,
                audio_m.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                0);
    	} else if (result == 2) {
    	    // open the key app's market page
    	    Intent intent = new Intent(Intent.ACTION_VIEW);
    	    intent.setData(Uri.parse("market://details?id=com.ralsatia.loopstackkey"));
    	    activity.startActivity(intent);
    	}
    }
}
