package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The character menu's Guild, played with README's keys: a guild made with a name comes back in
 * the save's reply (PlayerStatus.phase, the guild, and jobId, its master: the character), its
 * members tab and board open from the tabs, and a post written on the board is listed.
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
}
