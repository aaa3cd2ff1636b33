/*
 * Stand-in for com.asobimo.ASPurchase.Consts, the constants of the in-app billing library: the
 * market's response codes (in the order the market numbers them) and the id of a request that
 * has none.
 */
package com.asobimo.ASPurchase;

public class Consts {
	public static final long NO_REQUEST_ID = -1L;

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}
}
