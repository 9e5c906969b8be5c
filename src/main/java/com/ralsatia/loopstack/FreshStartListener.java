/*
 * Quit-dialog handler that stops the audio loop, clears the quicksave flag so the next onStart
 * skips nativeOnQuickLoad, resets native state through nativeOnFreshStart, and then finishes the
 * activity.
 */
package com.ralsatia.loopstack;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class FreshStartListener implements DialogInterface.OnClickListener {
		private LoopStackActivity activity;
		FreshStartListener(LoopStackActivity activity) {
			this.activity = activity;
		}
	    public final void onClick(DialogInterface dialog, int which) {
	    	activity.audioLoop.running = false;
	        // start fresh when the user exits
	        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE); 
	        SharedPreferences.Editor editor = prefs.edit(); 
	        editor.putBoolean("load_quicksave", false);
	        // Committed before finish, because onStart reads this flag on the next launch.
	        editor.commit();
	        LoopStackActivity.nativeOnFreshStart();
	        activity.finish();
}
}
