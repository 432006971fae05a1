/*
 * Drives MediaLib and MediaFactoryLib as a script would, under Robolectric, where each source
 * lasts 3000 ms and the main looper's clock moves only when a test moves it. Each test builds a
 * wrapper through create, which routes the three media callbacks into lists, then calls methods
 * through call and checks those lists, the wrapper's script fields and the shadow player.
 * Completion counts follow from multiples of 3000 ms of looper time, while progress also needs
 * real time to pass.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.konylabs.android.KonyMain;
import com.konylabs.vm.Function;
import com.konylabs.vm.LuaError;
import com.konylabs.vm.LuaTable;
import com.konylabs.vmintf.KonyJSVM;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	/**
	 * Each entry is the first argument that one callback call received, or null for a call without
	 * arguments.
	 */
	private final List<Object> progress = new ArrayList<>();
	private final List<Object> completed = new ArrayList<>();
	private final List<Object> failed = new ArrayList<>();
	private final MediaFactoryLib factory = new MediaFactoryLib();
	private final MediaLib mediaLib = new MediaLib();
	// Robolectric decodes no audio: every source lasts three seconds
	private final MediaInfo mediaInfo = new MediaInfo(3000, 0);
	private Object voltmxFile;

	@Before
	public void setUp() throws Exception {
		// KonyMain must be created first, because its onCreate sets the app context and the
		// main-looper handler that the runtime stubs hand out.
		Robolectric.buildActivity(KonyMain.class).setup();
		// Registered under its script class so KonyJSVM can make voltmx.media.Media objects from
		// this library.
		KonyJSVM.registerLibrary("voltmx.media.Media", mediaLib);
		// The provider always hands out this one MediaInfo, so an error that a test schedules on
		// mediaInfo reaches the player that is created afterwards.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> mediaInfo);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.mp3");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		// The file must exist, because createFromFile refuses a path that is missing; its three
		// bytes are there only so that it exists.
		voltmxFile = KonyJSVM.createJSObject("voltmx.io.File", new Object[] { file });
	}

	private MediaPlayerWrapper create() {
		MediaPlayerWrapper media = (MediaPlayerWrapper) factory.execute("createFromFile",
				new Object[] { voltmxFile })[0];
		LuaTable callbacks = new LuaTable();
		callbacks.setTable("onProgressCallBack", collect(progress));
		callbacks.setTable("onMediaCompleted", collect(completed));
		callbacks.setTable("onMediaFailed", collect(failed));
		// Callbacks go in through the library's setCallbacks, the same path a script takes.
		call(media, "setCallbacks", callbacks);
		return media;
	}

	private static Function collect(List<Object> calls) {
		return args -> {
			calls.add(args.length > 0 ? args[0] : null);
			return null;
		};
	}

	/**
	 * Puts the wrapper first, then the script's arguments, and idles at zero time so that messages
	 * posted by the call run before the test checks anything.
	 */
	private void call(MediaPlayerWrapper media, String method, Object... args) {
		Object[] rawargs = new Object[args.length + 1];
		rawargs[0] = media;
		System.arraycopy(args, 0, rawargs, 1, args.length);
		mediaLib.execute(method, rawargs);
		idleFor(0);
	}

	/**
	 * Advances the main looper's clock and runs every message due by then; the shadow player's
	 * position and completions follow this clock rather than real time.
	 */
	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static boolean isPlaying(MediaPlayerWrapper media) {
		return (Boolean) media.getTable("isPlaying");
	}

	/**
	 * Reads the wrapper's private field named player by reflection, so renaming that field breaks
	 * these tests.
	 */
	private static MediaPlayer player(MediaPlayerWrapper media) throws Exception {
		Field field = MediaPlayerWrapper.class.getDeclaredField("player");
		field.setAccessible(true);
		return (MediaPlayer) field.get(media);
	}

	/**
	 * Gives the latest focus request kept by the shadow AudioManager, whose listener is the one
	 * the media code passed when it asked for focus.
	 */
	private static ShadowAudioManager.AudioFocusRequest lastFocusRequest() {
		AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.AUDIO_SERVICE);
		return shadowOf(audioManager).getLastAudioFocusRequest();
	}

	@Test
	public void createFromFileGivesTheFileAndTheDurationInSeconds() {
		MediaPlayerWrapper media = create();
		assertSame(voltmxFile, media.getTable("data"));
		// The 3000 ms length is reported in seconds, as 3.0.
		assertEquals(3.0, media.getTable("duration"));

		// A plain string is not a voltmx.io.File and a missing file is refused; with no argument
		// at all, the factory returns null instead of throwing.
		assertThrows(LuaError.class, () -> factory.execute("createFromFile", new Object[] { "song.mp3" }));
		Object missing = KonyJSVM.createJSObject("voltmx.io.File", new Object[] { new File("missing.mp3") });
		assertThrows(LuaError.class, () -> factory.execute("createFromFile", new Object[] { missing }));
		assertNull(factory.execute("createFromFile", new Object[0])[0]);
	}

	@Test
	public void createFromUriGivesTheUrl() {
		MediaPlayerWrapper media = (MediaPlayerWrapper) factory.execute("createFromUri",
				new Object[] { "http://localhost/song.mp3" })[0];
		assertEquals("http://localhost/song.mp3", media.getTable("data"));
		// played before it is prepared, it plays once prepared
		call(media, "play");
		assertEquals(true, isPlaying(media));

		// createFromUri takes only a string, not a voltmx.io.File.
		assertThrows(LuaError.class, () -> factory.execute("createFromUri", new Object[] { voltmxFile }));
	}

	@Test
	public void playRepeatsTheCountGiven() {
		MediaPlayerWrapper media = create();
		call(media, "play", 2.0);
		assertEquals(true, isPlaying(media));
		// 3100 ms is one full 3000 ms play plus 100 ms into the second, so there is one completion
		// and playback continues.
		idleFor(3100);
		assertEquals(1, completed.size());
		assertEquals(true, isPlaying(media));
		// At 6100 ms the second play ends; the count of 2 is used up, so playback stops.
		idleFor(3000);
		assertEquals(2, completed.size());
		assertEquals(false, isPlaying(media));
	}

	@Test
	public void playWithoutCountPlaysOnceNegativeLoopsAndZeroStops() {
		MediaPlayerWrapper media = create();
		call(media, "play");
		// Without a count it plays once: 10000 ms would fit three plays, yet only one completes.
		idleFor(10000);
		assertEquals(1, completed.size());

		call(media, "play", -1.0);
		// -1 loops without end: 9100 ms fits three more 3000 ms plays, so 1 + 3 = 4 completions,
		// and it is still playing.
		idleFor(9100);
		assertEquals(4, completed.size());
		assertEquals(true, isPlaying(media));

		call(media, "stop");
		call(media, "play", 0.0);
		assertEquals(false, isPlaying(media));

		// A count that doesn't parse as a number is refused.
		assertThrows(LuaError.class, () -> call(media, "play", "twice"));
	}

	@Test
	public void progressComesAboutOnceASecondInSeconds() throws Exception {
		MediaPlayerWrapper media = create();
		call(media, "play", -1.0);
		// three loops played, and 1.1 s into the fourth
		idleFor(10100);
		// Drops the progress reported while the clock jumped, so only the calls from the real-time
		// wait below are counted.
		progress.clear();
		// The progress timer keeps real time, so a real 1.5 s sleep lets it fire once or twice;
		// idleFor(0) then delivers what it posted without moving the media clock.
		Thread.sleep(1500);
		idleFor(0);
		assertEquals(true, progress.size() >= 1 && progress.size() <= 2);
		// The looper clock stood still during the sleep, so the position is still 1100 ms, and
		// 1100 / 1000 gives 1 whole second.
		assertEquals(1, progress.get(progress.size() - 1));
	}

	@Test
	public void pauseThenPlayResumesWherePaused() throws Exception {
		MediaPlayerWrapper media = create();
		call(media, "play");
		idleFor(1000);
		call(media, "pause");
		assertEquals(false, isPlaying(media));
		// Five more seconds would end a 3 s play, so having no completion shows the pause held.
		idleFor(5000);
		assertEquals(0, completed.size());

		call(media, "play");
		assertEquals(true, isPlaying(media));
		// Playback resumes at 1000 ms, where it paused, not at the start.
		assertEquals(1000, player(media).getCurrentPosition());
	}

	@Test
	public void stopThenPlayPreparesAndPlaysAgain() throws Exception {
		MediaPlayerWrapper media = create();
		call(media, "play");
		idleFor(1000);
		call(media, "stop");
		assertEquals(false, isPlaying(media));
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player(media)).getState());

		// A stopped MediaPlayer starts only once prepared again, and then from the start
		call(media, "play");
		assertEquals(true, isPlaying(media));
	}

	@Test
	public void seekMovesThePositionInSeconds() throws Exception {
		MediaPlayerWrapper media = create();
		call(media, "play");
		call(media, "seek", 2.0);
		// 2.0 seconds becomes a position of 2000 ms.
		assertEquals(2000, player(media).getCurrentPosition());

		assertThrows(LuaError.class, () -> call(media, "seek"));
		assertThrows(LuaError.class, () -> call(media, "seek", "end"));
	}

	@Test
	public void volumeSetsThePlayersVolumeWithinZeroAndOne() throws Exception {
		MediaPlayerWrapper media = create();
		media.setTable("volume", 0.5);
		assertEquals(0.5, media.getTable("volume"));
		assertEquals(0.5f, shadowOf(player(media)).getLeftVolume(), 0f);

		media.setTable("volume", 2.0);
		// Volume is held within 0 to 1, so 2.0 reaches the player as 1.0.
		assertEquals(1.0f, shadowOf(player(media)).getLeftVolume(), 0f);
	}

	@Test
	public void mediaErrorReachesOnMediaFailedByName() {
		// At 1000 ms the shadow player raises error -1004 with extra 0, and onMediaFailed receives
		// the constant's name rather than the number.
		mediaInfo.scheduleErrorAtOffset(1000, -1004, 0);
		MediaPlayerWrapper media = create();
		call(media, "play");
		idleFor(1000);
		assertEquals(List.of("MEDIA_ERROR_IO"), failed);

		LuaTable callbacks = new LuaTable();
		callbacks.setTable("onMediaCompleted", "not a function");
		// A callbacks entry that isn't a function is refused when the table is set.
		assertThrows(LuaError.class, () -> call(media, "setCallbacks", callbacks));
	}

	@Test
	public void callsAfterReleaseDoNothing() {
		MediaPlayerWrapper media = create();
		call(media, "play");
		call(media, "releaseMedia");
		for (String method : new String[] { "play", "pause", "stop", "seek", "releaseMedia" }) {
			// Each method, given 1.0, must neither throw nor start playback on the released
			// wrapper.
			call(media, method, 1.0);
		}
		media.setTable("volume", 0.5);
		assertEquals(false, isPlaying(media));
		assertEquals(0.0, media.getTable("duration"));
	}

	@Test
	public void focusLossPausesAndATransientLossOrDuckLastsUntilRegained() throws Exception {
		MediaPlayerWrapper media = create();
		call(media, "play");
		// A transient loss pauses, and a later gain resumes.
		lastFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(false, isPlaying(media));
		lastFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(true, isPlaying(media));

		lastFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// Ducking mutes the player completely until a gain brings back full volume.
		assertEquals(0f, shadowOf(player(media)).getLeftVolume(), 0f);
		lastFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, shadowOf(player(media)).getLeftVolume(), 0f);

		// A lasting loss pauses.
		lastFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(false, isPlaying(media));
	}

	@Test
	public void headphonesUnpluggedPause() {
		MediaPlayerWrapper media = create();
		call(media, "play");
		// Android sends this broadcast when headphones are unplugged; idleFor(0) delivers it on
		// the main looper.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idleFor(0);
		assertEquals(false, isPlaying(media));
	}
}
