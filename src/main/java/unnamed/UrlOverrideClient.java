/*
 * Page client for the panel's web view that routes each requested URL by its prefix. Some prefixes
 * start another activity through an intent, some call back into the panel, its listener or the
 * system, and any other URL loads in the same view. When a page starts it also shows the loading
 * dialog and disables the buttons, and it undoes both when the page finishes or fails.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;

class UrlOverrideClient extends WebViewClient {
	final WebPanel owner;

	UrlOverrideClient(WebPanel webPanel) {
		owner = webPanel;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String requestedUrl) {
		Intent intent = null;
		String url = requestedUrl;
		System.out.println("url:" + url);
		// Only the first matching prefix applies. Branches that return early skip the
		// intent-or-load step at the end.
		if (url.startsWith("mailto:")) {

			// send mail
			Uri mailtoURI = Uri.parse(url);
			intent = new Intent(android.content.Intent.ACTION_SENDTO,
					mailtoURI);

		} else if (url.startsWith("com.asobimo.celes_alpha")) {

			// A URL starting with the app's own package name closes the panel.
			owner.cleanup();

		} else if (url.startsWith("asobimopayment:")) {

			owner.actionListener.onPaymentRequest(view, url.substring("asobimopayment:".length() + 2));
			return true;

		} else if (url.startsWith("gmoney:")) {

			url = url.substring("gmoney:".length());
			// Builds a shop login URL from the system state string, the item id after the colon,
			// the unique id as a and the device key as s. The result opens outside the web view
			// through ACTION_VIEW.
			String selfUrl = ((AndroidDojaSystem)DojaSystem.instance).getStateString() + "shop.php?act=login&l=gmoney&item_id=";
			String aId = ServerProtocol.deviceKey;
			url = selfUrl + url + "&a=" + ServerProtocol.uniqueId + "&s=" + aId;
			System.out.println("Link：" + url);
			Uri gmoneyURI = Uri.parse(url);
			intent = new Intent(android.content.Intent.ACTION_VIEW,
					gmoneyURI);

		} else if (url.startsWith("subscriptioncancel:")) {

			// Targets a fixed activity of the store app by explicit package and class name.
			intent = new Intent("com.google.android.finsky.VIEW_MY_DOWNLOADS");
			intent.setClassName("com.android.vending",
					"com.android.vending.AssetBrowserActivity");

		} else if (url.startsWith("browserto:")) {
			String newUrl = url.substring("browserto:".length());
			newUrl = "http:" + newUrl;

			DojaSystem.instance.onSystemCommand(1, new String[]{newUrl});
			return true;

		} else if (url.startsWith("asobimobrowser:")) {
			String newUrl = url.substring("asobimobrowser:"
					.length() + 2);

			// Decoding twice undoes double encoding, for example %253A becomes %3A and then a
			// colon.
			newUrl = URLDecoder.decode(newUrl);
			newUrl = URLDecoder.decode(newUrl);

			DojaSystem.instance.onSystemCommand(1, new String[]{newUrl});
			return true;

		} else if (url.startsWith("celesshop:")) {
			String urlData = url.substring("celesshop:".length() + 2);
			// Only the exact text refresh after the two skipped characters marks the server
			// protocol busy; any other value is consumed and ignored.
			if (urlData.equals("refresh")) {
				ServerProtocol.markBusy();
			}
			return true;
		}

		// After an external activity starts, the current page is reloaded; otherwise the URL loads
		// in this view.
		if (intent != null) {
			owner.activity.startActivity(intent);
			view.reload();
		} else {
			view.loadUrl(url);
		}
		return true;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		owner.hideLoading();
		owner.setButtonsEnabled(true);
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// The buttons stay disabled until onPageFinished, onReceivedError or the chrome client's
		// 100 percent progress re-enables them.
		owner.showLoading();
		owner.setButtonsEnabled(false);
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		owner.hideLoading();
		owner.setButtonsEnabled(true);
	}
	
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// Cancelling refuses pages with certificate errors instead of proceeding.
		handler.cancel();
	}
}
