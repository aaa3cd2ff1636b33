/*
 * Callbacks the web panel uses to hand shop and payment requests to the host code.
 */
package unnamed;

import android.webkit.WebView;

public interface WebActionListener {
	public void onShopRequest(WebView webView, String payUrl);
	public void onPaymentRequest(WebView webView, String url);
}
