/*
 * Purchase filter that accepts a Purchase only when the server's reply holds a clearing code.
 * accept runs a CoinRegisterV3Task on a new thread and joins it, so the caller blocks until the
 * reply arrives. An error, or a reply with no matching entry, is logged with the fixed error text
 * and any formatted exception, and the purchase is rejected.
 */
package unnamed;

public class PurchaseVerifier implements PurchaseFilter
{
	protected String serverUrl = null;
	protected String accountId = null;
	protected String accountToken = null;
	protected ReceiptListener listener = null;

	public void setServerUrl(String value)
	{
		serverUrl = value;
	}

	public void setAccountId(String value)
	{
		accountId = value;
	}

	public void setAccountToken(String value)
	{
		accountToken = value;
	}
	
	public void setListener(ReceiptListener value)
	{
		listener = value;
	}

	@Override
	public boolean accept(Purchase purchase)
	{
		final boolean[] result = { false };
		final Throwable[] thread_error = { null };
		try {
			Thread t = new Thread(new CoinRegisterV3Task(this, purchase, result, thread_error));
			t.start();
			t.join();
		} catch (Exception e) {
			thread_error[0] = e;
		}
		if ((thread_error[0] != null) || (result[0] == false)) {
			int errorCode = -2147483645;
			String errorMessage = PlatformBridge.getErrorText(errorCode);
			String message = (thread_error[0] != null) ? "\n" + PlatformBridge.formatException(thread_error[0]) : "";
			GameLoop.logError(errorMessage + message);
		}
		return result[0];
	}
}
