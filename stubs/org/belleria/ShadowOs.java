/*
 * Stand-in for the device's android.system.Os under Robolectric, the host, where rename, setenv and
 * getenv do nothing. rename moves the file, and the environment is a map that starts from this
 * process's, so GTA2_DIR given in the shell reaches the app. Registered in robolectric.properties.
 */
package org.belleria;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Os.class)
public class ShadowOs {
	private static final Map<String, String> environment = new HashMap<>(System.getenv());

	@Implementation
	protected static void rename(String oldPath, String newPath) throws ErrnoException {
		if (!new File(oldPath).renameTo(new File(newPath)))
			throw new ErrnoException("rename", OsConstants.EIO);
	}

	@Implementation
	protected static void setenv(String name, String value, boolean overwrite) {
		if (overwrite || !environment.containsKey(name))
			environment.put(name, value);
	}

	@Implementation
	protected static String getenv(String name) {
		return environment.get(name);
	}
}
