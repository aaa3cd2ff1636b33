/*
 * Page client for the overlay web view. It keeps all navigation inside the view, shows the owner's
 * loading dialog when a page starts and hides it when the page finishes.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class OverlayWebViewClient extends WebViewClient {
	final WebOverlay owner;
	
	OverlayWebViewClient(WebOverlay webOverlay) {
		owner = webOverlay;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Loading the URL here and returning true keeps every link in this view instead of handing
		// it to another app.
		view.loadUrl(url);
		return true;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		// The overlay's dialog is optional, so both callbacks check it for null.
		if (owner.loadingDialog != null)
			owner.loadingDialog.hide();
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (owner.loadingDialog != null)
			owner.loadingDialog.show();
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	}
	
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// Cancelling refuses any page with a certificate error instead of proceeding to load it.
		handler.cancel();
	}
}
