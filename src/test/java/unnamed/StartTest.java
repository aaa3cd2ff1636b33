package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


/**
 * Starts the launcher activity as Play does and checks that the game's first screen, the touch
 * title that the launcher's factory builds, comes up drawn through the game's own GL graphics in
 * the touch layout, that it has the news of the start-up reply, and that its Start button, touched,
 * leads through the servers' stand-in to the character screen, where a new character, refused
 * without a name, is named and made and logs in to the field (its world list closing and opening
 * again on the way), all by touches, which the launcher's factory builds as the extended one, whose
 * pad steers the player and whose mini map and status panel (the mail menu) take taps, walks once
 * the options set the keys' control mode, says a line through the keypad's chat key, draws at the
 * gacha NPC (the stand-in takes the price and gives the prize), opens the notice board's page from
 * the game's web site and opens the main menu, which takes the keys as its layout means: a tab's list UP and DOWN until SOFT1 gives
 * the keys back to the row of tabs, which moves with LEFT and RIGHT, while the field's walk task
 * leaves the keys to the menu; what the shops sell is used and discarded from the bag and worn (two
 * pieces, one taken off again) through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextCanvas.class)
public class StartTest {
	private ActivityController<GameActivity> controller;

	/** The game ends with the test, as Play's restart ends it, so none runs on into later tests. */
	@After
	public void endGame() throws InterruptedException {
		if (controller != null) {
			Play.stop(controller);
		}
	}

	@Test
	public void touchTitleAndANewCharacterLogInToTheFieldWhichWalksAndChats() throws Exception {
		controller = Play.start("url_set=gumma_test");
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

		// The launcher's factory builds the touch title, which switches the touch layout on: its
		// choices are touch buttons, Start among them, which touches on the game's screen press.
		assertTrue("not the touch title: " + Play.titleMenu(), Play.titleMenu() instanceof UnitListPanel && ViewHandler.instance.fullscreen);
		assertTrue("the title shows no Start button: " + Play.touchButtons(), Play.touchButtons().contains("[GameStartTitle"));

		// The start-up reply's news is what the title's news panel shows.
		assertTrue("the start-up reply's news was not read", SaveData2.instance.muted && !SaveData2.instance.shopName.isEmpty());

		// Start loads the account's characters through the servers' stand-in and, after the
		// tutorial question, opens the character screen, whose empty slot offers a new character.
		tap("GameStartTitle #0");
		await("Start the tutorial?");
		steps("touch:234:150");
		tap("row 0 Empty");
		await("Make this character?");

		// Yes opens the editor; its Make button asks to make the character, which a character
		// without a name can't be. The Name button takes the name in the platform's text entry;
		// then the stand-in stores the character, which logs in to a world and enters its field.
		tap("Yes");
		tap("Make");
		await("Make the character with this look?");
		tap("Yes");
		await("Enter a name.");
		steps("touch:234:150");
		tap("Name");
		Dialog entry = ShadowDialog.getLatestDialog();
		assertTrue("the Name button opened no text entry; the game shows:\n" + Play.describe(), entry != null && entry.isShowing() && Play.editText(entry.getWindow().getDecorView()) != null);
		Play.editText(entry.getWindow().getDecorView()).setText("Ann");
		((AlertDialog) entry).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("Ann");
		tap("Make");
		tap("Yes");
		await("The character was made.");
		steps("touch:234:150");
		// The world list closes with Cancel and opens again, taking the touches the second time too.
		tap("Play");
		tap("Cancel");
		tap("Play");
		tap("row 0 01:World 1");
		tap("Enter");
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
		// The login reply gives the character's job, the first, and its job's skill board, which
		// the crafting menu opens: the board's nodes come from item/core/node.csv.
		assertEquals("the login gave no job", 1, Player.instance.pendingAction);
		assertEquals("the job's skill board was not given", 3, PlayerData.instance.findEntry(Player.instance.pendingAction).nodeCount);

		// The touch layout's field: a drag from the pad steers the player, a tap on the mini map
		// changes its size, and one on the status panel opens the mail menu (held past a tap,
		// whose ENTER would talk to what is in front).
		float x0 = Player.instance.position.getX();
		steps("drag:" + at("pad").substring(6) + ":212:141:1500");
		assertTrue("the pad did not steer the player; the game shows:\n" + Play.describe(), Player.instance.position.getX() > x0 + 1);
		int size = WorldScreen.instance.miniMap.width;
		steps(at("mini map") + ":300");
		assertTrue("the mini map tap did not change its size", WorldScreen.instance.miniMap.width != size);
		steps(at("mail") + ":300");
		assertTrue("the status panel's tap opened no mail menu; the game shows:\n" + Play.describe(), WorldScreen.instance.mailDialog != null);
		steps("SOFT1");
		assertTrue("SOFT1 did not close the mail menu", WorldScreen.instance.mailDialog == null);

		// The field starts in the pad's control mode, whose pad takes touches only in the touch
		// layout; the options (the main menu's Settings tab, its Layout list, the control row) set
		// the keys' mode, in which a direction key walks the player, who stays on the map's ground.
		Play.key(controller.get(), KeyEvent.KEYCODE_D);
		Play.run(1500);
		for (int code : new int[] {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER}) {
			Play.key(controller.get(), code);
			Play.run(800);
		}
		for (int i = 0; i < 10; i++) {
			Play.key(controller.get(), KeyEvent.KEYCODE_DPAD_DOWN);
			Play.run(300);
		}
		Play.key(controller.get(), KeyEvent.KEYCODE_DPAD_LEFT);
		Play.run(300);
		Play.key(controller.get(), KeyEvent.KEYCODE_DPAD_LEFT);
		Play.run(300);
		assertEquals("the options did not set the keys' control mode; the game shows:\n" + Play.describe(), 0, UiSettings.instance.getLanguage());
		for (int i = 0; i < 3; i++) {
			Play.key(controller.get(), KeyEvent.KEYCODE_D);
			Play.run(800);
		}
		float x = Player.instance.position.getX();
		Play.key(controller.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
		Play.run(1000);
		Vec3 at = Player.instance.position;
		assertTrue("the player did not walk; the game shows:\n" + Play.describe(), Math.abs(at.getX() - x) > 0.1f);
		assertTrue("the player left the map: " + at, !Float.isInfinite(GameLoop.instance.getHeightSampler().sampleHeight(at.getX(), at.getY(), at.getZ())));

		// Soft key 2 touched on the keypad opens the chat line; the line typed goes to the
		// stand-in, whose answer puts it in the chat log under the player's name.
		Play.touch(185, 315, 100);
		Play.run(1500);
		Dialog line = ShadowDialog.getLatestDialog();
		assertTrue("the keypad's soft key 2 opened no chat line; the game shows:\n" + Play.describe(), line != null && line.isShowing());
		Play.editText(line.getWindow().getDecorView()).setText("hello");
		((AlertDialog) line).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TextLines log = ChatManager.instance.textStyle;
		end = System.currentTimeMillis() + 20000;
		while (log.getLineCount() == 0 || !log.getBodyText(log.getLineCount() - 1).equals("hello")) {
			if (System.currentTimeMillis() > end) {
				fail("the line is not in the chat log; the game shows:\n" + Play.describe());
			}
			Play.run(200);
		}

		// The Gacha NPC opens the gacha, whose Draw the stand-in answers: it takes the lottery's
		// price and gives its first prize, which goes into the bag.
		talk("Gacha");
		for (int i = 0; i < 3; i++) {
			Play.key(controller.get(), KeyEvent.KEYCODE_ENTER);
			Play.run(1500);
		}
		assertEquals("the gacha's choices did not take the keys; the game shows:\n" + Play.describe(), "Choose what to do.", Screen2.current().getStatus(1));
		Play.key(controller.get(), KeyEvent.KEYCODE_ENTER);
		answer(AlertDialog.BUTTON_POSITIVE, "Got Ether.");
		assertEquals(300, PlayerData.instance.getPoints());
		assertTrue("the prize is not in the bag", PlayerData.instance.container.findById(10002) != null);
		Play.key(controller.get(), KeyEvent.KEYCODE_ENTER);
		Play.run(1000);
		Play.key(controller.get(), KeyEvent.KEYCODE_D);
		Play.run(1500);

		// The Notice board NPC's page, which its script names relative to the game's web site,
		// comes from that site; the page's exit button closes it.
		talk("Notice board");
		Play.key(controller.get(), KeyEvent.KEYCODE_ENTER);
		Play.run(1500);
		android.webkit.WebView notice = Play.webView();
		assertTrue("no notice page; the game shows:\n" + Play.describe(), notice != null && shadowOf(notice).getLastLoadedUrl().equals(GameUrls.BASE + "news/index.html"));
		exit(AndroidDojaSystem.activity.getWindow().getDecorView());
		Play.run(1500);

		// In the field the menu key, soft key 1, opens the main menu, which labels the soft key.
		Play.key(controller.get(), KeyEvent.KEYCODE_D);
		Play.run(1500);
		String label = Screen2.current().getStatus(0);
		assertTrue("the menu did not open; the game shows:\n" + Play.describe(), label != null && !label.isEmpty());

		// The launcher's factory built the extended field, whose main menu shows its extra row.
		assertTrue("not the extended field: " + WorldScreen.instance, WorldScreen.instance instanceof TargetTracker);
		ShadowTextCanvas.take();
		Component tabs = WorldScreen.instance.root.getDeepestSelected();
		Play.key(controller.get(), KeyEvent.KEYCODE_ENTER);
		await(ViewStrings.getStrings(7)[0][16]);
		Play.run(1000);

		// The first tab's list takes the keys: DOWN moves its cursor, SOFT1 closes it and gives the
		// keys back to the tabs.
		Component list = WorldScreen.instance.root.getDeepestSelected();
		assertTrue("the tab's list did not take the keys: " + list, list instanceof SelectionList && list != tabs);
		int row = ((SelectionList) list).getCursorIndex();
		Play.key(controller.get(), KeyEvent.KEYCODE_DPAD_DOWN);
		Play.run(500);
		assertEquals("DOWN did not move the list", row + 1, ((SelectionList) list).getCursorIndex());
		Play.key(controller.get(), KeyEvent.KEYCODE_D);
		Play.run(1000);
		assertTrue("SOFT1 did not close the list back to the tabs", WorldScreen.instance.root.getDeepestSelected() == tabs && !list.active);

		// The tabs stand in a row: DOWN leaves them, RIGHT moves to the next and LEFT back; the menu
		// holds the input, so the field's walk task neither walks nor turns the camera.
		label = Screen2.current().getStatus(0);
		x = Player.instance.position.getX();
		Play.key(controller.get(), KeyEvent.KEYCODE_DPAD_DOWN);
		Play.run(500);
		assertEquals("DOWN moved the row of tabs", label, Screen2.current().getStatus(0));
		Play.key(controller.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
		Play.run(500);
		String second = Screen2.current().getStatus(0);
		assertTrue("RIGHT did not move the tabs", !label.equals(second));
		Play.key(controller.get(), KeyEvent.KEYCODE_DPAD_LEFT);
		Play.run(500);
		assertTrue("LEFT did not move the tabs back", !second.equals(Screen2.current().getStatus(0)));
		assertEquals("the field keys walked the player under the menu", x, Player.instance.position.getX(), 0.0f);

		// The item shop sells two items; the main menu, which opens again once the buy is sent, has
		// the bag (the Items tab's first entry, its All tab) use its first stack bought (the gacha's
		// Ether and the one bought) on the character, whose MP it raises, and discard the rest of
		// it. The equipment shop sells a sword and a shield, which the character menu's Equipment
		// wears both; the shield chosen again comes off. The bag starts with what the new character
		// wears, the stand-in's spell case, which the bag lists first.
		// The gacha's draw and the four pieces cost more than a new character has.
		PlayerData.instance.addPoints(500);
		ItemBag bag = PlayerData.instance.container;
		steps("SOFT1 talk:1 ENTER DOWN DOWN ENTER LEFT ENTER SOFT1 wait:2000");
		assertEquals("the shop sold not two items; the game shows:\n" + Play.describe(), 3, bag.size());
		ItemStack kept = bag.getItem(2);
		int mp = Player.instance.mp, count = bag.getItem(1).getCount();
		steps("SOFT1 RIGHT RIGHT ENTER ENTER LEFT DOWN ENTER ENTER ENTER wait:1000");
		assertTrue("the bag did not use the item; the game shows:\n" + Play.describe(), bag.getItem(1).getCount() == count - 1 && Player.instance.mp > mp);
		steps("ENTER DOWN ENTER ENTER LEFT ENTER");
		assertTrue("the bag did not discard the item; the game shows:\n" + Play.describe(), bag.size() == 2 && bag.getItem(1) == kept);
		steps("SOFT1 SOFT1 SOFT1 talk:3 ENTER ENTER LEFT ENTER RIGHT ENTER LEFT ENTER SOFT1 wait:2000");
		assertEquals("the equipment shop sold not two; the game shows:\n" + Play.describe(), 4, bag.size());
		steps("SOFT1 ENTER DOWN DOWN ENTER ENTER RIGHT ENTER");
		ItemSlots worn = PlayerData.instance.bankA;
		assertTrue("not both worn; the game shows:\n" + Play.describe(), worn.contains(bag.getItem(2)) && worn.contains(bag.getItem(3)));
		steps("ENTER");
		assertTrue("the shield did not come off", worn.contains(bag.getItem(2)) && !worn.contains(bag.getItem(3)));
		steps("SOFT1 SOFT1 SOFT1 SOFT1");

		// The third tab's web page entry opens the shop's page through the stand-in, whose coin
		// link buys through the billing stand-in: it refuses, and the program says so.
		Play.key(controller.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
		Play.run(500);
		Play.key(controller.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
		Play.run(500);
		Play.key(controller.get(), KeyEvent.KEYCODE_ENTER);
		Play.run(1500);
		Play.key(controller.get(), KeyEvent.KEYCODE_DPAD_DOWN);
		Play.run(500);
		Play.key(controller.get(), KeyEvent.KEYCODE_DPAD_DOWN);
		Play.run(500);
		Play.key(controller.get(), KeyEvent.KEYCODE_ENTER);
		Play.run(1500);
		android.webkit.WebView page = Play.webView();
		assertTrue("no shop page; the game shows:\n" + Play.describe(), page != null && shadowOf(page).getLastLoadedUrl().contains("act=celesshop"));
		String coin = Play.links(page).get(0)[0];
		assertTrue(coin, coin.startsWith("asobimopayment:"));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, coin);
		answer(AlertDialog.BUTTON_POSITIVE, "The coin purchase failed.");

		// The title's data transfer entry asks the runtime for command 16, which opens the
		// transfer dialogs: "Get a code" has the stand-in issue a code, and the code entered on
		// "Enter a code" is checked by the stand-in, which moves the data to this device.
		// Its first choice shows the transfer's page from the stand-in in a dialog of its own.
		PlatformBridge bridge = PlatformBridge.current();
		RequestQueue.getInstance().request(16, null);
		answer(AlertDialog.BUTTON_POSITIVE, bridge.getMenuString(40));
		shadowOf(answer(0, bridge.getMenuString(43))).clickOnItem(0);
		Play.run(500);
		page = Play.webView();
		assertTrue("no transfer page; the game shows:\n" + Play.describe(), page != null && shadowOf(page).getLastLoadedUrl().startsWith(GameUrls.getMigrationUrl()));
		Play.buttons(ShadowDialog.getLatestDialog()).get(0).performClick();
		RequestQueue.getInstance().request(16, null);
		answer(AlertDialog.BUTTON_POSITIVE, bridge.getMenuString(40));
		shadowOf(answer(0, bridge.getMenuString(43))).clickOnItem(1);
		answer(AlertDialog.BUTTON_NEGATIVE, bridge.getMenuString(51));
		answer(AlertDialog.BUTTON_POSITIVE, bridge.getMenuString(55));
		AlertDialog shown = answer(0, bridge.getMenuString(58));
		String title = shadowOf(shown).getTitle().toString();
		String code = title.substring(bridge.getMenuString(58).length());
		assertTrue("no code issued: " + title, code.length() > 0);
		answer(AlertDialog.BUTTON_POSITIVE, title);
		RequestQueue.getInstance().request(16, null);
		answer(AlertDialog.BUTTON_POSITIVE, bridge.getMenuString(40));
		shadowOf(answer(0, bridge.getMenuString(43))).clickOnItem(1);
		answer(AlertDialog.BUTTON_NEGATIVE, bridge.getMenuString(51));
		answer(AlertDialog.BUTTON_NEGATIVE, bridge.getMenuString(55));
		shown = answer(0, bridge.getMenuString(62));
		Play.editText(shown.getWindow().getDecorView()).setText(code);
		shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		answer(AlertDialog.BUTTON_NEGATIVE, bridge.getMenuString(65));
		answer(0, bridge.getMenuString(69));
	}

	/** Presses the exit button of the web page shown. */
	private static void exit(android.view.View view) {
		if (view instanceof android.widget.Button && shadowOf(view).getOnClickListener() instanceof ExitClickListener) {
			view.performClick();
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				exit(((android.view.ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Talks to the field's NPC of that label, as PcSelector does when ENTER selects it. */
	private static void talk(String label) throws InterruptedException {
		for (int i = 0; i < NpcSet.instance.size(); i++) {
			Creature npc = NpcSet.instance.get(i);
			if (npc instanceof NpcBehavior && npc.label.equals(label)) {
				GameLoop.instance.currentScene.steps.addStep(new GameStep() {
					boolean done;

					public void update(GameLoop loop) {
						if (!done) {
							done = true;
							BattleUtils.tryTalk(loop, npc);
						}
					}

					public void dispose() {
					}
				});
			}
		}
		Play.run(1500);
	}

	/**
	 * Waits for the game's dialog whose title or message starts so, then presses its button (none
	 * for 0) and returns it.
	 */
	private static AlertDialog answer(int button, String title) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		Dialog shown = ShadowDialog.getLatestDialog();
		while (!(shown instanceof AlertDialog && shown.isShowing() && (String.valueOf(shadowOf((AlertDialog) shown).getTitle()).startsWith(title)
				|| String.valueOf(shadowOf((AlertDialog) shown).getMessage()).startsWith(title)))) {
			if (System.currentTimeMillis() > end) {
				fail("no dialog \"" + title + "\"; the game shows:\n" + Play.describe());
			}
			Play.run(200);
			shown = ShadowDialog.getLatestDialog();
		}
		if (button != 0) {
			((AlertDialog) shown).getButton(button).performClick();
			Play.run(200);
		}
		return (AlertDialog) shown;
	}

	/** The touch:X:Y at which Play lists the touch button of this label. */
	private static String at(String label) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[" + label + " (touch:\\d+:\\d+)\\]").matcher(Play.touchButtons());
		assertTrue("no touch button " + label + "; the game shows:\n" + Play.describe(), m.find());
		return m.group(1);
	}

	/** Touches the touch button that Play lists under this label. */
	private void tap(String label) throws InterruptedException {
		Play.tap(controller.get(), label);
	}

	/** Gives Play's steps (its words for keys, talk:N, wait:MS), each followed by 1.5 s. */
	private void steps(String keys) throws InterruptedException {
		for (String step : keys.split(" ")) {
			long ms = Play.give(controller.get(), step);
			Play.run(ms >= 0 ? ms : 1500);
		}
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
