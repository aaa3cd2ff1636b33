/*
 * Tests that ConsumeTask and InventoryRefreshTask report failures through their listeners when the
 * InventoryService cannot reach the store. Each task posts its listener calls to a main-looper
 * handler, and the test idles the looper before comparing the collected strings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Consuming and inventory refresh when the store's service cannot be reached. */
@RunWith(RobolectricTestRunner.class)
public class BillingTasksTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Each listener appends a string to this list, so one list keeps the order of calls across all
	 * the listeners.
	 */
	private final List<String> heard = new ArrayList<String>();

	@Test
	public void consumeReportsEveryFailureInPurchaseOrderAndEndsTheOperation() throws Exception {
		InventoryService service = new InventoryService(context, "");
		Purchase unreachable = new Purchase("inapp", "{\"orderId\":\"o1\",\"productId\":\"coin_100\",\"purchaseToken\":\"t1\"}", "s");
		Purchase tokenless = new Purchase("inapp", "{\"orderId\":\"o2\",\"productId\":\"coin_500\"}", "s");
		// The task is run inside an asynchronous operation begun here; calling beginAsync again at
		// the end checks that the task ended that operation.
		service.beginAsync();

		// The per-purchase listener hears only the first failure, o1 with -1001, while the batch
		// listener gets one result for each purchase in order: -1001, then -1007 for the purchase
		// with no purchaseToken.
		new ConsumeTask(service, Arrays.asList(unreachable, tokenless),
				(purchase, result) -> heard.add("one " + purchase.getOrderId() + ":" + result.response), handler,
				(purchases, results) -> {
					for (Object result : results) {
						heard.add("batch " + ((BillingResult) result).response);
					}
				}).run();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("one o1:-1001", "batch -1001", "batch -1007"), heard);
		service.beginAsync();
	}

	@Test
	public void inventoryRefreshReportsTheFailureButNothingOnceReleased() {
		InventoryService service = new InventoryService(context, "");
		InventoryListener listener = (result, inventory) -> heard.add(result.response + ":" + inventory);

		// The refresh run before release reports -1001 with a null inventory; the one run after
		// release reports nothing, so only one entry is heard.
		new InventoryRefreshTask(service, false, null, listener, handler).run();
		service.release();
		new InventoryRefreshTask(service, false, null, listener, handler).run();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("-1001:null"), heard);
	}
}
