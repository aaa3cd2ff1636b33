/*
 * Steps the panel's web view back one page when the back button is clicked, and does nothing when
 * there is no earlier page.
 */
package unnamed;

import android.view.View;

class BackClickListener implements View.OnClickListener {
	final WebPanel owner;
	
	BackClickListener(WebPanel webPanel) {
		owner = webPanel;
	}
	
	@Override
	public void onClick(View v) {
		System.out.println("Webview Back");
		// canGoBack guards against an empty history, so a click on the first page has no effect.
		if (owner.webView.canGoBack()) {
			owner.webView.goBack();
		}
	}
}
