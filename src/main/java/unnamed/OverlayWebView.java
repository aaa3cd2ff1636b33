/*
 * Web view for WebOverlay whose destroy also empties the overlay's container and clears the
 * owner's reference to it.
 */
package unnamed;

import android.content.Context;
import android.webkit.WebView;

class OverlayWebView extends WebView {
	final WebOverlay owner;
	
	OverlayWebView(WebOverlay webOverlay, Context context) {
		super(context);
		owner = webOverlay;
	}

	@Override
	public void destroy() {
		// The platform teardown runs first, then the owner's container is emptied and dropped.
		super.destroy();
		owner.container.removeAllViews();
		owner.container = null;
	}

}
