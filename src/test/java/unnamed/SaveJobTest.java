package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.celes.dojamodoki.AndroidDojaActivity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Saves and settings in the scratchpad files: the start-up's system data, the shortcut list that
 * GameMain keeps, and the record files of the storage card.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveJobTest {
	/** The scratchpad sizes the application declares (the host's table). */
	static final int[] SIZES = { 1984, 64, 32, 400 };

	private AndroidDojaActivity activity;
	private DojaSystem previous;
	private DojaSystem previousGlobal;

	/**
	 * Brings the DoJa system up as the launcher activity does, on an activity Robolectric builds;
	 * files already in the activity's files directory are there before the system starts.
	 */
	static void startSystem(AndroidDojaActivity activity) throws IOException {
		DojaHost host = new DojaHost(activity.getFilesDir().getPath() + "/");
		host.ids = SIZES.clone();
		// A system left up by an earlier test of this JVM belongs to that test's activity.
		DojaSystem.instance = null;
		AndroidDojaSystem.initSystem(host, activity);
		// The storage card is looked up through the system taken when Globals was first used.
		Globals.system = DojaSystem.instance;
	}

	@Before
	public void setUp() throws IOException {
		activity = Robolectric.buildActivity(AndroidDojaActivity.class).get();
		previous = DojaSystem.instance;
		previousGlobal = Globals.system;
	}

	@After
	public void tearDown() {
		DojaSystem.instance = previous;
		Globals.system = previousGlobal;
		ScratchpadStore.storage = null;
	}

	private File scratchpad(int id) {
		return activity.getFileStreamPath(String.format("_scratchpad_%03d", id));
	}

	@Test
	public void systemDataSavedAtStartComesBackOnTheNextStart() throws IOException {
		startSystem(activity);
		SaveData2 store = ConfigStore.instance;
		store.playTime = 123456789L;
		store.firstRun = true;
		store.tutorialSeenFlag = true;
		store.saveSystemData();

		store.playTime = 0;
		store.firstRun = false;
		store.tutorialSeenFlag = false;
		startSystem(activity);
		store.loadSystemData();

		assertEquals(123456789L, store.playTime);
		assertTrue(store.firstRun);
		assertTrue(store.tutorialSeenFlag);
		assertEquals(SIZES[2], scratchpad(2).length());
	}

	/**
	 * The settings that the options menu saves as it closes (GameMain.saveConfig) are read back on
	 * the next start, a new process whose settings begin at their defaults.
	 */
	@Test
	public void settingsSavedAsTheOptionsCloseComeBackOnTheNextStart() throws Exception {
		startSystem(activity);
		GameMain game = new GameMain();
		// The settings are laid out at the screen's scale, which the loop's server settings give
		// (GameLoop.initScene makes them before the first frame).
		java.lang.reflect.Field logger = GameLoop.class.getDeclaredField("logger");
		logger.setAccessible(true);
		logger.set(game, new ServerConfig());
		UiSettings.instance.width = 70;
		UiSettings.instance.autoHide = true;
		game.saveConfig();

		startSystem(activity);
		GameMain next = new GameMain();
		logger.set(next, new ServerConfig());
		UiSettings.instance = new UiSettings();
		next.loadConfig();

		assertEquals(70, UiSettings.instance.width);
		assertTrue(UiSettings.instance.autoHide);
	}

	/**
	 * Each scratchpad file is made the size the application declares when the system starts: a
	 * missing one is made of zeros, a short one is padded, a long one cut, and what it held stays.
	 */
	@Test
	public void startingTheSystemSizesEachScratchpadAndKeepsItsContents() throws IOException {
		activity.getFilesDir().mkdirs();
		Files.write(scratchpad(1).toPath(), new byte[] { 1, 2, 3 });
		Files.write(scratchpad(3).toPath(), filled(500, (byte) 7));

		startSystem(activity);

		assertEquals(SIZES[0], scratchpad(0).length());
		assertArrayEquals(new byte[SIZES[0]], Files.readAllBytes(scratchpad(0).toPath()));
		byte[] one = Files.readAllBytes(scratchpad(1).toPath());
		assertEquals(SIZES[1], one.length);
		assertArrayEquals(new byte[] { 1, 2, 3, 0 }, Arrays.copyOf(one, 4));
		assertArrayEquals(filled(SIZES[3], (byte) 7), Files.readAllBytes(scratchpad(3).toPath()));
	}

	/**
	 * The shortcut list: a scratchpad without a list of version 2 (a fresh one is all zeros) leaves
	 * the default ids and empty texts; a saved list comes back entry by entry.
	 */
	@Test
	public void shortcutsLoadOnlyFromAListOfTheirOwnVersion() throws IOException {
		startSystem(activity);
		GameMain game = new GameMain();
		game.actionCount = 2;
		game.actionIds[0] = 40;
		game.actionIds[1] = 41;
		game.actionValues[0] = 70000;
		game.actionValues[1] = -5;
		game.actionTexts[0] = "hello";
		game.actionTexts[1] = "";
		GameMain fresh = new GameMain();
		fresh.actionTexts[0] = "old";
		fresh.loadActions();
		assertEquals(-1, fresh.actionIds[0]);
		assertEquals(10, fresh.actionIds[8]);
		assertEquals("", fresh.actionTexts[0]);
		assertEquals(10, fresh.actionCount);

		game.saveSafely();
		GameMain loaded = new GameMain();
		loaded.loadActions();
		assertEquals(2, loaded.actionCount);
		assertEquals(40, loaded.actionIds[0]);
		assertEquals(41, loaded.actionIds[1]);
		assertEquals(70000, loaded.actionValues[0]);
		assertEquals(-5, loaded.actionValues[1]);
		assertEquals("hello", loaded.actionTexts[0]);
		assertEquals(2, loaded.actionIds[2]);
	}

	/**
	 * A cut-short system data scratchpad fails to load: the failure is shown to the player (the
	 * game thread waits for the answer) and start-up goes on with what was read before it.
	 */
	@Test
	public void aCutShortSystemDataSaveIsReportedAndStartUpGoesOn() throws Exception {
		startSystem(activity);
		SaveData2 store = ConfigStore.instance;
		store.playTime = 99L;
		store.firstRun = true;
		try (RandomAccessFile file = new RandomAccessFile(scratchpad(2), "rw")) {
			file.setLength(6);
		}

		Thread game = new Thread(store::loadSystemData, "GameThread");
		game.start();
		AlertDialog dialog = awaitDialog(game);
		assertNotNull("the failed load was not reported", dialog);
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("load_systemData_err"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		game.join(5000);
		assertFalse(game.isAlive());
		assertEquals(99L, store.playTime);
		assertTrue(store.firstRun);
	}

	/**
	 * The storage card's record files, as the archive loader keeps its downloads: a record begins
	 * with its version; one larger than a record may hold fails and leaves no record behind.
	 */
	@Test
	public void aRecordTooLargeForTheStoreFailsAndLeavesNoRecord() throws IOException {
		startSystem(activity);
		ScratchpadStore.enabled = true;
		ScratchpadStore.initStorage();
		assertTrue(ScratchpadStore.isAvailable());
		assertFalse(ScratchpadStore.recordExists("a.zip"));

		ScratchpadStore.writeRecord("a.zip", 7, new ByteArrayInputStream(new byte[] { 5, 6 }));
		DataInputStream in = new DataInputStream(ScratchpadStore.openRecordInput("a.zip"));
		try {
			assertEquals(7, in.readInt());
			assertEquals(5, in.read());
			assertEquals(6, in.read());
			assertEquals(-1, in.read());
		} finally {
			in.close();
		}

		try {
			ScratchpadStore.writeRecord("a.zip", 8, new ByteArrayInputStream(new byte[65536]));
			fail("a record past the store's capacity was written");
		} catch (StorageException e) {
			assertEquals(5, e.getCode());
		}
		assertFalse(ScratchpadStore.recordExists("a.zip"));
	}

	private static AlertDialog awaitDialog(Thread waiter) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end && waiter.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
				return (AlertDialog) ShadowDialog.getLatestDialog();
			}
			Thread.sleep(10);
		}
		return null;
	}

	private static byte[] filled(int length, byte value) {
		byte[] bytes = new byte[length];
		Arrays.fill(bytes, value);
		return bytes;
	}
}
