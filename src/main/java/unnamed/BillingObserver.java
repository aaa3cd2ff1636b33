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
	}
}
