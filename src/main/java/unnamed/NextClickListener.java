/*
 * Loads the panel's next URL into its web view on click; the panel attaches this listener only
 * when that URL is non-empty.
 */
package unnamed;

import android.view.View;

class NextClickListener implements View.OnClickListener {
	final WebPanel owner;
	
	NextClickListener(WebPanel webPanel) {
		owner = webPanel;
	}
	
	@Override
	public void onClick(View v) {
		System.out.println("Webview Next");
		owner.webView.loadUrl(owner.nextUrl);
	}
}
