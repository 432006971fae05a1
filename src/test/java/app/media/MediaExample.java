package app.media;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.konylabs.android.KonyMain;
import com.konylabs.libintf.JSLibrary;
import com.konylabs.vm.Function;
import com.konylabs.vm.LuaTable;
import com.konylabs.vmintf.KonyJSVM;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The example: does the runtime's part and a script's, and prints what the media libraries give back.
 * Run it with: mvn -B test -Dtest=MediaExample
 */
@RunWith(RobolectricTestRunner.class)
public class MediaExample {

	/**
	 * A script callback that prints its name and its first argument, if any, and gives the script
	 * nothing back.
	 */
	private static Function printer(String name) {
		return args -> {
			System.out.println(name + (args.length > 0 ? " " + args[0] : ""));
			return null;
		};
	}

	/**
	 * Moves the main looper's clock on by millis and runs every task due by then; zero runs only
	 * what is already due.
	 */
	private static void runLooper(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void run() throws Exception {
		// The runtime's start-up: its main Activity, and the libraries registered for their script classes
		Robolectric.buildActivity(KonyMain.class).setup();
		JSLibrary factory = new MediaFactoryLib();
		JSLibrary mediaLib = new MediaLib();
		JSLibrary recordLib = new RecordLib();
		KonyJSVM.registerLibrary("voltmx.media.Media", mediaLib);
		KonyJSVM.registerLibrary("voltmx.media.Record", recordLib);
		// Robolectric decodes no audio: each media source lasts 3 seconds
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Application application = RuntimeEnvironment.getApplication();

		// A script plays a file twice
		File song = new File(application.getFilesDir(), "song.mp3");
		// The file has to exist for createFromFile; its three bytes are never decoded, because the
		// media info set above fixes the length.
		Files.write(song.toPath(), new byte[] { 1, 2, 3 });
		Object songFile = KonyJSVM.createJSObject("voltmx.io.File", new Object[] { song });
		MediaPlayerWrapper media = (MediaPlayerWrapper) factory.execute("createFromFile", new Object[] { songFile })[0];
		runLooper(0);
		LuaTable callbacks = new LuaTable();
		callbacks.setTable("onProgressCallBack", printer("onProgressCallBack"));
		callbacks.setTable("onMediaCompleted", printer("onMediaCompleted"));
		callbacks.setTable("onMediaFailed", printer("onMediaFailed"));
		mediaLib.execute("setCallbacks", new Object[] { media, callbacks });
		// Two plays of three seconds each, six seconds in all.
		mediaLib.execute("play", new Object[] { media, 2.0 });
		System.out.println("duration " + media.getTable("duration"));
		System.out.println("isPlaying " + media.getTable("isPlaying"));
		// The looper runs past both plays, in step with the real time that the progress timer keeps
		for (int second = 0; second < 7; second++) {
			Thread.sleep(1000);
			runLooper(1000);
		}
		System.out.println("isPlaying " + media.getTable("isPlaying"));
		mediaLib.execute("releaseMedia", new Object[] { media });

		// A script records into another file
		shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
		File voice = new File(application.getFilesDir(), "voice.3gp");
		voice.createNewFile();
		LuaTable recordCallbacks = new LuaTable();
		recordCallbacks.setTable("onSuccess", (Function) args -> {
			// The recorded file arrives as a voltmx.io.File, under its name with the extension
			// changed to m4a.
			System.out.println("onSuccess " + ((com.konylabs.api.io.a) args[0]).eb().getPath());
			return null;
		});
		recordCallbacks.setTable("onFailure", printer("onFailure"));
		Object record = factory.execute("record", new Object[] {
				KonyJSVM.createJSObject("voltmx.io.File", new Object[] { voice }), recordCallbacks })[0];
		recordLib.execute("startRecording", new Object[] { record });
		recordLib.execute("stopRecording", new Object[] { record });
		// Runs the callbacks posted to the main looper, so onSuccess prints here.
		runLooper(0);
	}
}
