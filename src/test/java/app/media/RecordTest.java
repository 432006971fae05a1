/*
 * Drives RecordLib and the factory's record as a script would, under Robolectric, with callbacks
 * that collect what onSuccess and onFailure receive. A test grants RECORD_AUDIO through the shadow
 * application when it needs it, and each call idles the main looper so that posted callbacks have
 * run before anything is checked. The tests cover the rename to .m4a, callbacks that are not
 * functions, refusal without permission or audio focus, release during a recording and a stop that
 * fails.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;

import com.konylabs.android.KonyMain;
import com.konylabs.vm.Function;
import com.konylabs.vm.LuaError;
import com.konylabs.vm.LuaTable;
import com.konylabs.vmintf.KonyJSVM;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
	/**
	 * Each entry is the first argument one callback got: a voltmx.io.File on success, a message on
	 * failure.
	 */
	private final List<Object> successes = new ArrayList<>();
	private final List<Object> failures = new ArrayList<>();
	private final RecordLib recordLib = new RecordLib();
	private Application application;
	private File file;

	@Before
	public void setUp() throws Exception {
		Robolectric.buildActivity(KonyMain.class).setup();
		KonyJSVM.registerLibrary("voltmx.media.Record", recordLib);
		application = RuntimeEnvironment.getApplication();
		file = new File(application.getFilesDir(), "voice.3gp");
		file.createNewFile();
	}

	/**
	 * Takes plain Objects so tests can pass values that are not functions; the file used is
	 * whatever the file field holds at the time of the call.
	 */
	private Object record(Object onSuccess, Object onFailure) {
		LuaTable callbacks = new LuaTable();
		callbacks.setTable("onSuccess", onSuccess);
		callbacks.setTable("onFailure", onFailure);
		Object voltmxFile = KonyJSVM.createJSObject("voltmx.io.File", new Object[] { file });
		return new MediaFactoryLib().execute("record", new Object[] { voltmxFile, callbacks })[0];
	}

	private Object record() {
		Function onSuccess = args -> {
			successes.add(args[0]);
			return null;
		};
		Function onFailure = args -> {
			failures.add(args[0]);
			return null;
		};
		return record(onSuccess, onFailure);
	}

	private void call(Object recorder, String method) {
		recordLib.execute(method, new Object[] { recorder });
		// Runs everything posted to the main looper, such as callbacks, before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recordsIntoTheFileRenamedToM4a() {
		shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
		Object recorder = record();
		call(recorder, "startRecording");
		call(recorder, "stopRecording");

		assertEquals(0, failures.size());
		assertEquals(1, successes.size());
		// onSuccess gets the runtime's voltmx.io.File, and eb gives the java.io.File inside it.
		File recorded = ((com.konylabs.api.io.a) successes.get(0)).eb();
		// The recording sits beside the original under the .m4a extension, and the .3gp file is
		// gone.
		assertEquals(new File(application.getFilesDir(), "voice.m4a"), recorded);
		assertTrue(recorded.exists());
		assertFalse(file.exists());

		// a file that isn't there yet is recorded into under the new name too
		file = new File(application.getFilesDir(), "memo.3gp");
		// Calls record again so that the new value of the file field is used.
		Object memo = record();
		call(memo, "startRecording");
		call(memo, "stopRecording");
		assertEquals(new File(application.getFilesDir(), "memo.m4a"), ((com.konylabs.api.io.a) successes.get(1)).eb());
	}

	@Test
	public void callbacksThatAreNotFunctionsThrow() {
		Function callback = args -> null;
		assertThrows(LuaError.class, () -> record("not a function", callback));
		assertThrows(LuaError.class, () -> record(callback, 1.0));
	}

	@Test
	public void refusedWithoutPermissionOrFocus() {
		Object recorder = record();
		call(recorder, "startRecording");
		// Without RECORD_AUDIO, startRecording reports PermissionDenied through onFailure instead
		// of throwing.
		assertEquals(List.of("PermissionDenied"), failures);

		shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
		AudioManager audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
		// With the permission granted, a refused focus request gives a failure message of its own.
		shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		call(recorder, "startRecording");
		assertEquals(List.of("PermissionDenied", "Record Focus not Granted"), failures);
		assertEquals(0, successes.size());
	}

	@Test
	public void releaseWhileRecordingStopsThenFreesTheRecorder() {
		shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
		Object recorder = record();
		call(recorder, "startRecording");
		// Releasing in the middle of a recording still finishes it and reports success once.
		call(recorder, "releaseMedia");
		assertEquals(1, successes.size());

		// After release, start and stop do nothing: no second success and no failure.
		call(recorder, "startRecording");
		call(recorder, "stopRecording");
		assertEquals(1, successes.size());
		assertEquals(0, failures.size());
	}

	@Test
	public void aStopThatFailsCallsOnFailureAndEndsTheRecording() throws Exception {
		shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
		Object recorder = record();
		// MediaRecorder.stop throws when no audio was captured yet
		Field field = MediaRecorderWrapper.class.getDeclaredField("recorder");
		field.setAccessible(true);
		field.set(recorder, new MediaRecorder() {
			@Override
			public void stop() {
				throw new RuntimeException("stop failed.");
			}
		});
		call(recorder, "startRecording");
		call(recorder, "stopRecording");
		// The exception's message reaches onFailure as it stands.
		assertEquals(List.of("stop failed."), failures);
		AudioManager audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
		// Audio focus is given up even though stop failed.
		assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusListener());
	}
}
