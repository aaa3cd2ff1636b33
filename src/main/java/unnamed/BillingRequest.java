/*
 * Base for billing calls made over a bound billing service. A caller uses sendRequest, which first
 * tries runRequest. If no service connection is held, it binds and adds the request to the
 * service's pending list. runRequest calls the subclass's executeRequest and files the returned id
 * in the sent-request map so later replies can be matched to it. A remote failure clears the
 * shared static service connection.
 */
package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

import com.asobimo.ASPurchase.BillingService;
import com.asobimo.ASPurchase.Consts;

public abstract class BillingRequest {
    final BillingService service;
    private final int requestType;
    protected long requestId;

    public BillingRequest(BillingService service, int requestType) {
        this.service = service;
        this.requestType = requestType;
    }

    public int getRequestType() {
        return requestType;
    }

    /**
     * Every request bundle carries the method name, API version 2 and the caller's package name;
     * subclasses add their own keys on top.
     */
    protected Bundle makeRequestBundle(String method) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 2);
        request.putString("PACKAGE_NAME", service.getPackageName());
        return request;
    }

    protected abstract long executeRequest() throws RemoteException;

    protected void onResult(String resultCode, Bundle data) {
    }

    /**
     * Clearing the static connection makes the next runRequest return false, so sendRequest binds
     * again instead of reusing the failed binder.
     */
    protected void onRemoteException(RemoteException e) {
        BillingService.setService(null);
    }

    public void onResponseCode(Consts.ResponseCode responseCode) {
    }

    /**
     * Returns false only when the service is unreachable and binding also fails; a queued request
     * counts as success.
     */
    public boolean sendRequest() {
        boolean success = true;
        if (!runRequest()) {
            if (BillingService.bind(service))
                BillingService.getPendingRequests().add(this);
            else
                success = false;
        }
        return success;
    }

    public boolean runRequest() {
        if (BillingService.getService() != null)
            try {
                requestId = executeRequest();
                // Only ids of zero or more are stored in the sent-request map; a negative id
                // leaves the request untracked.
                if (requestId >= 0L)
                    BillingService.getSentRequests().put(requestId, this);
                // Returns true whenever executeRequest did not throw, whatever id came back.
                return true;
            }
            catch (RemoteException e) {
                onRemoteException(e);
            }
        return false;
    }
}
