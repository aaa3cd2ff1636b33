package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.celes.dojamodoki.AndroidDojaActivity;

/**
 * Starts the launcher activity as Play does and checks that the game's first screen, the title
 * scene, comes up drawn through the game's own GL graphics, that its menu texts are put on
 * screen, that a key moves the menu's cursor on, and that Start leads through the servers'
 * stand-in to the character screen, where a new character is made and logs in to the field, whose
 * main menu lists the character's screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextCanvas.class)
public class StartTest {

	@Test
	public void titleTakesKeysAndANewCharacterLogsInToTheField() throws Exception {
		ActivityController<AndroidDojaActivity> controller = Play.start("url_set=gumma_test");
		long end = System.currentTimeMillis() + 60000;
		while (Play.titleMenu() == null) {
			if (System.currentTimeMillis() > end || (GameLoop.instance != null && !GameLoop.instance.isAlive())) {
				fail("no title scene; the game shows:\n" + Play.describe());
			}
			Play.run(200);
		}
		Play.run(3000);
		assertTrue("the game stopped; it shows:\n" + Play.describe(), GameLoop.instance.isAlive());
		assertTrue(Play.describe(), Screen2.current().view instanceof GameRenderer);
		assertTrue("not drawn through GL", GameLoop.instance.graphics instanceof GlGraphics);
		SelectionList menu = Play.titleMenu();
		List<String> texts = ShadowTextCanvas.take();
		assertTrue("the title menu's first choice is not drawn: " + texts, texts.contains(String.valueOf(menu.items[0])));

		// The title's choices stand side by side: RIGHT moves to the next one.
		int cursor = menu.cursor;
		Play.key(controller.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
		Play.run(1000);
		assertEquals("the game did not take the key", InputState.KEY_RIGHT, InputState.instance.lastKey);
		assertEquals("the key did not move the cursor; the game shows:\n" + Play.describe(), (cursor + 1) % menu.itemCount, menu.cursor);

		// Start loads the account's characters through the servers' stand-in and, after the
		// tutorial question, opens the character screen, whose empty slot offers a new character.
		Play.key(controller.get(), KeyEvent.KEYCODE_DPAD_LEFT);
		Play.run(1000);
		ShadowTextCanvas.take();
		Play.key(controller.get(), KeyEvent.KEYCODE_ENTER);
		await("Start the tutorial?");
		Play.key(controller.get(), KeyEvent.KEYCODE_ENTER);
		await("Choose a character");
		// The screen takes keys once its open transition has run.
		Play.run(1500);
		Play.key(controller.get(), KeyEvent.KEYCODE_ENTER);
		await("Make this character?");

		// Yes opens the editor; its menu key asks to make the character, which the stand-in
		// stores; the character then logs in to a world and enters the field it stands in.
		Play.key(controller.get(), KeyEvent.KEYCODE_ENTER);
		Play.run(2000);
		Play.key(controller.get(), KeyEvent.KEYCODE_A);
		await("Make the character with this look?");
		Play.key(controller.get(), KeyEvent.KEYCODE_ENTER);
		await("The character was made.");
		Play.run(1500);
		Play.key(controller.get(), KeyEvent.KEYCODE_ENTER);
		Play.run(1500);
		Play.key(controller.get(), KeyEvent.KEYCODE_ENTER);
		Play.run(1500);
		Play.key(controller.get(), KeyEvent.KEYCODE_ENTER);
		end = System.currentTimeMillis() + 30000;
		while (!(GameLoop.instance.currentScene instanceof FieldScene)) {
			if (System.currentTimeMillis() > end || !GameLoop.instance.isAlive()) {
				fail("no field; the game shows:\n" + Play.describe());
			}
			Play.run(200);
		}
		Play.run(3000);
		assertTrue("the field stopped the game; it shows:\n" + Play.describe(), GameLoop.instance.isAlive());
		assertTrue("not logged in as the new character", Player.eventCount > 0 && !ServerProtocol.gameToken.isEmpty());

		// In the field the menu key opens the main menu, which labels the soft key.
		Play.key(controller.get(), KeyEvent.KEYCODE_A);
		Play.run(1500);
		String label = Screen2.current().getStatus(0);
		assertTrue("the menu did not open; the game shows:\n" + Play.describe(), label != null && !label.isEmpty());

		// Its first tab lists the character's screens, each row read from the view texts.
		ShadowTextCanvas.take();
		Play.key(controller.get(), KeyEvent.KEYCODE_ENTER);
		await("Status");
	}

	/** Runs the game until it puts the text on screen. */
	private static void await(String text) throws InterruptedException {
		List<String> seen = new java.util.ArrayList<>();
		long end = System.currentTimeMillis() + 20000;
		while (!seen.contains(text)) {
			if (System.currentTimeMillis() > end || !GameLoop.instance.isAlive()) {
				fail("\"" + text + "\" not shown; texts: " + seen + "; the game shows:\n" + Play.describe());
			}
			Play.run(200);
			seen.addAll(ShadowTextCanvas.take());
		}
	}
}
