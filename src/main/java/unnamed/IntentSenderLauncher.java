/*
 * Launches billing PendingIntents from an activity and receives purchase and support-check
 * outcomes through two abstract callbacks. The constructor looks up the activity's five-argument
 * startIntentSender once, by reflection. launchIntentSender uses that method when it was found and
 * otherwise falls back to PendingIntent.send with the activity as context. Errors in either path
 * are swallowed, so a failed launch has no visible result here.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.asobimo.ASPurchase.Consts;

import java.lang.reflect.Method;

public abstract class IntentSenderLauncher
{
    private final Activity activity;
    private final Handler handler;
    private Method startIntentSenderMethod;
    /**
     * One argument array is shared and refilled on every launch.
     */
    private Object[] intentSenderArgs;
    /**
     * Parameter types of startIntentSender: IntentSender, fill-in Intent, flags mask, flags values
     * and extra flags.
     */
    private static final Class[] intentSenderParamTypes = {IntentSender.class, Intent.class, int.class, int.class, int.class};

    public IntentSenderLauncher(Activity activity, Handler handler)
    {
        this.intentSenderArgs = new Object[5];

        this.activity = activity;
        this.handler = handler;

        findStartIntentSender();
    }

    private void findStartIntentSender()
    {
        try {
            startIntentSenderMethod = activity.getClass().getMethod("startIntentSender", intentSenderParamTypes);
        } catch (SecurityException e) {
            // If the lookup fails, the method stays null and every launch takes the PendingIntent
            // path.
            startIntentSenderMethod = null;
        } catch (NoSuchMethodException e) {
            startIntentSenderMethod = null;
        }
    }

    void launchIntentSender(PendingIntent pendingIntent, Intent fillIntent)
    {
        if (startIntentSenderMethod != null) {
            try {
                intentSenderArgs[0] = pendingIntent.getIntentSender();
                intentSenderArgs[1] = fillIntent;
                // Zero flags mask, flag values and extra flags, so the fill-in intent changes no
                // flags.
                intentSenderArgs[2] = 0;
                intentSenderArgs[3] = Integer.valueOf(0);
                intentSenderArgs[4] = Integer.valueOf(0);
                startIntentSenderMethod.invoke(activity, intentSenderArgs);
            }
            catch (Exception ignored) {
                //Ignored
            }
        }
        else {
            try {
                // Sent with request code 0 and the fill-in intent; a cancelled intent is ignored.
                pendingIntent.send(activity, 0, fillIntent);
            } catch (PendingIntent.CanceledException e) { /* Ignored */ }
        }
    }

    public abstract void onPurchaseFinished(PurchaseInfo purchaseInfo, Consts.ResponseCode code);

    public abstract void onBillingChecked(boolean status);
}
