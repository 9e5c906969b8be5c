/*
 * Robolectric tests that drive LoopStackActivity through its lifecycle, touches and keys, and
 * check only what the app leaves outside itself: folders on external storage, the wake lock, the
 * audio thread, dialogs, music volume, preferences, the quicksave file and started intents. Each
 * test either calls launch() or builds its own controller, then reaches the renderer through
 * LoopStackLauncher so frames can be drawn on the test thread after touches and before checks. The
 * native library keeps its state across tests, so mountAndLock resets one of its prefs before each
 * test and stopAudio ends the audio thread after it.
 */
package com.ralsatia.loopstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class LoopStackActivityTest {
	/**
	 * Package name the activity looks for; installed with the app's own signature it stops the
	 * market intent, otherwise a tap at x 300 opens the market page for it.
	 */
	private static final String KEY_APP = "com.ralsatia.loopstackkey";
	private ActivityController<LoopStackActivity> controller;
	private LoopStackActivity activity;
	/**
	 * One GL context per test instance, so a later gl() call stands for a new context.
	 */
	private final GL10 gl = LoopStackLauncher.gl();
	private LoopStackRenderer renderer;

	@Before
	public void mountAndLock() {
		// Without mounted storage the activity shows the no-SD-card alert and exits, as
		// noSdCardAlertExitsBeforeAndAfterStart checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The library outlives each test's activities, and nothing in the app clears this.
		LoopStackActivity.nativeSetPrefs(1, 0);
	}

	@After
	public void stopAudio() {
		// Clearing running lets the audio thread leave its loop, so threads from earlier tests do
		// not keep the mic.
		if (activity != null && activity.audioLoop != null) activity.audioLoop.running = false;
	}

	private void launch() throws Exception {
		// The renderer is fetched only after setup(), since the view must already be in the
		// activity's content.
		controller = Robolectric.buildActivity(LoopStackActivity.class).setup();
		activity = controller.get();
		renderer = LoopStackLauncher.surface(activity, gl);
	}

	/** A touch with pointers 3 and 7 at the given x positions. */
	private void touch(int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Ids run 3, 7 for indexes 0, 1, so code that sends the pointer index in place of its
			// id sends the wrong number.
			properties[i].id = 3 + 4 * i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		// Every event has down and event time 0 and y fixed at 100, so only x decides what is hit.
		LoopStackLauncher.view(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
				xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void tap(float x) {
		touch(MotionEvent.ACTION_DOWN, x);
		touch(MotionEvent.ACTION_UP, x);
		// Drawing a frame lets the renderer handle the tap before the test checks its effect.
		renderer.onDrawFrame(gl);
	}

	private boolean key(int keyCode) {
		// Returns whether the activity consumed the key, which tells native-side keys (false) from
		// the activity's own (true).
		return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling the main looper runs whatever the click posted, such as finish(), before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AudioManager audio() {
		return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	private File quicksave() {
		return new File(Environment.getExternalStorageDirectory(), "loopstack/quicksave");
	}

	@Test
	public void launchMakesFoldersAndRunsAudioAndWakeLockWhileResumed() throws Exception {
		launch();
		File root = Environment.getExternalStorageDirectory();
		for (String folder : new String[] {"loopstack", "loopstack/stacks", "loopstack/export"}) {
			assertTrue(folder, new File(root, folder).isDirectory());
		}
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(activity.audioLoop.isAlive() && activity.audioLoop.recording);
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(activity.audioLoop.recording);
		controller.stop();
		activity.audioLoop.join(2000);
		assertFalse(activity.audioLoop.isAlive());
		// A stopped loop lets go of the mic, so the next start's recorder can take it.
		AudioRecord recorder = ReflectionHelpers.getField(activity.audioLoop, "recorder");
		assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
	}

	@Test
	public void noSdCardAlertExitsBeforeAndAfterStart() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Only create runs here, so the alert must come from onCreate.
		activity = Robolectric.buildActivity(LoopStackActivity.class).create().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.nosdcard), shadowOf(alert).getTitle());
		click(alert, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		// Storage is still removed, so this activity goes through resume and pause before its
		// alert is clicked, and the click must also stop the audio loop.
		activity = Robolectric.buildActivity(LoopStackActivity.class).setup().pause().get();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertFalse(activity.audioLoop.running);
	}

	@Test
	public void backAsksBeforeQuittingAndYesStartsFresh() throws Exception {
		launch();
		assertTrue(key(KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.quit), shadowOf(dialog).getTitle());
		// The negative button keeps the activity running with audio still on.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		assertTrue(activity.audioLoop.running);

		key(KeyEvent.KEYCODE_BACK);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertFalse(activity.audioLoop.running);
		// The default true makes this pass only if quitting stored false.
		assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("load_quicksave", true));
		controller.pause().stop();
	}

	@Test
	public void sessionIsLoadedAfterAPlainStopButNotAfterQuitting() throws Exception {
		// Create alone, then start and stop: a plain stop must store load_quicksave as true; the
		// default false fails the check if nothing was stored.
		activity = (controller = Robolectric.buildActivity(LoopStackActivity.class).create()).get();
		controller.start().stop();
		assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("load_quicksave", false));
		// "1234" marks the file; because loading is on, restart and stop leave the same session in
		// it.
		Files.writeString(quicksave().toPath(), "1234");
		controller.restart().stop();
		assertEquals("1234", Files.readString(quicksave().toPath()).trim());

		controller.restart();
		key(KeyEvent.KEYCODE_BACK);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		controller.stop();
		// After quitting, loading is off, so the marker is not loaded and the next stop writes "0"
		// over it.
		Files.writeString(quicksave().toPath(), "1234");
		controller.restart().stop();
		assertEquals("0", Files.readString(quicksave().toPath()).trim());
	}

	@Test
	public void menuAndSearchGoToTheNativeSideAndOtherKeysToTheActivity() throws Exception {
		launch();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// MENU goes to the native side, so the activity reports it as not handled.
		assertFalse(key(KeyEvent.KEYCODE_MENU));
		// The open menu takes BACK, so no quit dialog shows.
		assertFalse(key(KeyEvent.KEYCODE_BACK));
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		// SEARCH also goes native; the BACK after it is handled by the activity again and brings
		// up a new quit dialog.
		assertFalse(key(KeyEvent.KEYCODE_SEARCH));
		assertTrue(key(KeyEvent.KEYCODE_BACK));
		assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());

		// With finish-on-touch-outside set, ESCAPE falls through to the activity's default
		// handling and finishes it.
		activity.setFinishOnTouchOutside(true);
		assertTrue(key(KeyEvent.KEYCODE_ESCAPE));
		assertTrue(activity.isFinishing());
		controller.pause().stop();
	}

	@Test
	public void secondPointerTapReachesTheNativeSideUnderItsId() throws Exception {
		launch();
		// Volume 5 is below the maximum, so the raise to the maximum can be seen.
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		touch(MotionEvent.ACTION_DOWN, 160);
		// The pointer index 1 is shifted into the action, so pointer id 7 at x 20 goes down and up
		// while id 3 stays down at x 160.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 160, 20);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 160, 20);
		touch(MotionEvent.ACTION_UP, 160);
		renderer.onDrawFrame(gl);
		// The maximum volume is what a tap at x 20 gives, as in the latency test, so the native
		// side took the second pointer's tap.
		assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		controller.pause().stop();
	}

	@Test
	public void latencyTestRaisesVolumeThenStoresResultForTheNextCreate() throws Exception {
		launch();
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		tap(20);
		assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		// The next frame ends the test: volume returns to 5 and the result, 32768, is stored as
		// LatCompSamps.
		renderer.onDrawFrame(gl);
		assertEquals(5, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(32768, activity.getPreferences(Context.MODE_PRIVATE).getInt("LatCompSamps", 0));
		controller.pause().stop();

		// Setting pref 6 to 0 before create means the next call can only return 32768 if create
		// passed the stored value to the library.
		LoopStackActivity.nativeSetPrefs(6, 0);
		Robolectric.buildActivity(LoopStackActivity.class).create();
		assertEquals(32768, LoopStackActivity.nativeSetPrefs(6, 0));
	}

	@Test
	public void surfaceIsInitialisedOncePerGlContext() throws Exception {
		launch();
		// With the package gone, looking for the apk fails; the same context still succeeds,
		// showing no second lookup, while a new context looks again and throws.
		shadowOf(activity.getPackageManager()).removePackage(activity.getPackageName());
		renderer.onSurfaceCreated(gl, null);
		try {
			renderer.onSurfaceCreated(LoopStackLauncher.gl(), null);
			throw new AssertionError("a new GL context looked for the apk again");
		} catch (RuntimeException expected) {
			assertEquals("Unable to locate assets, aborting...", expected.getMessage());
		}
		controller.pause().stop();
	}

	@Test
	public void keyAppUnlocksOnlyWithThisAppsSignature() throws Exception {
		launch();
		tap(300);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=" + KEY_APP, market.getDataString());

		// The app is signed 0a0b; a key app signed 0c0d still leads to the market, and only a
		// matching 0a0b stops it.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.signatures = new Signature[] {new Signature("0a0b")};
		installKeyApp("0c0d");
		// pause and resume make the activity look at the key app again before the next tap.
		controller.pause().resume();
		tap(300);
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

		installKeyApp("0a0b");
		controller.pause().resume();
		tap(300);
		assertNull(shadowOf(activity).getNextStartedActivity());
		controller.pause().stop();
	}

	private void installKeyApp(String signature) {
		PackageInfo key = new PackageInfo();
		key.packageName = KEY_APP;
		key.applicationInfo = new ApplicationInfo();
		key.applicationInfo.packageName = KEY_APP;
		key.signatures = new Signature[] {new Signature(signature)};
		shadowOf(activity.getPackageManager()).installPackage(key);
	}
}
