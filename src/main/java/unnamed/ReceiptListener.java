package unnamed;

/**
 * Told the server's result code for each receipt it registered, with the receipt's order id.
 */
public interface ReceiptListener {
	void onResult(int resultCode, String orderId);
}
