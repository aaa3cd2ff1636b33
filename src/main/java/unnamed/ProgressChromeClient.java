/*
 * Watches page load progress and, at 100, hides the panel's loading dialog and re-enables its
 * buttons, alongside the page-finished callback. Repeat calls do no harm because hideLoading
 * checks for null.
 */
package unnamed;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ProgressChromeClient extends WebChromeClient {
	final WebPanel owner;
	
	ProgressChromeClient(WebPanel webPanel) {
		owner = webPanel;
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (newProgress >= 100) {
			owner.hideLoading();
			owner.setButtonsEnabled(true);
		}
	}
}
