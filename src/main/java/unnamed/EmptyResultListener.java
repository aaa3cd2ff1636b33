package unnamed;

import java.util.HashMap;

public class EmptyResultListener implements ReceiptListener {
	HashMap values = new HashMap();

	@Override
	public void onReceipt(int key, String str) {
	}
}
