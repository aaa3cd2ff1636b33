/*
 * Web panel with a row or column of navigation buttons and an optional banner. The constructor
 * runs on the calling thread: when network use is on it fetches a reload URL and a banner image,
 * then it loads the button images and works out which buttons are live. run must execute on the UI
 * thread; it builds the web view, buttons and layout and adds them to the activity. The page and
 * chrome clients toggle the loading dialog and buttons as pages load. cleanup, called from the
 * exit button or a matching URL, tears everything down and releases UiHooks and the loading-task
 * slot.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class WebPanel implements Runnable {
	private final int flagNone = 0x0;
	/**
	 * Used to build the single-bit masks that clear bits of buttonFlags.
	 */
	private final int flagOne = 0x1;
	Activity activity = null;
	private LinearLayout outerLayout;
	private LinearLayout buttonRow;
	private LinearLayout sideLayout;
	/**
	 * Targets of the home and next buttons, with payUrl below feeding the menu button; an empty
	 * string turns off the matching button.
	 */
	String homeUrl;
	String nextUrl;
	String payUrl;
	private Button backButton;
	private Button menuButton;
	private Button nextButton;
	/**
	 * Package-visible because ReloadClickListener reads its enabled state to tell whether a page
	 * is still loading.
	 */
	Button exitButton;
	private Button homeButton;
	private Button reloadButton;
	/**
	 * First line of the server's reply, or empty when network use is off, the request fails or the
	 * reply is empty.
	 */
	String reloadUrl;
	private boolean useNetwork = true;
	
	
	private final String mailtoScheme = "mailto:";
	private final String appPackageScheme = "com.asobimo.celes_alpha";
	private final String paymentScheme = "asobimopayment:";
	private final String gmoneyScheme = "gmoney:";
	private final String subscriptionScheme = "subscriptioncancel:";
	private final String browserScheme = "browserto:";
	private final String externalBrowserScheme = "asobimobrowser:";
	private final String shopScheme = "celesshop:";
	// ボタン有効フラグ: bit0 メニュー, bit1 ホーム, bit2 ネクスト（いずれかが有効ならBack有効）
	private int buttonFlags = Integer.parseInt("0111", 2);
	/**
	 * Non-null only while shown; hideLoading resets it so the next showLoading builds a new
	 * dialog.
	 */
	private Dialog loadingDialog = null;
	WebView webView;
	private String url;
	/**
	 * Receives shop and payment requests from MenuClickListener and UrlOverrideClient.
	 */
	WebActionListener actionListener = null;
	/**
	 * Area the panel lays itself out in; only its width and height are used.
	 */
	private Rect screenRect = null;
	
	/**
	 * run uses indexes 0 to 4 as the enabled next, menu, back, exit and home images, and 5, 6, 7
	 * and 9 as the disabled next, menu, back and home images.
	 */
	private Drawable[] buttonDrawables;
	/**
	 * One slot for the banner image; it stays null when network use is off or the download fails.
	 */
	private Drawable[] bannerDrawables;
	
	public WebPanel(Rect bounds, Activity parentActivity, String url, String homeUrl, String nextUrl, String payUrl, boolean useNetwork, WebActionListener actionCallback) {
		// The constructor registers this panel with the system as its loading task; cleanup clears
		// that slot with null.
		System.out.println("DebugMessage:WebView Create");
		((AndroidDojaSystem)DojaSystem.instance).setLoadingTask(this);
		screenRect = bounds;
		this.url = url;
		this.homeUrl = homeUrl;
		this.nextUrl = nextUrl;
		this.payUrl = payUrl;
		this.useNetwork = useNetwork;
		activity = parentActivity;
		actionListener = actionCallback;
		
		// The network requests run synchronously inside the constructor, so the caller waits for
		// them.
		if (this.useNetwork) {
			BufferedReader bufr = null;
			try {
				URL urlObj = new URL(((AndroidDojaSystem)DojaSystem.instance).getStateString() + "?act=ensign&clps=" + "CLPS_KEY_PLACEHOLDER");
				bufr = new BufferedReader(new InputStreamReader(urlObj.openStream()));
				// Only the first line of the reply is kept; an empty reply gives null, which is
				// turned into an empty string below.
				reloadUrl = bufr.readLine();
			} catch (Exception e) {
				// Any failure, such as a bad URL or an I/O error, leaves an empty reload URL.
				reloadUrl = "";
			} finally {
				if (bufr != null) {
					try {
						bufr.close();
					} catch (Exception e) {
						// 例外処理はなにもしない
					}
				}
			}
			if (reloadUrl == null) {
				reloadUrl = "";
			}
		} else {
			reloadUrl = "";
		}
		// 各ボタンの表示
		if (payUrl.equals("")) {
			// Clears bit 0, the menu bit: 0111 AND 0110 gives 0110.
			buttonFlags &= (flagOne << 2 | flagOne << 1);
		}
		if (homeUrl.equals("")) {
			// Clears bit 1, the home bit, with mask 0101.
			buttonFlags &= (flagOne << 2 | flagOne << 0 | flagOne);
		}
		if (nextUrl.equals("")) {
			// Clears bit 2, the next bit, with mask 0011. With payUrl and nextUrl both empty, the
			// flags end at 0010, so only home and back stay live.
			buttonFlags &= (flagOne << 1 | flagOne);
		}
		
		System.out.println("画面遷移：" + buttonFlags);
		System.out.println("url:" + this.url);
		Resources webRes = this.activity.getResources();
		buttonDrawables = new Drawable[10];
		bannerDrawables = new Drawable[1];
		for (int i = 0; i < buttonDrawables.length; i ++) {
			// getIdentifier returns 0 for an unknown name and getDrawable then throws, so all ten
			// bt_ images must exist for the current language suffix.
			buttonDrawables[i] = webRes.getDrawable(webRes.getIdentifier("bt_" + (i + 1) + "_" + LanguageSelector.getSuffix(), "drawable", this.activity.getPackageName()));
		}
		if (this.useNetwork) {
			InputStream bannerIs = null;
			try {
				// Any failure leaves the banner slot null, which run treats as no banner.
				bannerIs = new URL(((AndroidDojaSystem)DojaSystem.instance).getStateString() + "bar/ensign.jpg").openStream();
				bannerDrawables[0] = Drawable.createFromStream(bannerIs, "webimg");
			} catch (Exception e) {
				
			} finally {
				if (bannerIs != null) {
					try {
						bannerIs.close();
					} catch (Exception closeEx) {
						
					}
				}
			}
		} else {
			// バナーなし
			bannerDrawables[0] = null;
		}
		// Disables the UiHooks target while the panel is up; cleanup turns it back on.
		if (UiHooks.current != null) {
			UiHooks.current.setEnabled(false);
		}
	}
	
	/**
	 * All six buttons change together. This must be called after run has created them and before
	 * cleanup sets them to null.
	 */
	final void setButtonsEnabled(boolean enabled) {
		backButton.setEnabled(enabled);
		menuButton.setEnabled(enabled);
		nextButton.setEnabled(enabled);
		exitButton.setEnabled(enabled);
		homeButton.setEnabled(enabled);
		reloadButton.setEnabled(enabled);
	}
	
	final void showLoading() {
		// Only one dialog at a time; repeated page starts reuse the one already open.
		if (loadingDialog == null) {
			loadingDialog = new Dialog(activity);
			loadingDialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			loadingDialog.setTitle("Now Loading");
			// Not cancelable, so the user cannot dismiss it while a page loads.
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			// Moves the dialog down by half the web view's height plus half its own window height.
			// The web view's height comes from the params run used to add it to outerLayout, so
			// 400 pixels gives a 200 pixel base. The attributes change after show, so they are set
			// again below for the change to take effect.
			loadingDialog.getWindow().getAttributes().y = webView.getLayoutParams().height / 2 + loadingDialog.getWindow().getAttributes().height / 2;
			loadingDialog.getWindow().setAttributes(loadingDialog.getWindow().getAttributes());
		}
	}
	
	final void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	public void cleanup() {
		// The clients are cleared before destroy so that no page callback calls setButtonsEnabled
		// after the buttons are set to null below.
		outerLayout.removeAllViews();
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.destroy();
		webView = null;
		url = null;
		hideLoading();
		backButton = null;
		menuButton = null;
		nextButton = null;
		exitButton = null;
		homeButton = null;
		reloadButton = null;
		outerLayout = null;
		buttonRow = null;
		// Undoes the setEnabled(false) from the constructor.
		if (UiHooks.current != null) {
			UiHooks.current.setEnabled(true);
		}
		((AndroidDojaSystem)DojaSystem.instance).setLoadingTask((WebPanel)null);
	}
	
	@Override
	public void run() {
		// Depends on the constructor having prepared the drawables, flags and URLs.
		webView = new WebView(activity);
		webView.setOnKeyListener(new BackKeyListener(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		LinearLayout.LayoutParams webViewParam = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		webViewParam.setMargins(0, 0, Screen2.getRightMargin(), Screen2.getBottomMargin());
		webView.setLayoutParams(webViewParam);
		webView.setWebViewClient(new UrlOverrideClient(this));
		webView.setWebChromeClient(new ProgressChromeClient(this));
		webView.setVerticalScrollbarOverlay(true);
		webView.requestFocus(View.FOCUS_DOWN);
		webView.setBackgroundColor(0xffffffff);
		JsBridge bridge = new JsBridge(this);
		// JavaScript is enabled above so page scripts can reach the bridge under this name.
		webView.addJavascriptInterface(bridge, "celes");
		backButton = new Button(activity);
		// Back is live if any of menu, home or next is live. Otherwise it shows its disabled image
		// and gets no listener, so clicks do nothing.
		backButton.setBackgroundDrawable(((buttonFlags & 0b111) != 0) ? buttonDrawables[2] : buttonDrawables[7]);
		if ((buttonFlags & 0b111) != 0) {
			backButton.setOnClickListener(new BackClickListener(this));
		}
		menuButton = new Button(activity);
		menuButton.setBackgroundDrawable(((buttonFlags & 0b1) != 0) ? buttonDrawables[1] : buttonDrawables[6]);
		if ((buttonFlags & 0b1) != 0) {
			menuButton.setOnClickListener(new MenuClickListener(this));
		}
		nextButton = new Button(activity);
		nextButton.setBackgroundDrawable(((buttonFlags & 0b100) != 0) ? buttonDrawables[0] : buttonDrawables[5]);
		if ((buttonFlags & 0b100) != 0) {
			nextButton.setOnClickListener(new NextClickListener(this));
		}
		exitButton = new Button(activity);
		// Exit always has its image and listener, whatever the flags.
		exitButton.setBackgroundDrawable(buttonDrawables[3]);
		exitButton.setOnClickListener(new ExitClickListener(this));
		homeButton = new Button(activity);
		homeButton.setBackgroundDrawable(((buttonFlags & 0b10) != 0) ? buttonDrawables[4] : buttonDrawables[9]);
		if ((buttonFlags & 0b10) != 0) {
			homeButton.setOnClickListener(new HomeClickListener(this));
		}
		reloadButton = new Button(activity);
		// The banner image may be null; the button is only placed in the layout in low-detail mode
		// when a banner exists.
		reloadButton.setBackgroundDrawable(bannerDrawables[0]);
		reloadButton.setOnClickListener(new ReloadClickListener(this));
		
		// Buttons start disabled until the first page finishes loading.
		setButtonsEnabled(false);
		outerLayout = new LinearLayout(activity);
		buttonRow = new LinearLayout(activity);
		sideLayout = new LinearLayout(activity);
		// パネル付き配置
		int rectWidth = screenRect.width();
		int rectHeight = screenRect.height();
		if (!DojaSystem.instance.isLowDetail()) {
			// 横幅配置
			int cellSize = rectWidth / 5;
			LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(cellSize, cellSize);
			buttonRow.setBackgroundColor(0xffffffff);
			sideLayout.setBackgroundColor(0xffffffff);
			outerLayout.setOrientation(LinearLayout.VERTICAL);
			outerLayout.addView(webView, new LayoutParams(rectWidth, rectHeight - cellSize));
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			buttonRow.addView(nextButton, buttonParam);
			buttonRow.addView(backButton, buttonParam);
			buttonRow.addView(homeButton, buttonParam);
			buttonRow.addView(menuButton, buttonParam);
			buttonRow.addView(exitButton, buttonParam);
			outerLayout.addView(buttonRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		} else {
			// 縦幅配置
			int cellSize = rectHeight / 5;
			outerLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(cellSize, cellSize);
			buttonRow.setBackgroundColor(0xffffffff);
			buttonRow.setOrientation(LinearLayout.VERTICAL);
			buttonRow.addView(nextButton, buttonParam);
			buttonRow.addView(backButton, buttonParam);
			buttonRow.addView(homeButton, buttonParam);
			buttonRow.addView(menuButton, buttonParam);
			buttonRow.addView(exitButton, buttonParam);
			outerLayout.addView(buttonRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			Drawable bannerDrawable = bannerDrawables[0];
			// ネットワーク利用とバナー有無の取得は同時に必要
			if (useNetwork && (bannerDrawable != null)) {
				// The banner keeps its aspect ratio at full height. A 100 by 300 image at height
				// 600 becomes 200 wide, leaving 1000 - 120 - 200 = 680 for the web view.
				int bannerWidth = bannerDrawable.getIntrinsicWidth() * rectHeight / bannerDrawable.getIntrinsicHeight();
				LinearLayout.LayoutParams sideParam = new LinearLayout.LayoutParams(bannerWidth, rectHeight);
				sideLayout.setBackgroundColor(0xffffffff);
				outerLayout.addView(webView, new LayoutParams(rectWidth - cellSize - bannerWidth, rectHeight));
				sideLayout.setOrientation(LinearLayout.VERTICAL);
				sideLayout.addView(reloadButton, sideParam);
				outerLayout.addView(sideLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			} else {
				// そのまま表示
				outerLayout.addView(webView, new LayoutParams(rectWidth - cellSize, rectHeight));
			}
		}
		// outerLayout is added on top of the activity's existing content rather than replacing it.
		activity.addContentView(outerLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
