/*
 * Closes the whole web panel when the exit button is clicked, tearing down its view, buttons and
 * loading dialog.
 */
package unnamed;

import android.view.View;

class ExitClickListener implements View.OnClickListener {
	final WebPanel owner;
	
	ExitClickListener(WebPanel webPanel) {
		owner = webPanel;
	}
	
	@Override
	public void onClick(View v) {
		owner.cleanup();
		System.out.println("Webview Exit");
	}
}
