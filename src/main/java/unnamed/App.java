package unnamed;

import android.app.Activity;
import android.content.Intent;

/**
 * The application as a whole.
 */
public class App {
    /**
     * Starts the application anew: the launch activity is started again and this one finished.
     */
    public static void restart() {
        final Activity activity = AndroidDojaSystem.activity;
        AndroidDojaSystem.postToMain(new Runnable() {
            @Override
            public void run() {
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                }
                activity.finish();
            }
        });
    }
}
