package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchases through the store's in-app billing service. A bought item is kept in the purchase
 * database until the game server has registered it (the filter accepts it) and the store has
 * consumed it; resume delivers items that are still owned, so none is lost.
 */
public class InAppBilling {
    static final int REQUEST_CODE = 10001;

    Activity activity;
    Handler handler;
    InventoryService service;
    PurchaseFilter listener;
    boolean ready;
    String pendingItemType = "inapp";
    final PurchaseDatabase database = new PurchaseDatabase();

    public void init(Activity activity, String key) {
        this.activity = activity;
        this.handler = new Handler(Looper.getMainLooper());
        this.service = new InventoryService(activity, key);
        this.service.startSetup(this.handler, new InventoryListener() {
            public void onInventory(BillingResult result, Inventory inventory) {
                ready = result.isSuccess();
                if (ready) {
                    resume();
                } else {
                    GameLoop.logError(result.toString());
                }
            }
        });
    }

    public void setListener(PurchaseFilter listener) {
        this.listener = listener;
    }

    /**
     * Shows the store's purchase screen; its answer comes to handleResult.
     */
    public void requestPurchase(String productId, String itemType, String payload) {
        if (!this.ready) {
            GameLoop.logError(PlatformBridge.getErrorText(-2147483645));
            return;
        }
        try {
            PendingIntent intent = this.service.getBuyIntent(productId, itemType, payload);
            this.pendingItemType = itemType;
            this.activity.startIntentSenderForResult(intent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            GameLoop.logError(PlatformBridge.formatException(e));
        }
    }

    /**
     * True when the result belonged to a purchase screen. A purchase with a valid signature is
     * stored and delivered.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", 0) == 0) {
            String signedData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (signedData != null && signature != null && this.service.verify(signedData, signature)) {
                try {
                    Purchase purchase = new Purchase(this.pendingItemType, signedData, signature);
                    this.database.savePurchase(this.activity, purchase);
                    List purchases = new ArrayList();
                    purchases.add(purchase);
                    deliver(purchases);
                } catch (Exception e) {
                    GameLoop.logError(PlatformBridge.formatException(e));
                }
            }
        }
        return true;
    }

    /**
     * Delivers what the account still owns, and forgets stored purchases the store has consumed.
     */
    public void resume() {
        if (!this.ready) {
            return;
        }
        try {
            this.service.queryInventoryAsync(false, null, new InventoryListener() {
                public void onInventory(BillingResult result, Inventory inventory) {
                    if (inventory == null) {
                        return;
                    }
                    Purchase stored = database.loadPurchase(activity);
                    if (stored != null && inventory.getPurchase(stored.getSku()) == null) {
                        database.removePurchase(activity, stored);
                    }
                    deliver(inventory.getAllPurchases());
                }
            }, this.handler);
        } catch (IllegalStateException e) {
            // Another operation runs; the next resume delivers.
        }
    }

    /**
     * Lets the filter register each purchase with the server (off the main thread, as it waits
     * for the network), then consumes the accepted ones.
     */
    void deliver(final List purchases) {
        if (purchases.isEmpty() || this.listener == null) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                final List accepted = new ArrayList();
                for (Object purchase : purchases) {
                    if (listener.accept((Purchase) purchase)) {
                        accepted.add(purchase);
                    }
                }
                if (!accepted.isEmpty()) {
                    handler.post(new Runnable() {
                        public void run() {
                            consume(accepted);
                        }
                    });
                }
            }
        }).start();
    }

    void consume(List purchases) {
        try {
            this.service.beginAsync();
        } catch (IllegalStateException e) {
            return;
        }
        new Thread(new ConsumeTask(this.service, purchases, null, this.handler, new BatchConsumeListener() {
            public void onBatchConsume(List purchases, List results) {
                for (int i = 0; i < purchases.size(); i++) {
                    if (((BillingResult) results.get(i)).isSuccess()) {
                        database.removePurchase(activity, (Purchase) purchases.get(i));
                    }
                }
            }
        })).start();
    }

    public void dispose() {
        if (this.service != null) {
            this.service.release();
            this.service = null;
        }
        this.ready = false;
    }
}
