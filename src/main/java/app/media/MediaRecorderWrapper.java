/*
 * Records microphone audio as AAC in an MPEG-4 file, exposed as a script object built from a file
 * object and an optional table of onSuccess and onFailure callbacks. startRecording checks the
 * record permission, requests audio focus, renames the target file to an .m4a extension once, then
 * configures and starts the MediaRecorder. stopRecording posts the finished file to the success
 * callback, and the failure paths go through notifyFailure, which resets the recorder and gives up
 * focus before posting. The released flag keeps resetRecorder from running twice between
 * recordings.
 */
package app.media;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;

import com.konylabs.android.KonyApplication;
import com.konylabs.android.KonyMain;
import com.konylabs.js.api.KonyJSObject;
import com.konylabs.vm.LuaNil;
import com.konylabs.vm.LuaTable;
import com.konylabs.vmintf.KonyJSVM;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaRecorderWrapper extends KonyJSObject implements MediaRecorder.OnErrorListener {
	private MediaRecorder recorder = null;
	private AudioFocusHelper focusHelper = null;
	private boolean recording = false;
	private boolean released = false;
	private String outputPath = null;
	private File sourceFile = null;
	private Object successCallback = null;
	private Object failureCallback = null;
	private boolean hasFocus = false;
	private AudioManager.OnAudioFocusChangeListener focusListener = null;

	/**
	 * Callbacks are read only when a second parameter is a LuaTable, otherwise they stay null. The
	 * first parameter must be a file object, and its file becomes the recording target.
	 */
	public MediaRecorderWrapper(Object[] constructor_parameters, long jsObject) {
		setJSObject(jsObject);
		this.recorder = new MediaRecorder();
		this.recorder.setOnErrorListener(this);
		if (constructor_parameters.length > 1 && constructor_parameters[1] != null
				&& constructor_parameters[1] instanceof LuaTable) {
			LuaTable callbackTable = (LuaTable) constructor_parameters[1];
			this.successCallback = callbackTable.getTable("onSuccess");
			this.failureCallback = callbackTable.getTable("onFailure");
		}

		this.sourceFile = ((com.konylabs.api.io.a) constructor_parameters[0]).eb();
		this.focusHelper = new AudioFocusHelper(KonyMain.getAppContext());
	}

	/**
	 * Only the two named codes are reported; any other code is ignored without resetting.
	 */
	public final void onError(MediaRecorder mr, int what, int extra) {
		String error = null;
		KonyApplication.getKonyLoggerInstance().c(0, "MediaRecorder",
				"MediaRecorder-Error Media Error Listener called");
		if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED)
			error = "MEDIA_ERROR_SERVER_DIED";

		if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN)
			error = "MEDIA_RECORDER_ERROR_UNKNOWN";

		if (error != null)
			this.notifyFailure(this.failureCallback, error);

	}

	/**
	 * A failed permission check reports PermissionDenied and returns before the recorder is
	 * touched. A call while already recording does nothing.
	 */
	public final void startRecording() {
		try {
			PermissionChecker.checkPermission(PermissionChecker.RECORD_AUDIO, "denied");
		} catch (Exception e) {
			KonyApplication.getKonyLoggerInstance().c(0, "MediaRecorder", "Permission Denied");
			this.notifyFailure(this.failureCallback, "PermissionDenied");
			return;
		}

		if (this.recorder != null && !this.recording) {
			MediaRecorderWrapper self = this;
			if (self.focusListener == null) {
				// A transient or permanent loss stops the recording, which still delivers the file
				// to the success callback; a duckable loss only clears the flag.
				self.focusListener = new AudioManager.OnAudioFocusChangeListener() {

                    @Override
                    public void onAudioFocusChange(int i) {
                        switch (i) {
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                self.hasFocus = false;
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            case AudioManager.AUDIOFOCUS_LOSS:
                                self.hasFocus = false;
                                self.stopRecording();
                                break;
                            case AudioManager.AUDIOFOCUS_GAIN:
                                self.hasFocus = true;
                                break;
                            default:
                        }
                    }
                };
			}

			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();
			self.hasFocus = self.focusHelper.requestFocus(self.focusListener, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN, audioAttributes);
			if (self.hasFocus) {
				this.hasFocus = true;
				String path = null;
				try {
					// The output path is computed on the first recording only and reused
					// afterwards.
					if (this.outputPath == null) {
						// Give the target file an .m4a extension before recording into it
						File file = this.sourceFile;
						String extension = "m4a";
						if (file != null) {
							path = file.toString();
							String ext = "";
							int dot;
							// An extension is taken only when the dot is neither first nor last:
							// voice.wav gives wav, while .hidden and name. give none.
							if ((dot = path.lastIndexOf('.')) > 0 && dot < path.length() - 1) {
								ext = path.substring(dot + 1);
							}

							String newPath;
							// voice becomes voice.m4a and name. becomes name..m4a; voice.wav
							// becomes voice.m4a, with the pattern quoted and anchored at the end
							// so only the final extension changes, and quoteReplacement keeps the
							// replacement literal.
							if (ext.equals("")) {
								newPath = file + "." + extension;
							} else {
								newPath = file.toString().replaceFirst(
										Pattern.quote("." + ext) + "$",
										Matcher.quoteReplacement("." + extension));
							}

							// The new name is used if the rename succeeds or no file exists yet;
							// an existing file that cannot be renamed leaves the path null, and
							// null is passed to setOutputFile.
							if (file.renameTo(new File(newPath)) || !file.exists()) {
								path = newPath;
							} else {
								path = null;
							}
						}

						this.outputPath = path;
					}

					// reset returns a recorder that recorded before to its initial state; the
					// calls that follow keep the order MediaRecorder requires: source, format,
					// file, encoder, then prepare and start. Clearing released lets a later
					// resetRecorder act again.
					this.recorder.reset();
					this.released = false;
					this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					this.recorder.setOutputFile(this.outputPath);
					this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

					this.recorder.prepare();
					this.recorder.start();
					this.recording = true;
				} catch (FileNotFoundException fnfe) {
					this.notifyFailure(this.failureCallback, fnfe.getMessage());
				} catch (IOException ioe) {
					this.notifyFailure(this.failureCallback, ioe.getMessage());
				} catch (IllegalStateException e) {
					this.notifyFailure(this.failureCallback, "Recorder started in Illegal State");
				}
			} else {
				this.notifyFailure(this.failureCallback, "Record Focus not Granted");
			}

		}
	}

	/**
	 * Abandons focus and resets the recorder once; released blocks repeats until startRecording
	 * clears it.
	 */
	private void resetRecorder() {
		if (this.recorder != null && !this.released) {
			if (this.focusListener != null) {
				this.focusHelper.abandonFocus(this.focusListener);
				this.hasFocus = false;
			}

			this.recorder.reset();
			this.released = true;
		}

	}

	/**
	 * stop throws a RuntimeException when no valid audio was captured, as when stopped right after
	 * starting, and that is reported as a failure. On success the output path is wrapped in a new
	 * script File object and posted under key0.
	 */
	public final void stopRecording() {
		if (this.recorder != null && this.recording) {
			try {
				this.recorder.stop();
			} catch (RuntimeException e) {
				this.recording = false;
				this.notifyFailure(this.failureCallback, e.getMessage());
				return;
			}
			com.konylabs.api.io.a file = (com.konylabs.api.io.a) KonyJSVM.createJSObject("voltmx.io.File",
					new Object[] { new File(this.outputPath) });
			Object callback;
			if ((callback = this.successCallback) != LuaNil.nil) {
				Bundle bundle;
				android.os.Message msg = android.os.Message.obtain();
				msg.what = 1;
				msg.obj = callback;
				bundle = new Bundle(0);
				bundle.putSerializable("key0", file);
				msg.setData(bundle);
				KonyMain.getActContext();
				KonyMain.X().sendMessage(msg);
			}

			this.recording = false;
			this.resetRecorder();
		}

	}

	/**
	 * Stops an active recording first so its file is still delivered, then frees the recorder;
	 * with recorder null, later starts and stops record nothing.
	 */
	public final void release() {
		if (this.recorder != null) {
			if (this.recording) {
				this.stopRecording();
			}

			this.resetRecorder();
			this.recorder.release();
			this.focusListener = null;
			this.recorder = null;
			this.sourceFile = null;
		}

	}

	/**
	 * Resets before posting, so focus is released by the time the script sees the error string
	 * under key0.
	 */
	private void notifyFailure(Object callback, String error) {
		this.resetRecorder();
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
