/*
 * Implements ReceiptListener, but its onResult does nothing with the key or string it receives.
 */
package unnamed;

import java.util.HashMap;

public class EmptyResultListener implements ReceiptListener {
	HashMap values = new HashMap();

	@Override
	public void onResult(int key, String str) {
	}
}
