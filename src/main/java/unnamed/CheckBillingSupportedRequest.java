/*
 * Asks the bound billing service whether subscription billing is supported. It reports the yes/no
 * answer straight to BillingRouter within the same call instead of waiting for a later reply.
 */
package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

import com.asobimo.ASPurchase.BillingService;
import com.asobimo.ASPurchase.Consts;

public class CheckBillingSupportedRequest extends BillingRequest{
    final BillingService service2;

    private CheckBillingSupportedRequest(BillingService billingService) {
        super(billingService, -1);
        service2 = billingService;
    }

    /**
     * The second argument is ignored; this only delegates to the private constructor.
     */
    public CheckBillingSupportedRequest(BillingService s, CheckBillingSupportedRequest req) {
        this(s);
    }

    protected long executeRequest() throws RemoteException {
        boolean isSupported = true;
        Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
        request.putString("ITEM_TYPE", "subs");
        Bundle response = BillingService.getService().sendRequest(request);
        int responseCode = response.getInt("RESPONSE_CODE");

        // Any code other than the RESULT_OK ordinal counts as unsupported, error codes included.
        if (responseCode != Consts.ResponseCode.RESULT_OK.ordinal())
            isSupported = false;

        BillingRouter.postBillingSupported(isSupported);

        // The answer has already been delivered, so the Consts no-request value is returned
        // instead of a real id.
        return Consts.NO_REQUEST_ID;
    }
}
