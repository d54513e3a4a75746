/*
 * Drives GameActivity under Robolectric. Each test builds a throwaway APK whose
 * assets/GTA2INSTALLER.exe entry holds chosen bytes, points the application's sourceDir at it,
 * launches the activity, then calls Start.play to run the UI thread until SDLThread ends. Launches
 * share state through the cache folder reg2-bundled and the Os environment, and setUp resets
 * GTA2_DIR before each test. The tests then check the unpacked copy, GTA2_SETUP_PATH, shown
 * dialogs, SDL log lines, the chosen display mode and audio focus.
 */
package org.belleria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.system.Os;
import android.util.Xml;
import android.view.Display;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Random bytes from seed 1; bytes(2, installer.length) later gives an array of the same size
	 * with different content, so only the content tells the two apart.
	 */
	private final byte[] installer = bytes(1, 300_000);
	private File staging;
	private File copy;

	@Before
	public void setUp() throws Exception {
		// Clears GTA2_DIR, which the shell may have set, so only tests that call installGameData
		// see game data.
		Os.setenv("GTA2_DIR", "", true);
		// Only paths are built here and nothing is created, so tests can check whether the
		// activity made or removed them.
		staging = new File(application.getCacheDir(), "reg2-bundled");
		copy = new File(staging, "GTA2INSTALLER.exe");
	}

	/**
	 * The same seed always yields the same bytes, so two calls with equal arguments give equal
	 * arrays.
	 */
	private static byte[] bytes(long seed, int size) {
		var data = new byte[size];
		new Random(seed).nextBytes(data);
		return data;
	}

	// An APK whose assets/GTA2INSTALLER.exe holds the given bytes, or that has no such entry.
	private String apk(byte[] asset) throws IOException {
		var file = temporary.newFile();
		try (var zip = new ZipOutputStream(new FileOutputStream(file))) {
			// This entry has no data, so the zip holds at least one entry even when asset is null.
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			// null leaves the installer entry out, while new byte[0] writes an empty one;
			// setupErrorsStopTheGame uses both.
			if (asset != null) {
				zip.putNextEntry(new ZipEntry("assets/GTA2INSTALLER.exe"));
				zip.write(asset);
			}
		}
		return file.getPath();
	}

	private ActivityController<GameActivity> launch(byte[] asset, Intent intent) throws IOException {
		// Set before the build so the launched activity sees this APK; setup() runs through
		// resume, where SDLActivity starts SDLThread.
		application.getApplicationInfo().sourceDir = apk(asset);
		return Robolectric.buildActivity(GameActivity.class, intent).setup();
	}

	// Starts GameActivity as the launcher does.
	private ActivityController<GameActivity> launch(byte[] asset) throws IOException {
		return launch(asset, application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
	}

	private boolean gameRan() {
		// SDLActivity.main writes one SDL log line when it runs, so any SDL log means the game
		// thread reached main.
		return !ShadowLog.getLogsForTag("SDL").isEmpty();
	}

	// Writes every required file under folder, with the 'data' folder named DATA.
	private File gameData(File folder) throws IOException {
		// Reads BundledInstaller's private REQUIRED list by reflection so the test uses the same
		// paths; a leading data becomes DATA, so data/audio/bil.raw is written as
		// DATA/audio/bil.raw, and each file gets one byte so none is empty.
		for (var path : ReflectionHelpers.<String[]>getStaticField(BundledInstaller.class, "REQUIRED")) {
			var file = new File(folder, path.replaceFirst("^data", "DATA"));
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), new byte[] {1});
		}
		return folder;
	}

	// Points GTA2_DIR at a new folder with the game data, and returns that folder.
	private File installGameData() throws Exception {
		var folder = gameData(temporary.newFolder());
		Os.setenv("GTA2_DIR", folder.getPath(), true);
		return folder;
	}

	/**
	 * Puts the installer bytes where an earlier unpack would have left them, so a test can see
	 * whether launching deletes them.
	 */
	private void leftoverCopy() throws IOException {
		staging.mkdirs();
		Files.write(copy.toPath(), installer);
	}

	@Test
	@Config(qualifiers = "w1080dp-h2400dp-mdpi")
	public void launchPicksFastestRefreshAndRunsTheGame() throws Exception {
		// Modes 1 and 2 match the 1080x2400 screen set by the qualifiers, while mode 3 is faster
		// but a different size, so the expected pick is id 2 at 120 Hz rather than 3 at 144.
		ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
			new Display.Mode(1, 1080, 2400, 60), new Display.Mode(2, 1080, 2400, 120), new Display.Mode(3, 1440, 3200, 144));
		var activity = launch(installer).get();
		assertNull(Start.play());
		assertEquals(2, activity.getWindow().getAttributes().preferredDisplayModeId);
		assertTrue(gameRan());
	}

	@Test
	public void launchUnpacksTheInstallerAndPublishesItsPath() throws Exception {
		launch(installer);
		assertNull(Start.play());
		assertArrayEquals(installer, Files.readAllBytes(copy.toPath()));
		assertEquals(copy.getAbsolutePath(), Os.getenv("GTA2_SETUP_PATH"));
		assertTrue(new File(staging, "source.txt").isFile());
		// No partial file may remain once the copy is done.
		assertFalse(new File(staging, "GTA2INSTALLER.exe.part").exists());
		// The first dialog shown must be the progress dialog, already dismissed by the time play
		// returned.
		var progress = ShadowDialog.getShownDialogs().get(0);
		assertTrue(progress instanceof ProgressDialog);
		assertFalse(progress.isShowing());
	}

	@Test
	public void unchangedAssetIsReusedAndChangedOneCopied() throws Exception {
		launch(installer);
		Start.play();
		// Sets the modification time to 0; if the second launch with the same bytes rewrote the
		// file, the time would change.
		copy.setLastModified(0);
		launch(installer);
		Start.play();
		assertEquals(0, copy.lastModified());
		var changed = bytes(2, installer.length);
		launch(changed);
		Start.play();
		assertArrayEquals(changed, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void installedDataSkipsTheUnpackAndRemovesTheCopy() throws Exception {
		installGameData();
		leftoverCopy();
		launch(installer);
		assertNull(Start.play());
		assertTrue(gameRan());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertFalse(staging.exists());
	}

	@Test
	public void gameFolderDefaultsToExternalStorage() throws Exception {
		gameData(new File(application.getExternalFilesDir(null), "game"));
		leftoverCopy();
		launch(installer);
		Start.play();
		assertFalse(staging.exists());
	}

	@Test
	public void emptyOrMissingFileKeepsTheCopy() throws Exception {
		// One of the files gameData wrote; it is first emptied and then deleted, and in both cases
		// the copy must stay.
		var required = new File(installGameData(), "DATA/audio/bil.raw");
		leftoverCopy();
		Files.write(required.toPath(), new byte[0]);
		launch(installer);
		Start.play();
		assertTrue(copy.isFile());
		required.delete();
		launch(installer);
		Start.play();
		assertTrue(copy.isFile());
	}

	@Test
	public void importShortcutUnpacksEvenWhenInstalled() throws Exception {
		installGameData();
		var resources = application.getResources();
		var parser = resources.getXml(resources.getIdentifier("shortcuts", "xml", application.getPackageName()));
		// Skips parser events until the first intent start tag in the shortcuts XML resource; the
		// loop body is empty.
		while (parser.next() != XmlPullParser.START_TAG || !parser.getName().equals("intent"))
			;
		var intent = Intent.parseIntent(resources, parser, Xml.asAttributeSet(parser));
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		launch(installer, intent);
		assertNull(Start.play());
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		assertTrue(gameRan());
		// The game ended with the data installed, so cleanup removed the copy.
		assertFalse(staging.exists());
	}

	@Test
	public void setupErrorsStopTheGame() throws Exception {
		// Both a missing entry and an empty one must give the same setup error.
		for (var asset : new byte[][] {null, new byte[0]}) {
			launch(asset);
			var error = Start.play();
			assertEquals("reG2 setup", shadowOf(error).getTitle());
			assertEquals("Add assets/GTA2INSTALLER.exe to this APK, then sign the APK again.", shadowOf(error).getMessage());
		}
		// A file where the cache folder belongs makes the copy fail.
		staging.getParentFile().mkdirs();
		Files.write(staging.toPath(), installer);
		launch(installer);
		assertEquals("Cannot create installer cache.", shadowOf(Start.play()).getMessage());
		// The setup error ends the run before main, so no SDL log line appears.
		assertFalse(gameRan());
	}

	@Test
	public void audioFocusFollowsResumePauseAndWindowFocus() throws Exception {
		installGameData();
		var controller = launch(installer);
		Start.play();
		var manager = controller.get().getSystemService(AudioManager.class);
		var request = shadowOf(manager).getLastAudioFocusRequest().audioFocusRequest;
		assertEquals(AudioAttributes.USAGE_GAME, request.getAudioAttributes().getUsage());
		controller.pause();
		assertSame(request, shadowOf(manager).getLastAbandonedAudioFocusRequest());
		// Another request takes focus, as another app would, so regaining window focus must
		// request the game's own request object again.
		manager.requestAudioFocus(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build());
		controller.windowFocusChanged(true);
		assertSame(request, shadowOf(manager).getLastAudioFocusRequest().audioFocusRequest);
	}

	@Test
	public void recreatingKeepsTheProcess() throws Exception {
		installGameData();
		var controller = launch(installer);
		// recreate destroys and rebuilds the activity; the game must keep running, so the new
		// instance must not be finishing.
		controller.recreate();
		Start.play();
		assertFalse(controller.get().isFinishing());
	}
}
