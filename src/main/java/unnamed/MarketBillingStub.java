/*
 * Server-side binder base for the billing interface. asInterface turns an IBinder into the
 * interface. It returns the same-process object when the descriptor lookup finds one and otherwise
 * wraps the binder in a MarketBillingProxy; a null binder gives null. onTransact answers the
 * descriptor query with the descriptor string. It decodes transaction 1 into a Bundle, calls
 * sendRequest and writes the reply Bundle back, and passes other codes to Binder.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class MarketBillingStub extends Binder implements IMarketBillingService {

    public static IMarketBillingService asInterface(IBinder binder) {
        IMarketBillingService service;

        if (binder == null) {
            service = null;
        }
        else {
            // The same descriptor string keys this local lookup, the descriptor reply and the
            // enforceInterface check below, so all three must match.
            IInterface iface = binder.queryLocalInterface("com.android.vending.billing.IMarketBillingService");
            if ((iface == null) || (!(iface instanceof IMarketBillingService)))
                return new MarketBillingProxy(binder);
            service = (IMarketBillingService) iface;
        }

        return service;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = true;
        switch (code) {
            default:
                handled = super.onTransact(code, data, reply, flags);
                break;
            case 1598968902:
                reply.writeString("com.android.vending.billing.IMarketBillingService");
                break;
            case 1:
            {
                data.enforceInterface("com.android.vending.billing.IMarketBillingService");
                Bundle request;
                // A leading int of 0 marks a null Bundle and any other value means a Bundle
                // follows; the reply uses the same 0/1 marker.
                if (data.readInt() != 0) {
                    request = Bundle.CREATOR.createFromParcel(data);
                } else {
                    request = null;
                }

                Bundle response = sendRequest(request);
                // The no-exception header is written before the result so the reply starts with
                // its status.
                reply.writeNoException();
                if (response == null) {
                    reply.writeInt(0);
                }
                else {
                    reply.writeInt(1);
                    response.writeToParcel(reply, 1);
                }
                break;
            }
        }

        return handled;
    }
}
