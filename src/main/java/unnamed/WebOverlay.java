/*
 * Shows a web page in a fixed rectangle over the activity's content. The constructor stores the
 * rectangle in the program's scaled coordinates and records itself in instance. run must execute
 * on the UI thread because it creates views: it builds the view, converts the rectangle to screen
 * pixels, adds it to the activity and then attaches the page client. onCommand(0) tears it all
 * down and re-enables the UiHooks target that building disabled.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

public class WebOverlay implements Runnable {
	/**
	 * The most recently constructed overlay; destroyWebView sets it back to null.
	 */
	public static WebOverlay instance;
	/**
	 * Holds the web view; created in buildWebView and set to null on teardown.
	 */
	RelativeLayout container;
	Activity activity;
	WebView webView;
	Dialog loadingDialog = null;
	protected String url;
	protected int posX;
	protected int posY;
	protected int frameWidth;
	protected int frameHeight;
	protected final int matchParent = android.widget.RelativeLayout.LayoutParams.MATCH_PARENT;
	protected final int wrapContent = android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT;
	
	public WebOverlay(Activity hostActivity, String url, int posX, int posY, int width, int height) {
		activity = hostActivity;
		this.url = url;
		this.posX = posX;
		this.posY = posY;
		this.frameWidth = width;
		this.frameHeight = height;
		instance = this;
	}
	
	protected void destroyWebView() {
		// Detaching the container from its parent removes the overlay from the activity's content.
		if (container != null) {
			container.removeAllViews();
			if (container.getParent() instanceof ViewGroup) {
				((ViewGroup) container.getParent()).removeView(container);
			}
			container = null;
		}
		
		if (webView != null) {
			// The clients are cleared before destroy so that late page callbacks no longer reach
			// this overlay.
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.destroy();
			webView = null;
		}
		
		// Undoes the setEnabled(false) done in buildWebView.
		if (UiHooks.current != null) {
			UiHooks.current.setEnabled(true);
		}
		instance = null;
	}
	
	public void onCommand(int commandId) {
		switch(commandId) {
		// Command 0 closes the overlay; other ids are ignored.
		case 0:
			destroyWebView();
			break;
		}
	}
	
	protected void buildWebView() {
		webView = new OverlayWebView(this, activity);
		
		webView.loadUrl(url);
		webView.setVerticalScrollbarOverlay(true);
		webView.requestFocus(View.FOCUS_DOWN);
		webView.setBackgroundColor(0xffffffff);
		
		Rect clipRect = AndroidDojaSystem.getInstance().getClipRect();
		container = new RelativeLayout(this.activity);
		
		int scaledFrameWidth = AndroidDojaSystem.getScreenSize().getWidth();
		int scaledFrameHeight = AndroidDojaSystem.getScreenSize().getHeight();
		int adjustCoeff = AndroidDojaSystem.getScreenSize().getScreenWidth();
		int clipHeight = clipRect.bottom - clipRect.top;
		// Both sides scale by getScreenWidth over getWidth, which keeps the aspect ratio. With
		// getWidth 240 and getScreenWidth 480, a 100 by 50 frame becomes 200 by 100.
		LayoutParams layoutParam = new LayoutParams((int)((float)frameWidth * adjustCoeff / scaledFrameWidth), (int)((float)frameHeight * adjustCoeff / scaledFrameWidth));
		int positionX = (int)((float)adjustCoeff * posX / scaledFrameWidth);
		// X uses the same width ratio, but Y scales by clip height over getHeight. For example,
		// posY 30 with clip height 640 and getHeight 320 gives 60. The clip rectangle's left and
		// top are then added as margins.
		int positionY = (int)((float)posY * clipHeight / scaledFrameHeight);
		layoutParam.setMargins(positionX + clipRect.left, positionY + clipRect.top, 0, 0);
		container.addView(webView, layoutParam);
		
		if (UiHooks.current != null) {
			UiHooks.current.setEnabled(false);
		}
	}
	
	protected void show() {
		if (loadingDialog != null) {
			// Clearing FLAG_DIM_BEHIND keeps the content behind the dialog undimmed.
			loadingDialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			loadingDialog.setTitle("Now Loading");
			loadingDialog.hide();
			loadingDialog.show();
		}
		buildWebView();
		
		// The container is added on top of the existing content rather than replacing it.
		activity.addContentView(container, new LayoutParams(wrapContent, wrapContent));
	}
	
	@Override
	public void run() {
		show();
		// The page client is attached here because webView only exists once show has run
		// buildWebView.
		webView.setWebViewClient(new OverlayWebViewClient(this));
	}
}
