/*
 * Hands the panel's web view and payment URL to the action listener as a shop request when the
 * menu button is clicked.
 */
package unnamed;

import android.view.View;

class MenuClickListener implements View.OnClickListener {
	final WebPanel owner;
	
	MenuClickListener(WebPanel webPanel) {
		owner = webPanel;
	}
	
	@Override
	public void onClick(View v) {
		owner.actionListener.onShopRequest(owner.webView, owner.payUrl);
	}
}
