/*
 * Sends a receipt to the server through a CoinRegisterTask on its own thread and blocks on a latch
 * until it finishes, then returns the notification ids the task stored. URL, account, token,
 * product and listener settings are plain fields that the task reads.
 */
package unnamed;

import java.util.concurrent.CountDownLatch;

public class ReceiptRegistrar extends ResultParser
{
	protected String baseUrl;
	protected String accountId;
	protected String publicKey;
	protected String accountToken;
	protected ReceiptListener listener;
	protected String[] notificationIds;

	public void setBaseUrl(String newValue)
	{
		baseUrl = newValue;
	}

	public void setListener(ReceiptListener newListener)
	{
		listener = newListener;
	}

	public void setAccountId(String newValue)
	{
		accountId = newValue;
	}

	public void setAccountToken(String newValue)
	{
		accountToken = newValue;
	}

	public void setPublicKey(String newValue)
	{
		this.publicKey = newValue;
	}

	@Override
	public String[] parseResponse(int startId, String receiptData, String signature)
	{
		final Throwable[] thread_error = { null };
		// Reset first so that a failed request returns an empty array, not ids left from an
		// earlier call.
		notificationIds = new String[]{};
		try {
			CountDownLatch latch = new CountDownLatch(1);
			new Thread(new CoinRegisterTask(this, signature, receiptData, thread_error, latch)).start();
			// Awaiting the latch also makes the task's write of notificationIds visible to this
			// thread.
			latch.await();
		} catch (Exception e) {
			thread_error[0] = e;
		}
		if (thread_error[0] != null) {
			int errorCode = -2147483645;
			String result = PlatformBridge.getErrorText(errorCode);
			String message = (thread_error[0] != null) ? "\n" + PlatformBridge.formatException(thread_error[0]) : "";
			GameLoop.logError(result + message);
		}
		return notificationIds;
	}
}
