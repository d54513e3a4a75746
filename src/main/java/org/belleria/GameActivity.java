/*
 * Runs the game as an SDL activity whose native entry is libreg2start.so. Before the game starts
 * it unpacks the bundled installer, and afterwards it removes that installer if the game data is
 * installed. It asks for the display's fastest refresh rate at the current resolution. It also
 * passes audio focus changes to native code, requesting focus on resume and on window focus and
 * giving it up on pause.
 */
package org.belleria;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import np.dcc.protect.EntryPoint;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {
	private static native void nativeAudioFocus(boolean gainFocus);

	private AudioFocusRequest mAudioFocus;

	static {
		EntryPoint.stub(1);
	}

	@Override
	protected String[] getLibraries() {
		return new String[] {"SDL3"};
	}

	@Override
	protected String getMainSharedObject() {
		return getApplicationInfo().nativeLibraryDir + "/libreg2start.so";
	}

	private static void setEnv(String k, String v) {
		try {
			Os.setenv(k, v, true);
		} catch (ErrnoException e) {
			Log.e("reG2", k + ": " + e);
		}
	}

	private void preferFastestRefresh() {
		// Activity.getDisplay exists from API 30 on; older versions use the window manager's
		// default display.
		var display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getDisplay() : getWindowManager().getDefaultDisplay();
		if (display == null)
			return;
		var current = display.getMode();
		var selected = current;
		// Keeps the current resolution and picks the fastest refresh rate. For example, among
		// 1080x2400 modes at 60 and 120 Hz, the 120 Hz mode is chosen.
		for (var mode : display.getSupportedModes())
			if (mode.getPhysicalWidth() == current.getPhysicalWidth() && mode.getPhysicalHeight() == current.getPhysicalHeight() && mode.getRefreshRate() > selected.getRefreshRate())
				selected = mode;
		var attributes = getWindow().getAttributes();
		attributes.preferredDisplayModeId = selected.getModeId();
		getWindow().setAttributes(attributes);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		preferFastestRefresh();
		BundledInstaller.configure(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		requestAudioFocus();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			requestAudioFocus();
	}

	// Stops our audio when other apps take audio focus.
	private void requestAudioFocus() {
		// The request is built once and reused, so onPause abandons the same request that was
		// made.
		if (mAudioFocus == null) {
			var attributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
			mAudioFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(attributes)
				.setOnAudioFocusChangeListener(f -> {
					if (f == AudioManager.AUDIOFOCUS_GAIN)
						audioFocus(true);
					else if (f == AudioManager.AUDIOFOCUS_LOSS || f == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
						audioFocus(false);
				})
				.build();
		}
		// Native code learns right away whether focus was granted, and a delayed or failed grant
		// reports false.
		audioFocus(((AudioManager)getSystemService(AUDIO_SERVICE)).requestAudioFocus(mAudioFocus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mAudioFocus != null) {
			var manager = (AudioManager)getSystemService(AUDIO_SERVICE);
			manager.abandonAudioFocusRequest(mAudioFocus);
		}
	}

	/**
	 * Ignores UnsatisfiedLinkError, which Java throws when the native method is not linked, so
	 * focus changes before that point are dropped.
	 */
	private static void audioFocus(boolean gainFocus) {
		try {
			nativeAudioFocus(gainFocus);
		} catch (UnsatisfiedLinkError ignored) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the process only when the activity is really finishing, not when it is being
		// recreated.
		if (isFinishing())
			System.exit(0);
	}

	@Override
	protected void main() {
		// The game is not started when unpacking failed and the error dialog has been closed.
		if (!BundledInstaller.prepare(this))
			return;
		try {
			super.main();
		} finally {
			// Cleanup runs even if the game's main throws, but it keeps the installer unless every
			// required file is present.
			BundledInstaller.cleanup(this);
		}
	}
}
