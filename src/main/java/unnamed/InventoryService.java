/*
 * Talks to the store's billing service through a raw binder. startSetup binds the service and
 * checks support. transact packs arguments into a parcel, and callInt and callBundle unpack the
 * reply. The query, buy and consume calls turn a nonzero response code into a BillingException. A
 * purchase reaches an Inventory only when verify accepts its signature against the base64 public
 * key. beginAsync and dispose share one flag so that one asynchronous operation runs at a time.
 * release unbinds the service, and every transaction after it fails.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The store's in-app billing service (version 3), called through its binder. Purchases whose
 * signature does not match the application's public key are left out. Only one asynchronous
 * operation runs at a time; dispose ends it.
 */
public class InventoryService {
    /**
     * Written as the interface token at the head of every request parcel.
     */
    static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    static final int API_VERSION = 3;

    /**
     * The application context, so the binding is not tied to the activity passed in.
     */
    final Context context;
    final String publicKey;
    IBinder service;
    ServiceConnection connection;
    boolean disposed;
    /**
     * Only beginAsync sets it and only dispose clears it. Until dispose is called, every later
     * beginAsync throws.
     */
    boolean asyncInProgress;

    InventoryService(Context context, String publicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    /**
     * Binds the store's service; the listener gets the outcome on the handler's thread. Without a
     * store the result is 3 (billing unavailable).
     */
    void startSetup(final Handler handler, final InventoryListener listener) {
        this.connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Stored before the support check, because callInt goes through transact, which
                // refuses to run while service is null.
                service = binder;
                BillingResult result;
                try {
                    // A response of 0 means setup succeeded. Any other value is passed on
                    // unchanged as the result's code.
                    int response = callInt(1, new Object[] { API_VERSION, context.getPackageName(), "inapp" });
                    result = new BillingResult(response, response == 0 ? "Setup successful." : "Billing v3 not supported.");
                } catch (RemoteException e) {
                    result = new BillingResult(-1001, "RemoteException while setting up in-app billing.");
                }
                final BillingResult done = result;
                // Posted, so the listener runs on the handler's thread.
                handler.post(new Runnable() {
                    public void run() {
                        listener.onInventory(done, null);
                    }
                });
            }

            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            bound = this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // When binding fails or throws SecurityException, connection is cleared so release does
        // not unbind. The listener is then called directly on the caller's thread, not through the
        // handler.
        if (!bound) {
            this.connection = null;
            listener.onInventory(new BillingResult(3, "Billing service unavailable on device."), null);
        }
    }

    /**
     * The intent that shows the store's purchase screen.
     */
    PendingIntent getBuyIntent(String sku, String itemType, String payload) throws BillingException {
        Bundle bundle = callBundle(3, new Object[] { API_VERSION, this.context.getPackageName(), sku, itemType, payload });
        int response = bundle.getInt("RESPONSE_CODE");
        // The service's nonzero code becomes the exception's code.
        if (response != 0) {
            throw new BillingException(response, "Unable to buy item " + sku);
        }
        return (PendingIntent) bundle.getParcelable("BUY_INTENT");
    }

    /**
     * The purchases the account owns, and with querySkuDetails the details of those and of the
     * given further product ids.
     */
    public Inventory queryInventory(boolean querySkuDetails, List moreSkus) throws BillingException {
        Inventory inventory = new Inventory();
        queryPurchases(inventory, "inapp");
        if (querySkuDetails) {
            // The owned product ids merged with moreSkus, without duplicates: owned [a] and more
            // [a, b] give [a, b].
            ArrayList skus = new ArrayList(inventory.getProductIdsByType("inapp"));
            if (moreSkus != null) {
                for (Object sku : moreSkus) {
                    if (!skus.contains(sku)) {
                        skus.add(sku);
                    }
                }
            }
            querySkuDetails(inventory, "inapp", skus);
        }
        return inventory;
    }

    void queryPurchases(Inventory inventory, String itemType) throws BillingException {
        // The first page is asked for with a null token. Each reply's continuation token asks for
        // the next page, until the token is null or empty.
        String token = null;
        do {
            Bundle owned = callBundle(4, new Object[] { API_VERSION, this.context.getPackageName(), itemType, token });
            int response = owned.getInt("RESPONSE_CODE");
            if (response != 0) {
                throw new BillingException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; data != null && i < data.size(); i++) {
                // The signature list runs in parallel with the data list. A purchase that fails
                // verify is skipped silently, but one that fails to parse aborts the whole query
                // with -1002.
                if (verify(data.get(i), signatures.get(i))) {
                    try {
                        inventory.addPurchase(new Purchase(itemType, data.get(i), signatures.get(i)));
                    } catch (JSONException e) {
                        throw new BillingException(-1002, "Error parsing JSON response while refreshing inventory.");
                    }
                }
            }
            token = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (token != null && token.length() > 0);
    }

    void querySkuDetails(Inventory inventory, String itemType, List skus) throws BillingException {
        // With no ids the service is not called and the inventory keeps no details.
        if (skus.isEmpty()) {
            return;
        }
        Bundle request = new Bundle();
        // The ids travel inside a Bundle, which transact writes after a marker int.
        request.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = callBundle(2, new Object[] { API_VERSION, this.context.getPackageName(), itemType, request });
        int response = details.getInt("RESPONSE_CODE");
        if (response != 0) {
            throw new BillingException(response, "Error refreshing inventory (querying prices of items).");
        }
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        for (int i = 0; list != null && i < list.size(); i++) {
            try {
                inventory.addSkuDetails(new SkuDetails(itemType, list.get(i)));
            } catch (JSONException e) {
                throw new BillingException(-1002, "Error parsing JSON response while refreshing inventory.");
            }
        }
    }

    /**
     * Uses up a bought item so that it can be bought again.
     */
    public void consume(Purchase purchase) throws BillingException {
        String token = purchase.getToken();
        // Checked before any call, giving -1007.
        if (token == null || token.length() == 0) {
            throw new BillingException(-1007, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        int response;
        try {
            // RemoteException, including a service that is not connected, becomes -1001.
            response = callInt(5, new Object[] { API_VERSION, this.context.getPackageName(), token });
        } catch (RemoteException e) {
            throw new BillingException(-1001, "Remote exception while consuming. PurchaseInfo: " + purchase.getSku());
        }
        if (response != 0) {
            throw new BillingException(response, "Error consuming sku " + purchase.getSku());
        }
    }

    /**
     * Starts an inventory query in the background.
     */
    void queryInventoryAsync(boolean querySkuDetails, List skus, InventoryListener listener, Handler handler) {
        // Throws IllegalStateException while another operation runs, so no thread is started in
        // that case.
        beginAsync();
        new Thread(new InventoryRefreshTask(this, querySkuDetails, skus, listener, handler)).start();
    }

    /**
     * Synchronized, so that checking and setting the flag is one step and two threads cannot both
     * start.
     */
    synchronized void beginAsync() {
        if (this.asyncInProgress) {
            throw new IllegalStateException("Another billing operation is in progress.");
        }
        this.asyncInProgress = true;
    }

    /**
     * Ends the running asynchronous operation.
     */
    public synchronized void dispose() {
        this.asyncInProgress = false;
    }

    /**
     * Unbinds the service; no result is delivered after this.
     */
    void release() {
        // Set first, so transact refuses calls from now on, even if the service connects again.
        this.disposed = true;
        if (this.connection != null) {
            this.context.unbindService(this.connection);
            this.connection = null;
        }
        this.service = null;
    }

    /**
     * The data must be signed with the key of the application (SHA1withRSA, base64).
     */
    boolean verify(String signedData, String signature) {
        try {
            // The key is parsed on every call. Any failure, such as null text, bad base64, a bad
            // key or a bad signature, returns false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(this.publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    Parcel transact(int code, Object[] args) throws RemoteException {
        // Both the callers that return an int and those that return a Bundle see this as a
        // RemoteException.
        if (this.service == null || this.disposed) {
            throw new RemoteException("billing service not connected");
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            for (Object arg : args) {
                // Integers are written as ints. A Bundle follows a leading 1, which marks it
                // present. Anything else is written as a string, and a null string is written too,
                // as with the first page's continuation token.
                if (arg instanceof Integer) {
                    data.writeInt(((Integer) arg).intValue());
                } else if (arg instanceof Bundle) {
                    data.writeInt(1);
                    ((Bundle) arg).writeToParcel(data, 0);
                } else {
                    data.writeString((String) arg);
                }
            }
            this.service.transact(code, data, reply, 0);
            // Rethrows an exception that the service reported, before any result is read.
            reply.readException();
            // Returned unrecycled; callInt and callBundle recycle it.
            return reply;
        } catch (RemoteException e) {
            // On failure no caller gets the reply, so it is recycled here. data is recycled in
            // every case.
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    int callInt(int code, Object[] args) throws RemoteException {
        Parcel reply = transact(code, args);
        try {
            return reply.readInt();
        } finally {
            reply.recycle();
        }
    }

    Bundle callBundle(int code, Object[] args) throws BillingException {
        try {
            Parcel reply = transact(code, args);
            try {
                // A nonzero leading int means a Bundle follows. Zero yields an empty Bundle.
                return (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : new Bundle();
            } finally {
                reply.recycle();
            }
        } catch (RemoteException e) {
            // Maps to -1001, like a failed consume.
            throw new BillingException(-1001, "Remote exception while calling the billing service.");
        }
    }
}
