/*
 * Tests that drive BillingManager's coin purchase from start to finish under Robolectric, running
 * posted work by idling the main looper. Heard records what BillingRouter forwards, and PaidMarket
 * plays a market that accepts payment and stores a receipt row. ReceiptServer takes the
 * registration requests and answers with the replies queued on it. Shared static state is reset in
 * tearDown so that each test starts empty: the manager, the router's dispatcher, BillingService's
 * request lists and AndroidDojaSystem's activity and handler. A test sets the market service and
 * queues server replies before startAndListen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.asobimo.ASPurchase.BillingService;
import com.asobimo.ASPurchase.Consts;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Buying coins: BillingManager starts the billing service and sends the purchase as the game does. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobTest {
	/**
	 * The receipt that PaidMarket stores; the last test expects it, unchanged, at the end of the
	 * registration request's query.
	 */
	static final String RECEIPT = "{\"orderId\":\"o1\",\"productId\":\"coin_100\",\"purchaseToken\":\"t1\"}";

	/** Hears what BillingRouter passes on: the purchase outcomes and the billing check. */
	static class Heard extends IntentSenderLauncher {
		/**
		 * Response codes and booleans go into one list in the order they arrive, so a test can
		 * compare the whole sequence at once.
		 */
		final List<Object> events = new ArrayList<Object>();

		Heard(Activity activity, Handler handler) {
			super(activity, handler);
		}

		@Override
		public void onPurchaseFinished(PurchaseInfo purchaseInfo, Consts.ResponseCode code) {
			events.add(code);
		}

		@Override
		public void onBillingChecked(boolean status) {
			events.add(status);
		}
	}

	/** A market that takes payment: it answers OK and notifies the bought receipt, which the library stores. */
	static class PaidMarket implements BillingService.MarketService {
		final Activity activity;

		PaidMarket(Activity activity) {
			this.activity = activity;
		}

		public Bundle sendRequest(Bundle request) {
			// Only a purchase request stores a receipt row; any other request gets the same OK
			// reply and changes nothing.
			if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
				PurchaseStateHelper.insertPurchaseState(activity, 1, RECEIPT, "c2lnbmVk");
			}
			Bundle response = new Bundle();
			// The response code is sent as the enum's ordinal, not its name.
			response.putInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_OK.ordinal());
			response.putLong("REQUEST_ID", 1L);
			return response;
		}
	}

	private Activity activity;
	private Handler handler;
	private ReceiptServer server;
	private final BillingManager manager = BillingManager.getInstance();
	/**
	 * Synchronized because the listener may add results from a thread other than the test's.
	 */
	private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		// setup() takes the activity through its lifecycle to the resumed state before it is
		// handed to the billing code.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new Handler(Looper.getMainLooper());
		server = new ReceiptServer();
	}

	@After
	public void tearDown() {
		// Static state outlives each test, so it is cleared here; otherwise one test's dispatcher,
		// queued requests or alert handler would reach into the next.
		manager.dispose();
		BillingRouter.setDispatcher(null);
		BillingService.getPendingRequests().clear();
		BillingService.getSentRequests().clear();
		server.close();
		AndroidDojaSystem.activity = null;
		AndroidDojaSystem.handler = null;
	}

	private void startAndListen() {
		// The listener records each result as "code:id", for example "10001:coin_100".
		manager.initialize(activity, server.url(), "", 2, handler);
		manager.setUserId("u1");
		manager.setListener((code, id) -> results.add(code + ":" + id));
	}

	private int storedPurchaseStates() {
		// Counts the stored purchase rows; PaidMarket's purchase adds one, and a registered
		// purchase is expected to remove it.
		Cursor cursor = new PurchaseStateHelper(activity).getReadableDatabase().rawQuery("select * from purchasestatechanged_tbl", null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void unpaidMarketRefusesThePurchaseAndNothingIsRegistered() {
		startAndListen();
		Heard heard = new Heard(activity, handler);
		BillingRouter.setDispatcher(heard);

		manager.purchase("coin_100:inapp");
		// Runs the work posted to the main looper so that the dispatcher calls land before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE, false), heard.events);
		assertTrue(BillingService.getSentRequests().isEmpty());
		assertEquals(0, storedPurchaseStates());
		assertTrue(server.requests.isEmpty());
		assertTrue(results.isEmpty());
	}

	@Test
	public void refusedPurchaseIsToldToThePlayer() throws Exception {
		// The activity and the handler that the program's alerts are shown on, as the launcher sets them.
		AndroidDojaSystem.activity = activity;
		AndroidDojaSystem.handler = handler;
		PlatformBridge.applyLanguage();
		startAndListen();

		manager.purchase("coin_100:inapp");
		Dialog shown = null;
		// The alert shows up only after work off the main looper, so the test polls up to 200
		// times at 10 ms, about 2 seconds, idling the looper each round.
		for (int i = 0; i < 200 && shown == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			shown = ShadowDialog.getLatestDialog();
		}

		assertTrue("no message", shown instanceof AlertDialog);
		assertEquals("The coin purchase failed.\n(80000003)", shadowOf((AlertDialog) shown).getMessage().toString());
		assertTrue(results.isEmpty());
	}

	@Test
	public void paidPurchaseIsKeptUntilTheServerRegistersItThenConsumed() {
		// The first reply, 10001, keeps the purchase stored; the second, 0, lets it be consumed
		// once the delayed retry runs.
		BillingService.setService(new PaidMarket(activity));
		server.replies.add(ReceiptServer.result("n1", 10001));
		server.replies.add(ReceiptServer.result("n1", 0));
		startAndListen();
		Heard heard = new Heard(activity, handler);
		BillingRouter.setDispatcher(heard);

		manager.purchase("coin_100:inapp");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList((Object) Consts.ResponseCode.RESULT_OK), heard.events);
		assertEquals(Arrays.asList("10001:coin_100"), results);
		assertEquals(1, storedPurchaseStates());

		// Moves the looper's clock ahead a minute so that the delayed work runs and sends the
		// second registration request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

		assertEquals(Arrays.asList("10001:coin_100", "0:coin_100"), results);
		assertEquals(0, storedPurchaseStates());
		// Index 1 is the second request the server received, the one that carries the receipt.
		assertTrue(server.requests.get(1).startsWith("/api/coinRegister?platform_code=android&asobimo_id=u1"));
		assertTrue(server.requests.get(1).endsWith("&receipt_data=" + RECEIPT));
	}
}
