/*
 * Single-method billing binder interface: a request Bundle goes in and the service's reply Bundle
 * comes back.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Billing Service Interface
 */
public interface IMarketBillingService extends IInterface {
    public Bundle sendRequest(Bundle request) throws RemoteException;
}
