/*
 * Lets the hardware back key step the panel's web view back through its history.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

class BackKeyListener implements View.OnKeyListener {
	final WebPanel owner;
	
	BackKeyListener(WebPanel webPanel) {
		owner = webPanel;
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean retval = true;
		// Acts only on key release, so one press goes back once. Returning false when there is no
		// history leaves the key unconsumed, so normal back handling goes on.
		if (((event.getAction() == KeyEvent.ACTION_UP)
				&& (keyCode == KeyEvent.KEYCODE_BACK)
				&& owner.webView.canGoBack()))
			owner.webView.goBack();
		else
			retval = false;
		return retval;
	}
}
