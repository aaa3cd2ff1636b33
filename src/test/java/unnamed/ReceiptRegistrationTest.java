package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/** The game server's answers to a receipt decide which purchases are done with and which are kept. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptRegistrationTest {
	static final String RECEIPT = "{\"orderId\":\"o1\",\"productId\":\"coin_100\",\"purchaseToken\":\"t1\"}";

	private ReceiptServer server;
	private ActivityController<GameActivity> game;
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		server = new ReceiptServer();
	}

	@After
	public void tearDown() throws InterruptedException {
		if (game != null) {
			Play.stop(game);
		}
		server.close();
	}

	@Test
	public void registrarConfirmsOnlyReceiptsRegisteredOrDroppedByTheServer() {
		server.replies.add("{\"receipt_result\":[{\"notification_id\":\"n1\",\"result_code\":0},"
				+ "{\"notification_id\":\"n2\",\"result_code\":40001},{\"notification_id\":\"n3\",\"result_code\":10001}]}");
		ReceiptRegistrar registrar = new ReceiptRegistrar();
		registrar.setBaseUrl(server.url());
		registrar.setPublicKey("coin_100");
		registrar.setListener((code, id) -> heard.add(code + ":" + id));

		assertArrayEquals(new String[] { "n1", "n2" }, registrar.parseResponse(1, RECEIPT, "c2lnbmVk"));
		assertEquals(Arrays.asList("0:coin_100", "40001:coin_100", "10001:coin_100"), heard);
	}

	@Test
	public void verifierRefusesAPurchaseTheServerFindsBadlySignedAndAcceptsARegisteredOne() throws Exception {
		PurchaseVerifier verifier = new PurchaseVerifier();
		verifier.setServerUrl(server.url());
		verifier.setListener((code, id) -> heard.add(code + ":" + id));
		Purchase purchase = new Purchase("inapp", RECEIPT, "bad+sig=");
		server.replies.add(ReceiptServer.result("n1", 10001));
		server.replies.add(ReceiptServer.result("n1", 0));

		startGame();
		List<Boolean> accepted = Collections.synchronizedList(new ArrayList<Boolean>());
		// As in the billing library, off the main thread; a refusal is told in the game's message window.
		Thread billing = new Thread(() -> {
			accepted.add(verifier.accept(purchase));
			accepted.add(verifier.accept(purchase));
		});
		billing.start();
		long end = System.currentTimeMillis() + 30000;
		while (billing.isAlive() && System.currentTimeMillis() < end) {
			runLooper(100);
			if (ChoiceWindow.current != null) {
				press(KeyEvent.KEYCODE_ENTER);
			}
		}
		billing.join(1000);

		assertEquals(Arrays.asList(false, true), accepted);
		assertEquals(Arrays.asList("10001:o1", "0:o1"), heard);
		assertTrue(server.requests.get(0).startsWith("/api/coinRegisterV3?platform_code=android"));
		assertTrue(server.requests.get(0).endsWith("&signature=bad%2Bsig%3D&receipt_data=" + URLEncoder.encode(RECEIPT, "UTF-8")));
	}

	/**
	 * Starts the game as Android does: the launcher activity brings the DoJa system up and runs
	 * the game, whose loop the verifier reports through; waits for its first scene.
	 */
	private void startGame() throws Exception {
		// A system left up by an earlier test of this JVM belongs to that test's activity.
		DojaSystem.instance = null;
		game = Play.start("url_set=gumma_test");
		long end = System.currentTimeMillis() + 60000;
		while (!(GameLoop.instance != null && GameLoop.instance.currentScene instanceof GameSession)) {
			assertTrue("the game did not come up", System.currentTimeMillis() < end);
			runLooper(200);
		}
	}

	/** Lets the game's threads run for ms while the main looper does the work they post to it. */
	private static void runLooper(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static void press(int code) throws InterruptedException {
		AndroidDrawer.current.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		runLooper(100);
		AndroidDrawer.current.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}
}
