/*
 * Static relay from billing code to the single registered IntentSenderLauncher. Purchase-flow
 * intents, purchase results and the billing-supported answer are forwarded to it, and each call is
 * dropped while no launcher is set.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.asobimo.ASPurchase.Consts;

public class BillingRouter
{
    private static IntentSenderLauncher dispatcher;

    public static void startIntent(PendingIntent pendingIntent, Intent fillIntent) {
        if (dispatcher != null)
            dispatcher.launchIntentSender(pendingIntent, fillIntent);
    }

    /**
     * The context argument is not used; only the purchase info and code reach the launcher.
     */
    public static void postPurchaseResult(Context context, PurchaseInfo purchaseInfo, Consts.ResponseCode code) {
        if (dispatcher != null)
            dispatcher.onPurchaseFinished(purchaseInfo, code);
    }

    public static synchronized void setDispatcher(IntentSenderLauncher launcher) {
        dispatcher = launcher;
    }

    public static void postBillingSupported(boolean isSupported) {
        if (dispatcher != null)
            dispatcher.onBillingChecked(isSupported);
    }
}
