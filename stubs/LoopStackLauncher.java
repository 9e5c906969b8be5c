/*
 * Runs LoopStackActivity under Robolectric and calls its renderer directly on the test thread,
 * where a real GLSurfaceView calls it on its own GL thread, with a GL10 proxy that returns null
 * for every call.
 */
package com.ralsatia.loopstack;

import android.os.Environment;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stands in for the device: Robolectric plays Android, and this class plays the rest of a device,
 * mounted storage and the GL thread, while it takes LoopStackActivity through its lifecycle. Run
 * it with `mvn -B test -Dtest=LoopStackLauncher`; the native stand-in prints its calls to stderr.
 */
@RunWith(RobolectricTestRunner.class)
public class LoopStackLauncher {
	/** The process's own stderr, where the native stand-in writes too, so that lines keep order. */
	private static final PrintStream ERR =
			new PrintStream(new FileOutputStream(FileDescriptor.err), true);

	/** A new GL context that takes every call; the stand-in library draws nothing. */
	static GL10 gl() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] {GL10.class}, (proxy, method, args) -> null);
	}

	static LoopStackView view(LoopStackActivity activity) {
		return (LoopStackView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Plays the GL thread's start on the renderer that the view handed to it: a surface created
	 * and sized to the view. Returns that renderer.
	 */
	static LoopStackRenderer surface(LoopStackActivity activity, GL10 gl) throws Exception {
		LoopStackView view = view(activity);
		Field field = LoopStackView.class.getDeclaredField("renderer");
		field.setAccessible(true);
		LoopStackRenderer renderer = (LoopStackRenderer) field.get(view);
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
		return renderer;
	}

	@Test
	public void launch() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		say("create, start, resume");
		ActivityController<LoopStackActivity> controller =
				Robolectric.buildActivity(LoopStackActivity.class).setup();
		File folder = new File(Environment.getExternalStorageDirectory(), "loopstack");
		say("made " + folder + "/stacks and /export: " + (new File(folder, "stacks").isDirectory()
				&& new File(folder, "export").isDirectory()));
		LoopStackView view = view(controller.get());
		say("GL surface created, " + view.getWidth() + "x" + view.getHeight() + ", 3 frames");
		GL10 gl = gl();
		LoopStackRenderer renderer = surface(controller.get(), gl);
		for (int i = 0; i < 3; i++) {
			renderer.onDrawFrame(gl);
		}
		say("audio loop runs");
		Thread.sleep(200);
		say("pause, stop, destroy");
		controller.pause().stop().destroy();
		say("done");
	}

	static void say(String step) {
		ERR.println("launcher: " + step);
	}
}
