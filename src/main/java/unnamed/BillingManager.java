/*
 * Entry point for in-app purchases that can run two billing back ends, chosen by bits of envMode
 * in initialize. Bit 4 builds an InAppBilling whose purchases are checked by a PurchaseVerifier.
 * Bit 2 builds a started BillingService whose receipts go to a ReceiptRegistrar, with a
 * BillingObserver as BillingRouter's dispatcher. Account id, token and listener are forwarded only
 * to the verifier and registrar that exist, so initialize must run first or those values are
 * dropped.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.asobimo.ASPurchase.BillingService;

import java.math.BigInteger;
import java.security.SecureRandom;

public class BillingManager
{

	private static BillingManager instance;
	private BillingService billingService = null;
	private BillingObserver billingObserver = null;
	private ReceiptRegistrar receiptRegistrar = null;
	private InAppBilling inAppBilling = null;
	private PurchaseVerifier purchaseVerifier = null;
	private String userId = null;

	private BillingManager()
	{
		
	}
	
	/**
	 * Builds the id sent with an InAppBilling purchase: with fromUserId it is the user id plus the
	 * time in ms, e.g. "u7_123456", and a null user id gives a "null_" prefix; otherwise 130
	 * random bits are written in base 32, at most 26 characters.
	 */
	private String newRequestId(boolean fromUserId) {
		String id;
		if (fromUserId) {
			id = userId + "_" + System.currentTimeMillis();
		}
		else {
			SecureRandom rand = new SecureRandom();
			id = new BigInteger(130, rand).toString(32);
		}
		return id;
	}
	
	public static synchronized BillingManager getInstance()
	{
		if (instance == null)
		{
			instance = new BillingManager();
		}

		return instance;
	}
	public void initialize(Activity activity, String destination, String key, int envMode, Handler handler)
	{
		if ((envMode & 4) != 0) {
			inAppBilling = new InAppBilling();
			purchaseVerifier = new PurchaseVerifier();
			inAppBilling.init(activity, key);
			inAppBilling.setListener(purchaseVerifier);
			purchaseVerifier.setServerUrl(destination);
		}
		
		if ((envMode & 2) != 0) {
			billingObserver = new BillingObserver(activity, handler);
			receiptRegistrar = new ReceiptRegistrar();
			billingService = new BillingService();
			receiptRegistrar.setBaseUrl(destination);
			billingService.setup(activity, handler, receiptRegistrar);
			BillingRouter.setDispatcher(billingObserver);
			billingService.start();
		}
	}

	/**
	 * sku must look like "productId:kind", e.g. "gem10:subscription_payment" is bought as "subs"
	 * and any other kind as "inapp"; without a colon indexOf gives -1 and substring throws.
	 */
	public void purchase(String sku)
	{
		int index = sku.indexOf(":");
		String productId = sku.substring(0, index);
		boolean isSubs = sku.substring(index + 1).equals("subscription_payment");
		
		// When both back ends are enabled, only InAppBilling is used.
		if (inAppBilling != null) {
			String type = isSubs ? "subs" : "inapp";
			String reqId = newRequestId(true);
			inAppBilling.requestPurchase(productId, type, reqId);
		} else if (billingService != null) {
			String type = isSubs ? "subs" : "inapp";
			// The product id is stored as the registrar's publicKey, which its coin register task
			// passes to the listener with each result.
			receiptRegistrar.setPublicKey(productId);
			billingService.requestPurchase(productId, type, "");
		}

	}

	public void setListener(ReceiptListener listener)
	{
		if (receiptRegistrar != null) {
			receiptRegistrar.setListener(listener);
		}
		if (purchaseVerifier != null) {
			purchaseVerifier.setListener(listener);
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return (inAppBilling != null) ? inAppBilling.handleResult(requestCode, resultCode, data) : false;
	}

	/**
	 * Only the two back ends are released; afterwards purchase and resume do nothing and
	 * onActivityResult returns false, while the verifier and registrar still take settings.
	 */
	public void dispose()
	{
		if (billingService != null) {
			billingService.dispose();
			billingService = null;
		}

		if (inAppBilling != null) {
			inAppBilling.dispose();
			inAppBilling = null;
		}
	}

	public void setUserId(String id)
	{
		this.userId = id;
		if (receiptRegistrar != null) receiptRegistrar.setAccountId(id);
		if (purchaseVerifier != null) purchaseVerifier.setAccountId(id);
	}

	public void resume()
	{
		if (billingService != null) {
			billingService.resume();
		}
		if (inAppBilling != null) {
			inAppBilling.resume();
		}
	}
	
	public void setToken(String token)
	{
		if (receiptRegistrar != null) receiptRegistrar.setAccountToken(token);
		if (purchaseVerifier != null) purchaseVerifier.setAccountToken(token);
	}
}
