/*
 * Remote-call contract for a billing service in which every method takes an API version and a
 * package name. Support checks and consumption return int codes, purchase and extras requests
 * return Bundles, and each call can throw RemoteException across the binder.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface BillingServiceInterface extends IInterface {

    public int checkBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    public Bundle requestPurchase(int apiVersion, String packageName, String productId, String developerPayload) throws RemoteException;

    public Bundle requestPurchaseOfType(int apiVersion, String packageName, String productId, String type, String developerPayload) throws RemoteException;

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    public Bundle requestWithExtras(int apiVersion, String packageName, String continuationToken, Bundle extras) throws RemoteException;
}
