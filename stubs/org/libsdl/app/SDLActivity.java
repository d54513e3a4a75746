/*
 * Stand-in for SDL's Java activity, which no package registry serves. It keeps only what
 * GameActivity overrides and calls. As SDL does, it runs main() once on its own thread, named
 * SDLThread, once the activity has resumed. Its own main() stands in for the native game: it
 * loads nothing, logs which libraries and which main object would run, and returns.
 */
package org.libsdl.app;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {
	private Thread mSDLThread;

	protected String[] getLibraries() {
		return new String[] {"SDL3", "main"};
	}

	protected String getMainSharedObject() {
		return getApplicationInfo().nativeLibraryDir + "/libmain.so";
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mSDLThread == null) {
			mSDLThread = new Thread(this::main, "SDLThread");
			mSDLThread.start();
		}
	}

	protected void main() {
		Log.i("SDL", "main: would load " + Arrays.toString(getLibraries()) + " and run " + getMainSharedObject());
	}
}
