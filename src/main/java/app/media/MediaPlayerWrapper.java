/*
 * Wraps an Android MediaPlayer as a script-facing object that plays one audio source, either a
 * file object or a URL string given at construction. The constructor sets the data source and
 * starts asynchronous preparation at once; a play() made before preparation finishes only records
 * the request, and onPrepared then starts playback. A fresh start requests audio focus, registers
 * a receiver that pauses when audio becomes noisy, and starts a one-second progress timer; stop,
 * errors and release undo these through resetState. Completion, progress and error callbacks are
 * posted to the app's main handler as Messages, and repeat counts drive replays from onCompletion.
 */
package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.konylabs.android.KonyApplication;
import com.konylabs.android.KonyMain;
import com.konylabs.api.util.CommonUtil;
import com.konylabs.js.api.KonyJSObject;
import com.konylabs.vm.LuaError;
import com.konylabs.vm.LuaNil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to its own MediaPlayer for preparation, completion and errors, so all three events
 * arrive on this object; script code reads isPlaying, volume, data and duration through getTable
 * and sets volume through setTable.
 */
public final class MediaPlayerWrapper extends KonyJSObject implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	/**
	 * Marks that no usable source was given; the constructor leaves sourceType at this value when
	 * the first parameter is neither a file object nor a String, which makes setSource fail.
	 */
	private static int noSource = -1;
	private MediaPlayer player = null;
	private AudioFocusHelper focusHelper = null;
	private static Context appContext = null;

	/**
	 * prepared is set only by onPrepared and cleared by resetState; preparing covers the gap
	 * between prepareAsync and onPrepared, during which play only sets startPending; released
	 * keeps resetState from running twice until the next onPrepared.
	 */
	private boolean prepared = false;
	private boolean paused = false;
	private boolean startPending = false;
	private boolean preparing = false;
	private boolean released = false;

	/**
	 * ducked means volume was forced to zero and must be restored when focus returns;
	 * resumeOnFocus and wasPlayingOnLoss together decide whether a transient loss ends in a
	 * restart.
	 */
	private boolean ducked = false;
	private boolean resumeOnFocus = false;
	private boolean wasPlayingOnLoss = false;

	private com.konylabs.api.io.a fileSource = null;
	private String sourceUrl = null;
	// 1 = file source, 2 = URL source
	private int sourceType = noSource;
	/**
	 * Plays left, counting the current one; -1 loops forever and 0 makes startPlayback stop
	 * instead of starting.
	 */
	private int repeatCount = 1;
	private float volume = 1.0f;

	Object progressCallback = null;
	private Object completionCallback = null;
	private Object errorCallback = null;

	private Timer progressTimer = null;
	private boolean hasAudioFocus = false;

	private AudioManager.OnAudioFocusChangeListener focusListener = null;
	private NoisyReceiver noisyReceiver = null;
	private IntentFilter noisyFilter = null;

	/**
	 * Pauses playback when the system broadcasts that audio is becoming noisy, such as when
	 * headphones are unplugged; registered on each fresh start and unregistered in resetState.
	 */
	private final class NoisyReceiver extends BroadcastReceiver {
		private MediaPlayerWrapper owner;

		private NoisyReceiver() {
			super();
			owner = MediaPlayerWrapper.this;
		}

		public final void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
				owner.pause();
		}

	}

	private AudioAttributes audioAttributes;

	/**
	 * With neither source type, setSource fails and the player is released before the LuaError is
	 * thrown. Audio attributes and the focus helper exist only on success, and appContext, shared
	 * by all instances, is set here.
	 */
	public MediaPlayerWrapper(Object[] constructor_parameters, long jsObject) {
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		if (constructor_parameters[0] instanceof com.konylabs.api.io.a) {
			this.sourceType = 1;
			this.fileSource = (com.konylabs.api.io.a) constructor_parameters[0];
		}

		if (constructor_parameters[0] instanceof String) {
			this.sourceType = 2;
			this.sourceUrl = (String) constructor_parameters[0];
		}

		if (this.setSource(this.sourceType)) {
			setJSObject(jsObject);
			audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
			player.setAudioAttributes(audioAttributes);
			applyVolume(volume);
			appContext = KonyMain.getAppContext();
			focusHelper = new AudioFocusHelper(appContext);
		} else {
			release();
			throw new LuaError(100, "Error", "Media could not be created,File/URL is not valid");
		}
	}

	/**
	 * Sets the data source and immediately calls prepareAsync, returning true only when both
	 * succeed; each caught exception is logged and yields false. The file stream is closed in
	 * finally, which MediaPlayer allows once setDataSource(FileDescriptor) has returned.
	 */
	private boolean setSource(int sourceType) {
		if (player != null && sourceType != noSource) {
			FileInputStream fis = null;
			boolean isSet = false;

			try {
				if (sourceType == 1) {
					File file = this.fileSource.eb();
					fis = new FileInputStream(file);
					player.setDataSource(fis.getFD());
					this.startPreparing();
					isSet = true;
					return isSet;
				}

				if (sourceType == 2) {
					player.setDataSource(this.sourceUrl);
					isSet = true;
					this.startPreparing();
					return isSet;
				}
			} catch (FileNotFoundException fnfex) {
				KonyApplication.getKonyLoggerInstance().c(0, "MediaServer", fnfex.getMessage());
			} catch (IllegalStateException ise) {
				KonyApplication.getKonyLoggerInstance().c(0, "MediaServer", "MediaPlayer-started in an Illegal State");
			} catch (IllegalArgumentException iae) {
				KonyApplication.getKonyLoggerInstance().c(0, "MediaServer",
						"Illegal Argument Passed to create,File/URL is not " + " valid");
			} catch (IOException ex) {
				KonyApplication.getKonyLoggerInstance().c(0, "MediaServer", ex.getMessage());
			} finally {
				CommonUtil.a(fis);
			}
		}

		return false;
	}

	/**
	 * Posts the completion callback first, then handles repeats: with repeatCount 3, the first
	 * completion drops it to 2 and replays, the second to 1 and replays, and the third sees 1 and
	 * stops, giving three plays. -1 replays without counting down.
	 */
	public final void onCompletion(MediaPlayer mp) {
		KonyApplication.getKonyLoggerInstance().c(0, "MediaServer",
				"MediaServer-onComplete OnPlayBackCompleted");
		Object callback;
		if ((callback = this.completionCallback) != LuaNil.nil) {
			android.os.Message msg = android.os.Message.obtain();
			msg.what = 1;
			msg.obj = callback;
			KonyMain.getActContext();
			KonyMain.X().sendMessage(msg);
		}

		if (this.repeatCount == -1) {
			this.replay(-1);
		} else if (this.repeatCount > 1) {
			--this.repeatCount;
			this.replay(this.repeatCount);
		}

	}

	/**
	 * Clearing released lets a later resetState act again. A play request made while preparing was
	 * kept in startPending and is carried out here.
	 */
	public final void onPrepared(MediaPlayer mp) throws IllegalStateException {
		KonyApplication.getKonyLoggerInstance().c(0, "MediaServer",
				"MediaServer-onPrepared Media Prepared Listener called");
		this.prepared = true;
		this.preparing = false;
		this.released = false;

		try {
			if (this.startPending) {
				this.startPending = false;
				this.startPlayback();
			}
		} catch (IllegalStateException ise) {
			KonyApplication.getKonyLoggerInstance().c(0, "MediaServer", "MediaPlayer-started in an Illegal State");
			throw ise;
		}

	}

	/**
	 * Maps the code to a name, leaving it null for any other code, then resets state and posts the
	 * error callback. Returning true marks the error handled, so MediaPlayer does not follow it
	 * with onCompletion.
	 */
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		String error = null;
		if (what == MediaPlayer.MEDIA_ERROR_IO)
			error = "MEDIA_ERROR_IO";

		if (what == MediaPlayer.MEDIA_ERROR_TIMED_OUT)
			error = "MEDIA_ERROR_TIMED_OUT";

		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
			error = "MEDIA_ERROR_SERVER_DIED";

		if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED)
			error = "MEDIA_ERROR_UNSUPPORTED";

		if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN)
			error = "MEDIA_ERROR_UNKNOWN";

		if (what == MediaPlayer.MEDIA_ERROR_MALFORMED)
			error = "MEDIA_ERROR_MALFORMED";

		this.sendErrorMessage(errorCallback, error);
		if (error != null)
			KonyApplication.getKonyLoggerInstance().c(0, "MediaServer", "MediaServer-OnError " + error);

		return true;
	}

	/**
	 * A duckable loss mutes to zero rather than lowering volume; a transient loss remembers
	 * whether audio was playing and pauses; a permanent loss pauses without setting resumeOnFocus,
	 * so regaining focus does not restart it. On gain, playback resumes only if prepared and it
	 * was playing at the transient loss, and a muted player gets its stored volume back.
	 */
	private void createFocusListener() {
		this.focusListener = new AudioManager.OnAudioFocusChangeListener() {
			public final void onAudioFocusChange(int focusChange) {
				switch (focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					MediaPlayerWrapper.this.hasAudioFocus = false;
					MediaPlayerWrapper.this.ducked = true;
					MediaPlayerWrapper.this.player.setVolume(0.0F, 0.0F);
					return;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					MediaPlayerWrapper.this.hasAudioFocus = false;
					MediaPlayerWrapper.this.wasPlayingOnLoss = MediaPlayerWrapper.this.player.isPlaying();
					MediaPlayerWrapper.this.resumeOnFocus = true;
					MediaPlayerWrapper.this.pause();
					return;
				case AudioManager.AUDIOFOCUS_LOSS:
					MediaPlayerWrapper.this.hasAudioFocus = false;
					MediaPlayerWrapper.this.pause();
					return;
				case AudioManager.AUDIOFOCUS_GAIN:
					MediaPlayerWrapper.this.hasAudioFocus = true;
					if (MediaPlayerWrapper.this.prepared) {
						if (MediaPlayerWrapper.this.resumeOnFocus) {
							if (MediaPlayerWrapper.this.wasPlayingOnLoss) {
								MediaPlayerWrapper.this.startPlayback();
							}

							MediaPlayerWrapper.this.resumeOnFocus = false;
						}

						if (MediaPlayerWrapper.this.ducked) {
							MediaPlayerWrapper.this.player.setVolume(MediaPlayerWrapper.this.volume,
									MediaPlayerWrapper.this.volume);
							MediaPlayerWrapper.this.ducked = false;
						}
					}

					return;
				default:
				}
			}
		};
	}

	/**
	 * Only the volume key is handled and its value must be a Double; other keys are ignored.
	 * Interning the key makes the == comparison with string literals match equal text.
	 */
	public final void setTable(Object key, Object value) {
		Object k = ((String) key).intern();
		if (k == "volume" && value != LuaNil.nil) {
			this.applyVolume(((Double) value).floatValue());
		}

	}

	/**
	 * Interning makes == against the literals work. volume reads 0 once the player is released;
	 * data returns the file object or URL by sourceType, and null after release; unknown keys go
	 * to the superclass.
	 */
	@Override
	public final Object getTable(Object key) {
		Object k = ((String) key).intern();
		if (k == "isPlaying")
			return this.player != null ? this.player.isPlaying() : false;
		else if (k == "volume") {
			double result = 0.0D;
			if (this.player != null)
				result = this.volume;

			return result;
		} else if (k == "data") {
			if (this.sourceType == 1)
				return this.fileSource;

			if (this.sourceType == 2)
				return this.sourceUrl;

			return null;
		} else
			return k == "duration" ? this.getDurationSeconds() : super.getTable(key);
	}

	/**
	 * Rewinds to the start and goes through play, which starts again only if the player is
	 * prepared and not already playing.
	 */
	private void replay(int count) {
		if (this.player != null && this.prepared) {
			this.player.seekTo(0);
			this.play(count);
		}

	}

	/**
	 * Uses 0 before preparation or after release instead of asking an unprepared player, then
	 * passes the milliseconds through CommonUtil.fH.
	 */
	private Double getDurationSeconds() {
		int duration = 0;
		if (this.player != null && this.prepared)
			duration = this.player.getDuration();

		return Double.valueOf(CommonUtil.fH(duration));
	}

	/**
	 * The player gets the value clamped to 0 to 1, so 1.5 plays at 1.0, while the stored volume
	 * keeps the value as passed. Nothing is stored after release.
	 */
	private void applyVolume(float v) {
		float val = v;
		if (v > 1.0F) {
			val = 1.0F;
		}

		if (v < 0.0F) {
			val = 0.0F;
		}

		if (this.player != null) {
			this.volume = v;
			this.player.setVolume(val, val);
		}

	}

	/**
	 * preparing is set only after prepareAsync returns, so an IllegalStateException leaves it
	 * false; the exception is logged and rethrown.
	 */
	private void startPreparing() throws IllegalStateException {
		try {
			this.player.prepareAsync();
			this.preparing = true;
		} catch (IllegalStateException ise) {
			KonyApplication.getKonyLoggerInstance().c(0, "MediaServer", "MediaPlayer-Prepared in an Illegal State");
			throw ise;
		}

	}

	/**
	 * Needs a prepared player and granted focus, otherwise nothing happens. The receiver and timer
	 * are set up only when not resuming from pause, so pause then play keeps the existing ones. A
	 * repeatCount of 0 turns the call into stop.
	 */
	private void startPlayback() throws IllegalStateException {
		if (this.player != null && this.prepared) {
			try {
				this.hasAudioFocus = this.requestAudioFocus();
				if (this.hasAudioFocus) {
					if (!this.paused) {
						this.registerNoisyReceiver();
						this.startProgressTimer();
					}

					if (this.repeatCount == 0) {
						this.stop();
					} else {
						this.player.start();
						this.paused = false;
					}
				}
			} catch (IllegalStateException ise) {
				KonyApplication.getKonyLoggerInstance().c(0, "MediaServer", "MediaPlayer-Prepared in an Illegal State");
				throw ise;
			}
		}

	}

	/**
	 * While preparing, the count is stored and startPending set so onPrepared starts playback;
	 * when prepared and idle, playback starts with the new count; when unprepared with
	 * startPending set, as after stop, it prepares again and onPrepared starts it. Unprepared
	 * without a pending start does nothing. An IllegalStateException goes to the error callback,
	 * which also resets state.
	 */
	public final void play(int repeatCount) {
		if (this.player != null && !this.preparing) {

            try {
                if (this.prepared || !this.startPending) {
                    if (this.prepared && !this.player.isPlaying()) {
                        this.repeatCount = repeatCount;
                        this.startPlayback();
                    }

                } else {
                    this.repeatCount = repeatCount;
                    this.startPreparing();
                }
            } catch (IllegalStateException ise) {
                KonyApplication.getKonyLoggerInstance().c(0, "MediaServer",
                        "MediaPlayer Started in IllegalState");
                this.sendErrorMessage(errorCallback, "MediaPlayer Started in IllegalState");
            }

        } else if (this.player != null) {
            this.repeatCount = repeatCount;
            this.startPending = true;
        }

	}

	/**
	 * The receiver and filter are made once per player but registered with the shared context on
	 * every fresh start.
	 */
	private void registerNoisyReceiver() {
		if (this.noisyReceiver == null) {
			this.noisyReceiver = new NoisyReceiver();
			this.noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		}

		appContext.registerReceiver(this.noisyReceiver, this.noisyFilter);
	}

	private boolean requestAudioFocus() {
		if (this.focusListener == null) {
			this.createFocusListener();
		}

		this.hasAudioFocus = this.focusHelper.requestFocus(this.focusListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN, this.audioAttributes);
		return this.hasAudioFocus;
	}

	/**
	 * Unregistering a receiver that is not registered throws, which is caught and logged, so
	 * resetState can call this whether or not playback ever started.
	 */
	private void unregisterNoisyReceiver() {
		try {
			if (this.noisyReceiver != null) {
				appContext.unregisterReceiver(this.noisyReceiver);
			}
		} catch (Exception e) {
			KonyApplication.getKonyLoggerInstance().c(0, "MediaServer", "Noisy receiver not yet registered");
		}

	}

	/**
	 * Does nothing if focus was never requested, since the listener is only created by
	 * requestAudioFocus.
	 */
	private void abandonAudioFocus() {
		if (this.focusListener != null) {
			this.focusHelper.abandonFocus(this.focusListener);
			this.hasAudioFocus = false;
			this.ducked = false;
		}

	}

	/**
	 * Cancels any earlier timer first, so one timer per player runs. Every second, starting at
	 * once, while the player plays, the task posts the current position under key0 with
	 * hideProgress set. The duration is read once here, and posting stops once the position
	 * reaches it; the task runs on the Timer thread and only the Message reaches the main handler.
	 */
	private void startProgressTimer() {
		this.stopProgressTimer();
		this.progressTimer = new Timer();
		TimerTask progressTimerTask = new TimerTask() {
			private int position = 0;
			private int duration = MediaPlayerWrapper.this.getDurationSeconds().intValue();

			@Override
			public final void run() {
				if (MediaPlayerWrapper.this.player != null && MediaPlayerWrapper.this.player.isPlaying()) {
					if (this.position < this.duration) {
						int d = 0;
						if (MediaPlayerWrapper.this.player != null && MediaPlayerWrapper.this.prepared) {
							d = MediaPlayerWrapper.this.player.getCurrentPosition();
						}
						this.position = CommonUtil.fH(d);
						KonyApplication.getKonyLoggerInstance().c(0, "MediaServer", String.valueOf(this.position));
						Object callback;
						if ((callback = MediaPlayerWrapper.this.progressCallback) != LuaNil.nil) {
							Bundle bundle;
							android.os.Message msg = android.os.Message.obtain();
							msg.what = 1;
							msg.obj = callback;
							bundle = new Bundle(2);
							bundle.putSerializable("key0", this.position);
							bundle.putSerializable("hideProgress", true);
							msg.setData(bundle);
							KonyMain.getActContext();
							KonyMain.X().sendMessage(msg);
						}
					}

				}
			}
		};
		this.progressTimer.schedule(progressTimerTask, 0L, 1000L);
	}

	/**
	 * A cancelled Timer cannot be reused, so the field is cleared for startProgressTimer to build
	 * a new one.
	 */
	private void stopProgressTimer() {
		if (this.progressTimer != null) {
			this.progressTimer.cancel();
		}

		this.progressTimer = null;
	}

	/**
	 * paused tells startPlayback that the next start is a resume, so it skips receiver and timer
	 * setup.
	 */
	public final void pause() {
		if (this.player != null && this.prepared && this.player.isPlaying()) {
			this.player.pause();
			this.paused = true;
		}

	}

	/**
	 * Sets startPending before resetting, so the next play re-prepares the stopped player and
	 * starts it from onPrepared. Does nothing before preparation.
	 */
	public final void stop() {
		if (this.player != null && this.prepared) {
			this.player.stop();
			this.startPending = true;
			this.resetState();
		}

	}

	/**
	 * Clears the playback flags, resets repeats to 1, stops the timer, gives up focus and
	 * unregisters the receiver, without releasing the MediaPlayer. The released guard turns repeat
	 * calls into no-ops until onPrepared clears it.
	 */
	private void resetState() {
		if (this.player != null && !this.released) {
			this.prepared = false;
			this.preparing = false;
			this.paused = false;
			this.released = true;
			this.repeatCount = 1;
			this.stopProgressTimer();
			this.abandonAudioFocus();
			this.unregisterNoisyReceiver();
		}

	}

	/**
	 * Frees the MediaPlayer and drops the source and listeners; with player null, play, pause,
	 * stop, seek and setCallbacks afterwards do nothing.
	 */
	public final void release() {
		if (this.player != null) {
			this.resetState();
			this.player.release();
			this.sourceType = noSource;
			this.fileSource = null;
			this.sourceUrl = null;
			this.focusListener = null;
			this.noisyReceiver = null;
			this.noisyFilter = null;
			this.player = null;
		}

	}

	/**
	 * Ignored before preparation; the position goes through CommonUtil.fG before seekTo.
	 */
	public final void seek(int position) {
		if (this.player != null && this.prepared) {
			position = CommonUtil.fG(position);
			this.player.seekTo(position);
		}

	}

	/**
	 * LuaNil.nil for any callback suppresses that notification.
	 */
	public final void setCallbacks(Object progressCallback, Object completionCallback, Object errorCallback) {
		if (this.player != null) {
			this.progressCallback = progressCallback;
			this.completionCallback = completionCallback;
			this.errorCallback = errorCallback;
		}

	}

	/**
	 * Resets state before posting, so timer, focus and receiver are already released when the
	 * script sees the error name under key0.
	 */
	private void sendErrorMessage(Object callback, String error) {
		this.resetState();
		if (callback != LuaNil.nil) {
			Bundle bundle;
			android.os.Message msg = android.os.Message.obtain();
			msg.what = 1;
			msg.obj = callback;
			bundle = new Bundle(0);
			bundle.putSerializable("key0", error);
			msg.setData(bundle);
			KonyMain.getActContext();
			KonyMain.X().sendMessage(msg);
		}

	}
}
