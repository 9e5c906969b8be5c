/*
 * Dialog button handler that stops the audio loop, if there is one, and finishes the activity.
 */
package com.ralsatia.loopstack;

import android.content.DialogInterface;

final class ExitListener implements DialogInterface.OnClickListener {
	private LoopStackActivity activity;
	ExitListener(LoopStackActivity activity) {
		this.activity = activity;
	}
    public final void onClick(DialogInterface dialog, int which) {
    	// The loop is null until onStart has created it.
    	if (activity.audioLoop != null) {
    		activity.audioLoop.running = false;
    	}
    	activity.finish();
    }
}
