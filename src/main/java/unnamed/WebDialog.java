/*
 * A plain dialog holding a vertical layout with a JavaScript-enabled WebView above a full-width
 * button. The WebView is half the screen height. Callers fill the WebView with loadUrl, set the
 * button's text and handler with setButton, and can widen the window with fitToScreen before
 * showing it.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

class WebDialog extends Dialog {
	final DialogManager owner;
	private Button button;
	private WebView webView;
	private LinearLayout root;

	public WebDialog(DialogManager aOwner, Context context) {
		super(context);

		owner = aOwner;

		root = new LinearLayout(context);
		// -1 is MATCH_PARENT for both sides. The button below uses -2, WRAP_CONTENT, for its
		// height.
		root.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		root.setOrientation(LinearLayout.VERTICAL);
		
		setContentView(root);

		webView = new WebView(context);

		// Setting a plain WebViewClient keeps link navigation inside this WebView instead of
		// handing it to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setVerticalScrollbarOverlay(true);
		webView.getSettings().setJavaScriptEnabled(true);
		// The height is half the screen height, truncated to an int. For example, a height of 1280
		// gives 640.
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)(AndroidDojaSystem.getScreenSize().getHeight() * 0.5F)));

		root.addView(webView);

		button = new Button(context);
		button.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));

		root.addView(button);
	}

	public void fitToScreen() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = AndroidDojaSystem.getScreenSize().getWidth();
		getWindow().setAttributes(lp);
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	public void setButton(String text, View.OnClickListener listener) {
		button.setText(text);
		button.setOnClickListener(listener);
	}
}
