/*
 * Copies the GTA2INSTALLER.exe asset out of the APK into a cache folder and deletes that copy once
 * the game data is present. configure passes the copy's path to other code through the
 * GTA2_SETUP_PATH environment variable. installed checks every file in REQUIRED under the game
 * folder, and its answer decides both whether prepare may skip unpacking and whether cleanup may
 * delete the copy. A source.txt marker holds the asset's size and CRC, so later runs can skip a
 * copy that has not changed. prepare shows its progress and error dialogs on the UI thread and
 * waits for the user to close the error dialog before it returns false.
 */
package org.belleria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.system.Os;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

// Provides the executable installer to the launcher's setup flow.
public final class BundledInstaller {
	private static final String ASSET = "GTA2INSTALLER.exe";
	/**
	 * Paths use '/' separators, and each listed file must exist and be non-empty for the game to
	 * count as installed.
	 */
	private static final String[] REQUIRED = {
		"data/fstyle.sty",
		"data/nyc.gci",
		"data/wil.sty",
		"data/ste.sty",
		"data/bil.sty",
		"data/wil.gmp",
		"data/ste.gmp",
		"data/bil.gmp",
		"data/wil.scr",
		"data/ste.scr",
		"data/bil.scr",
		"data/keyboard/eng_kb.cfg",
		"data/audio/fstyle.sdt",
		"data/audio/fstyle.raw",
		"data/audio/wil.sdt",
		"data/audio/wil.raw",
		"data/audio/ste.sdt",
		"data/audio/ste.raw",
		"data/audio/bil.sdt",
		"data/audio/bil.raw",
		"data/frontend/1.tga",
		"data/frontend/2.tga",
		"data/frontend/3.tga",
		"data/frontend/mask.tga"
	};

	/**
	 * A non-empty GTA2_DIR wins. Otherwise the folder is 'game' under app-specific external
	 * storage, or under internal files storage when getExternalFilesDir returns null.
	 */
	private static File gameFolder(Activity activity) {
		var override = Os.getenv("GTA2_DIR");
		if (override != null && !override.isEmpty())
			return new File(override);
		var external = activity.getExternalFilesDir(null);
		var storage = external != null ? external : activity.getFilesDir();
		return new File(storage, "game");
	}

	/**
	 * Walks each path one component at a time, so a folder named DATA still matches 'data'. It
	 * returns false at the first component missing in both exact and case-insensitive form, or at
	 * a final entry that is not a regular file or has zero length.
	 */
	private static boolean installed(Activity activity) {
		var root = gameFolder(activity);
		for (var path : REQUIRED) {
			File current = root;
			for (var part : path.split("/")) {
				var next = new File(current, part);
				if (!next.exists()) {
					// Fall back to a case-insensitive lookup of the path component.
					var children = current.listFiles();
					// listFiles gives null when current is not a readable directory, and that
					// counts as missing.
					if (children == null)
						return false;
					File match = null;
					for (var child : children)
						if (child.getName().equalsIgnoreCase(part)) {
							match = child;
							break;
						}
					if (match == null)
						return false;
					next = match;
				}
				current = next;
			}
			if (!current.isFile() || current.length() == 0)
				return false;
		}
		return true;
	}

	private static File staging(Activity activity) {
		return new File(activity.getCacheDir(), "reg2-bundled");
	}

	// Points the setup path at the private unpacked executable.
	public static void configure(Activity activity) {
		try {
			var installer = new File(staging(activity), ASSET);
			// Only the path is published here, and nothing checks that the file exists yet. A
			// failure from setenv is rethrown as an unchecked exception.
			Os.setenv("GTA2_SETUP_PATH", installer.getAbsolutePath(), true);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot configure bundled installer", e);
		}
	}

	// Removes the unpacked installer once the game data is installed.
	public static void cleanup(Activity activity) {
		// The copy is kept while any required file is missing, so a later setup attempt can reuse
		// it without unpacking again.
		if (!installed(activity))
			return;
		var directory = staging(activity);
		new File(directory, ASSET).delete();
		new File(directory, ASSET + ".part").delete();
		new File(directory, "source.txt").delete();
		directory.delete();
	}

	// Unpacks the embedded asset from the APK when it is missing or has changed.
	public static boolean prepare(Activity activity) {
		// An org.belleria.action.SETUP intent forces the unpack even when the game is installed.
		// Otherwise an installed game skips it and removes any leftover copy.
		if (!"org.belleria.action.SETUP".equals(activity.getIntent().getAction()) && installed(activity)) {
			cleanup(activity);
			return true;
		}
		// The dialog sits in a one-element array so the UI-thread lambdas can store it and read it
		// later.
		var progress = new ProgressDialog[1];
		try (var archive = new ZipFile(activity.getApplicationInfo().sourceDir)) {
			var entry = archive.getEntry("assets/" + ASSET);
			if (entry == null || entry.getSize() <= 0)
				throw new IOException("Add assets/" + ASSET + " to this APK, then sign the APK again.");
			var directory = staging(activity);
			if (!directory.isDirectory() && !directory.mkdirs())
				throw new IOException("Cannot create installer cache.");
			var destination = new File(directory, ASSET);
			var pending = new File(directory, ASSET + ".part");
			var marker = new File(directory, "source.txt");
			// For example, '1048576:305419896' for a 1 MiB entry. Any change to the APK asset
			// changes this string and forces a fresh copy.
			var signature = entry.getSize() + ":" + entry.getCrc();
			var current = "";
			if (marker.isFile())
				try (var input = new DataInputStream(new FileInputStream(marker))) {
					current = input.readUTF();
				} catch (IOException ignored) {}
			// A missing destination has length 0, which never equals the positive entry size. An
			// absent or unreadable marker leaves current empty, which forces a copy.
			if (destination.length() != entry.getSize() || !signature.equals(current)) {
				activity.runOnUiThread(() -> {
					if (activity.isFinishing() || activity.isDestroyed())
						return;
					var dialog = new ProgressDialog(activity);
					dialog.setTitle("reG2");
					dialog.setMessage("Preparing " + ASSET + "...");
					dialog.setIndeterminate(true);
					dialog.setCancelable(false);
					progress[0] = dialog;
					dialog.show();
				});
				var checksum = new CRC32();
				long written = 0;
				try (var input = archive.getInputStream(entry);
					var output = new FileOutputStream(pending)) {
					// The byte count and CRC-32 cover exactly the bytes written, so they can be
					// checked against the zip entry afterwards.
					var buffer = new byte[1 << 20];
					for (int size; (size = input.read(buffer)) != -1;) {
						if (Thread.currentThread().isInterrupted())
							throw new IOException("Preparation interrupted.");
						output.write(buffer, 0, size);
						checksum.update(buffer, 0, size);
						written += size;
					}
					// Flushes the data to disk before the rename gives it the final name.
					output.getFD().sync();
				} catch (IOException failure) {
					pending.delete();
					throw failure;
				}
				if (written != entry.getSize() || checksum.getValue() != entry.getCrc()) {
					pending.delete();
					throw new IOException("The bundled installer is incomplete or damaged.");
				}
				// Writing to the .part file first keeps a half-written file off the final name.
				// The marker is written only after the rename, so a run stopped between the two
				// leaves an old or missing marker, and the next run copies again.
				Os.rename(pending.getAbsolutePath(), destination.getAbsolutePath());
				try (var output = new DataOutputStream(new FileOutputStream(marker))) {
					output.writeUTF(signature);
				}
			}
		} catch (Exception e) {
			Log.e("BundledInstaller", "Cannot prepare bundled GTA2 installer", e);
			activity.runOnUiThread(() -> {
				if (progress[0] != null)
					progress[0].dismiss();
			});
			// Blocks this thread until the error dialog is closed or cancelled, or releases it at
			// once if the activity is going away. That wait would deadlock if prepare ran on the
			// UI thread.
			var done = new CountDownLatch(1);
			activity.runOnUiThread(() -> {
				if (activity.isFinishing() || activity.isDestroyed()) {
					done.countDown();
					return;
				}
				new AlertDialog.Builder(activity)
					.setTitle("reG2 setup")
					.setMessage(e.getMessage())
					.setPositiveButton("Close", (dialog, id) -> done.countDown())
					.setOnCancelListener(dialog -> done.countDown())
					.show();
			});
			try {
				done.await();
			} catch (InterruptedException interrupted) {
				// Restores the interrupt flag so callers can still see it.
				Thread.currentThread().interrupt();
			}
			return false;
		} finally {
			activity.runOnUiThread(() -> {
				if (progress[0] != null)
					progress[0].dismiss();
			});
		}
		return true;
	}
}
