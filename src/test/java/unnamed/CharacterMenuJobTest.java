package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The menus played with README's keys. The character menu's Guild: a guild made with a name comes
 * back in the save's reply (PlayerStatus.phase, the guild, and jobId, its master: the character),
 * its members tab and board open from the tabs, and a post written on the board is listed. The
 * main menu's Post of the build that is not debuggable: its list (ItemListScreen) takes the
 * delivery box's gift into the bag. The debug menu: the patch, the item lists and the cores, by
 * the bundled item definitions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextCanvas.class)
public class CharacterMenuJobTest {
	static final String F = "touch:197:127 touch:234:150 touch:210:30 touch:158:110 touch:208:40 text:Ann ok touch:199:178"
			+ " touch:158:182 touch:234:150 touch:197:181 touch:210:30 touch:197:181 wait:3000",
			M = " SOFT1 RIGHT RIGHT RIGHT ENTER DOWN ENTER DOWN DOWN DOWN DOWN DOWN DOWN DOWN DOWN DOWN DOWN LEFT LEFT SOFT1 SOFT1 SOFT1",
			GUILD = " SOFT1 ENTER DOWN DOWN DOWN DOWN DOWN DOWN DOWN DOWN DOWN ENTER wait:1000 ENTER wait:1000 ENTER text:Knights ok wait:1000"
					+ " LEFT ENTER wait:2000 ENTER wait:1000 SOFT1 wait:1000 DOWN wait:300 DOWN wait:300 ENTER wait:1500 SOFT1 wait:500 UP ENTER wait:1500",
			POST = "ENTER text:Hello ok wait:500 LEFT ENTER wait:2000";

	private ActivityController<GameActivity> controller;

	/** Each test has a servers' stand-in of its own, whose account has no characters yet. */
	@Before
	public void newServer() throws java.io.IOException {
		System.setProperty("unnamed.server", new unnamed.server.GameServer(0).start().getAddress());
	}

	@After
	public void endGame() throws InterruptedException {
		if (controller != null) {
			Play.stop(controller);
		}
	}

	private void steps(String keys) throws InterruptedException {
		for (String step : keys.trim().split("\\s+")) {
			long ms = Play.give(controller.get(), step);
			Play.run(ms >= 0 ? ms : 1500);
		}
	}

	@Test
	public void aGuildMadeWithANameHasTheCharacterAsMasterAndItsBoardListsAPost() throws Exception {
		controller = Play.start("url_set=gumma_test");
		Play.run(8000);
		steps(F + M + GUILD);
		assertTrue("no guild in the save's reply; the game shows:\n" + Play.describe(), PlayerStatus.instance.phase != 0);
		assertEquals("the maker is not the guild's master", Player.instance.comboCount, PlayerStatus.instance.jobId);
		ShadowTextCanvas.take();
		steps(POST);
		List<String> drawn = ShadowTextCanvas.take();
		assertTrue("the board does not list the post: " + drawn, drawn.contains("Hello"));
	}

	/** Each ENTER on the list's row takes one of its three Potions; the emptied list says so. */
	@Test
	public void thePostListTakesTheGiftIntoTheBagOneAtATime() throws Exception {
		controller = Play.start("url_set=gumma_test");
		Play.run(8000);
		steps(F + M + " SOFT1 RIGHT RIGHT ENTER DOWN ENTER wait:3000");
		ShadowTextCanvas.take();
		steps("ENTER wait:3000 ENTER wait:2000 ENTER wait:3000 ENTER wait:2000 ENTER wait:3000");
		List<String> drawn = ShadowTextCanvas.take();
		assertEquals("the bag's Potions; the game shows:\n" + Play.describe(), 3, PlayerData.instance.container.countById(10001));
		assertTrue("no take or no empty list: " + drawn, drawn.contains("Took Potion.") && drawn.contains("Nothing has arrived."));
	}

	/**
	 * Load the patch, then Use patch skills: the patch's core skills follow the table's; Items
	 * 10000-19999 gives two Potions; Skill cores on the spell case names its cores.
	 */
	@Test
	public void theDebugMenuLoadsThePatchAndListsTheBundledItems() throws Exception {
		// dbg=1 gives the field its debug menu (the debuggable build's flag, which stays as the first
		// start of the process has it, would also change the other tests' post).
		controller = Play.start("url_set=gumma_test;dbg=1");
		Play.run(8000);
		steps(F + " APP wait:1000 UP UP ENTER wait:3000");
		int skills = SkillTable.base.size;
		steps("APP wait:1000" + " DOWN".repeat(13) + " ENTER wait:3000 ok wait:1000");
		assertEquals("the patch's core skills", skills + 2, SkillTable.base.size);
		assertEquals(1011, SkillTable.base.skills[skills + 1].wazaId);
		steps("APP wait:1000" + " DOWN".repeat(22) + " ENTER wait:2000 ENTER wait:1000 text:2 ok wait:3000 SOFT1 wait:1000");
		assertEquals("the bag's Potions; the game shows:\n" + Play.describe(), 2, PlayerData.instance.container.countById(10001));
		steps("APP wait:1000" + " UP".repeat(14) + " ENTER wait:2000 ENTER wait:2000");
		assertTrue(Play.describe(), Play.describe().contains("Fire core"));
	}
}
