/*
 * Stand-in for com.asobimo.ASPurchase.BillingService, the in-app billing library's service. No
 * market is reachable from this build: the stand-in's market answers every request with
 * RESULT_BILLING_UNAVAILABLE, so nothing is ever bought (unpaid).
 */
package com.asobimo.ASPurchase;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.LinkedList;

import unnamed.BillingRequest;
import unnamed.BillingRetryRunnable;
import unnamed.BillingRouter;
import unnamed.CheckBillingSupportedRequest;
import unnamed.PurchaseStateHelper;
import unnamed.ReceiptRegistrar;

public class BillingService extends Service {
	/** The market's side of the connection. */
	public interface MarketService {
		Bundle sendRequest(Bundle request) throws RemoteException;
	}

	/** The only market there is here: billing is unavailable, whatever is asked. */
	static class UnpaidMarket implements MarketService {
		public Bundle sendRequest(Bundle request) {
			Bundle response = new Bundle();
			response.putInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal());
			response.putLong("REQUEST_ID", Consts.NO_REQUEST_ID);
			return response;
		}
	}

	private static MarketService service;
	private static final LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();
	private static final HashMap<Long, BillingRequest> sentRequests = new HashMap<Long, BillingRequest>();

	private Context context;
	private Handler handler;
	private ReceiptRegistrar registrar;
	private int retryCount;

	public static MarketService getService() {
		return service;
	}

	public static void setService(MarketService market) {
		service = market;
	}

	public static LinkedList<BillingRequest> getPendingRequests() {
		return pendingRequests;
	}

	public static HashMap<Long, BillingRequest> getSentRequests() {
		return sentRequests;
	}

	public static int getRetryCount(BillingService billingService) {
		return billingService.retryCount;
	}

	public static void setRetryCount(BillingService billingService, int count) {
		billingService.retryCount = count;
	}

	public static Handler getHandler(BillingService billingService) {
		return billingService.handler;
	}

	/**
	 * Connects to the market; the requests queued meanwhile run once the connection is up.
	 */
	public static boolean bind(final BillingService billingService) {
		service = new UnpaidMarket();
		billingService.handler.post(new Runnable() {
			public void run() {
				while (!pendingRequests.isEmpty()) {
					pendingRequests.removeFirst().runRequest();
				}
			}
		});
		return true;
	}

	public void setup(Activity activity, Handler handler, ReceiptRegistrar registrar) {
		this.context = activity;
		attachBaseContext(activity);
		this.handler = handler;
		this.registrar = registrar;
	}

	/** Asks whether billing is supported and delivers purchases stored from earlier runs. */
	public void start() {
		new CheckBillingSupportedRequest(this, null).sendRequest();
		handler.post(new BillingRetryRunnable(this, this));
	}

	/**
	 * Sends a purchase request. The market refuses it, and the refusal goes to the listener.
	 */
	public void requestPurchase(final String productId, final String itemType, final String payload) {
		new BillingRequest(this, 1) {
			protected long executeRequest() throws RemoteException {
				Bundle request = makeRequestBundle("REQUEST_PURCHASE");
				request.putString("ITEM_ID", productId);
				request.putString("ITEM_TYPE", itemType);
				request.putString("DEVELOPER_PAYLOAD", payload);
				Bundle response = getService().sendRequest(request);
				Consts.ResponseCode code = Consts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
				BillingRouter.postPurchaseResult(context, null, code);
				return response.getLong("REQUEST_ID", Consts.NO_REQUEST_ID);
			}
		}.sendRequest();
	}

	/**
	 * A purchase state notification: registers the receipt, then forgets the stored copy once the
	 * server has confirmed it; otherwise it stays stored for the next retry.
	 */
	public void onPurchaseStateChanged(int startId, String signedData, String signature) {
		if (registrar.parseResponse(startId, signedData, signature).length > 0)
			PurchaseStateHelper.deletePurchaseState(context, signedData);
	}

	public void resume() {
		handler.post(new BillingRetryRunnable(this, this));
	}

	public void dispose() {
		handler.removeCallbacksAndMessages(null);
		service = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
