/*
 * Checks that PurchaseDatabase, given Robolectric's application context, keeps purchases by order
 * and returns the oldest one still stored until each is removed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bought purchases wait in the purchase database until they are consumed. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDatabaseTest {

	private static Purchase purchase(String orderId) throws Exception {
		// The two purchases built here differ only in orderId; product, token and signature are
		// the same.
		return new Purchase("inapp", "{\"orderId\":\"" + orderId + "\",\"productId\":\"coin_100\",\"purchaseToken\":\"t\"}", "sig");
	}

	@Test
	public void keepsEachPurchaseOnceAndLoadsTheOldestUntilRemoved() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PurchaseDatabase database = new PurchaseDatabase();
		Purchase first = purchase("o1");
		Purchase second = purchase("o2");

		assertTrue(database.savePurchase(context, first));
		// Saving the same purchase again returns false, so it is not queued twice.
		assertFalse(database.savePurchase(context, first));
		assertTrue(database.savePurchase(context, second));
		// Loading does not remove anything: it returns o1, the oldest, while o2 waits behind it.
		assertEquals("o1", database.loadPurchase(context).getOrderId());

		assertTrue(database.removePurchase(context, first));
		assertEquals("o2", database.loadPurchase(context).getOrderId());
		assertTrue(database.removePurchase(context, second));
		// With both removed, loadPurchase gives null.
		assertNull(database.loadPurchase(context));
	}
}
