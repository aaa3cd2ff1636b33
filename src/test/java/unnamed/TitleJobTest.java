package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The touch title that the launcher's factory builds and its character screen, touched as Play
 * touches them: the title's web entries open their pages, its report sends the error log to the
 * client log server and its reward panel stays hidden without the build's modules; the character
 * screen makes two characters of two looks, refuses an NG name, deletes one, which stays deleted
 * after a restart, and logs the other in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextCanvas.class)
public class TitleJobTest {
	private ActivityController<GameActivity> controller;
	private final PrintStream out = System.out;

	/** Each test has a servers' stand-in of its own, whose account has no characters yet. */
	@Before
	public void newServer() throws java.io.IOException {
		System.setProperty("unnamed.server", new GameServer(0).start().getAddress());
	}

	/** The game ends with the test. */
	@After
	public void endGame() throws InterruptedException {
		System.setOut(out);
		if (controller != null) {
			Play.stop(controller);
		}
	}

	@Test
	public void theTitleButtonsOpenTheirPagesAndReportTheLog() throws Exception {
		controller = Play.start("url_set=gumma_test");
		tap("GameStartTitle #0", false);
		Play.run(3000);
		// The reward panel asks the build for its modules, which it has none of: it stays hidden.
		assertFalse("the reward panel is shown", ((UnitListPanel) Play.titleMenu()).getUnit(10).isVisible());

		// Each web entry opens its page of the portal over the game; its exit gives the title back.
		String[][] pages = { { "Shop", "act=celesshop" }, { "Portal", "act=index" }, { "Contact", "act=otoiawase_portal" } };
		for (String[] page : pages) {
			tap(page[0], true);
			android.webkit.WebView view = Play.webView();
			assertTrue(page[0] + " opened no page; the game shows:\n" + Play.describe(), view != null && shadowOf(view).getLastLoadedUrl().contains(page[1]));
			Play.give(controller.get(), "button:exit");
			Play.run(1500);
		}

		// The report sends what the error log holds to the client log server, which prints it.
		StringBuffer printed = new StringBuffer();
		System.setOut(new PrintStream(out, true) {
			@Override
			public void println(String line) {
				printed.append(line).append('\n');
				super.println(line);
			}
		});
		ErrorReporter.clear();
		ErrorReporter.log("title report");
		tap("Report", true);
		long end = System.currentTimeMillis() + 10000;
		while (printed.indexOf("server: client log default: title report") < 0) {
			if (System.currentTimeMillis() > end) {
				fail("the report was not sent; the game shows:\n" + Play.describe());
			}
			Play.run(200);
		}
	}

	@Test
	public void twoCharactersAreMadeAnNgNameIsRefusedOneIsDeletedAndTheOtherLogsIn() throws Exception {
		controller = Play.start("url_set=gumma_test");
		tap("GameStartTitle #0", false);
		Play.run(3000);
		tap("GameStartTitle #0", true);
		screen();
		tap("row 0 Empty", true);
		tap("Yes", true);
		name("Name", "myngword");
		await("The name has characters that can't be used.");
		screen();
		name("my******", "Ann");
		tap("Body", true);
		tap("CharaEditPartSelector2 #31", true);
		tap("Make", true);
		tap("Yes", true);
		await("The character was made.");
		screen();
		tap("row 1 Empty", true);
		tap("Yes", true);
		name("Name", "Bob");
		tap("Face", true);
		tap("CharaEditPartSelector3 #44", true);
		tap("Make", true);
		tap("Yes", true);
		Play.run(2000);
		screen();
		tap("row 1 Bob", false);
		CharacterMenuScreen screen = (CharacterMenuScreen) Play.read(Play.read(GameLoop.instance.currentScene.steps.findStep(GameScene.class), "worldView"), "submenu");
		Creature ann = screen.units[0], bob = screen.units[1];
		assertEquals("Ann", ann.label);
		assertEquals("Bob", bob.label);
		assertTrue("the two looks are the same", ann.body != bob.body && ann.face != bob.face);

		// Bob is deleted after the code's wait and its second question.
		tap("row 1 Bob", true);
		tap("Delete", true);
		tap("Yes", true);
		Play.run(61000);
		tap("Yes", true);
		await("The character was deleted.");
		screen();

		// Ann logs in to the first world and enters the field.
		tap("row 0 Ann", true);
		assertEquals("Ann", screen.units[(Integer) Play.read(screen, "selectedIndex")].label);
		tap("Play", true);
		tap("row 0 01:World 1", true);
		tap("Enter", true);
		long end = System.currentTimeMillis() + 30000;
		while (!(GameLoop.instance.currentScene instanceof FieldScene)) {
			if (System.currentTimeMillis() > end) {
				fail("no field; the game shows:\n" + Play.describe());
			}
			Play.run(200);
		}
		Play.run(3000);
		assertTrue("not logged in", !ServerProtocol.gameToken.isEmpty());

		// After a restart the character screen lists Ann alone.
		controller = Play.restart(controller, "url_set=gumma_test");
		tap("GameStartTitle #0", false);
		Play.run(3000);
		tap("GameStartTitle #0", true);
		screen();
		tap("row 0 Ann", false);
		assertTrue("Bob came back: " + Play.touchButtons(), Play.touchButtons().contains("[row 1 Empty"));
	}

	/** A tap on the screen, which closes the message shown (the tap is ENTER). */
	private void screen() throws InterruptedException {
		Play.give(controller.get(), "touch:234:150");
		Play.run(1500);
	}

	/**
	 * Types the name into the text entry that the editor's name button opens, which is labelled
	 * with the name so far.
	 */
	private void name(String label, String name) throws InterruptedException {
		tap(label, true);
		Dialog entry = ShadowDialog.getLatestDialog();
		assertTrue("the Name button opened no text entry; the game shows:\n" + Play.describe(), entry != null && entry.isShowing());
		Play.editText(entry.getWindow().getDecorView()).setText(name);
		((AlertDialog) entry).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Play.run(1500);
	}

	/** Waits for the touch button of that label and touches it, or only waits for it. */
	private void tap(String label, boolean touch) throws InterruptedException {
		if (touch) {
			Play.tap(controller.get(), label);
			return;
		}
		long end = System.currentTimeMillis() + 60000;
		while (!Play.touchButtons().contains("[" + label + " ")) {
			if (System.currentTimeMillis() > end) {
				fail("no touch button " + label + "; the game shows:\n" + Play.describe());
			}
			Play.run(200);
		}
	}

	/** Runs the game until it puts the text on screen. */
	private static void await(String text) throws InterruptedException {
		List<String> seen = new ArrayList<>();
		long end = System.currentTimeMillis() + 20000;
		while (!seen.contains(text)) {
			if (System.currentTimeMillis() > end) {
				fail("\"" + text + "\" not shown; texts: " + seen + "; the game shows:\n" + Play.describe());
			}
			Play.run(200);
			seen.addAll(ShadowTextCanvas.take());
		}
	}
}
