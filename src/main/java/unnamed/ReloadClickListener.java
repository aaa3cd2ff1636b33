/*
 * Loads the panel's reload URL when the banner button is clicked.
 */
package unnamed;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {
	final WebPanel owner;
	
	ReloadClickListener(WebPanel webPanel) {
		owner = webPanel;
	}
	
	@Override
	public void onClick(View v) {
		// All buttons are enabled and disabled together, so a disabled exit button means a page is
		// still loading and the click is ignored.
		if (owner.exitButton.isEnabled()) {
			owner.webView.loadUrl(owner.reloadUrl);
		}
	}	
}
