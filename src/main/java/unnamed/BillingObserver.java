package unnamed;

import android.app.Activity;
import android.os.Handler;

import com.asobimo.ASPurchase.Consts;

public class BillingObserver extends IntentSenderLauncher
{
	public BillingObserver(Activity activity, Handler handler)
	{
		super(activity, handler);
	}


	@Override
	public void onBillingChecked(boolean param)
	{
	}

	@Override
	public void onPurchaseFinished(PurchaseInfo param1, Consts.ResponseCode param2)
	{
		// A purchase the market refused adds no coins, and the player is told so. The alert waits
		// for its answer, which comes on this (the main) thread, so it is shown from another.
		if (param2 != Consts.ResponseCode.RESULT_OK) {
			new Thread(new Runnable() {
				public void run() {
					ErrorReporter.show(PlatformBridge.getErrorText(-2147483645));
				}
			}).start();
		}
	}
}
