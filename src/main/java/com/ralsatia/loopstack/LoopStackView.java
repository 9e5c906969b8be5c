/*
 * GLSurfaceView that installs a LoopStackRenderer and forwards every touch to the renderer's
 * static handler.
 */
package com.ralsatia.loopstack;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

final class LoopStackView extends GLSurfaceView {
    private LoopStackRenderer renderer;

	public LoopStackView(LoopStackActivity activity) {
		super(activity);
        renderer = new LoopStackRenderer(activity);
        // Set the Renderer for drawing on the GLSurfaceView
        setRenderer(renderer);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		LoopStackRenderer.handleTouch(event);
		// Returning true keeps the following move and up events coming to this view.
		return true;
	}
}
