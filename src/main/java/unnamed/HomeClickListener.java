/*
 * Loads the panel's home URL into its web view on click; the panel attaches this listener only
 * when the home URL is non-empty.
 */
package unnamed;

import android.view.View;

class HomeClickListener implements View.OnClickListener {
	final WebPanel owner;
	
	HomeClickListener(WebPanel webPanel) {
		owner = webPanel;
	}
	
	@Override
	public void onClick(View v) {
		owner.webView.loadUrl(owner.homeUrl);
	}
}
