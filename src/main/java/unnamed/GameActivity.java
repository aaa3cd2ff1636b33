package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.celes.app.AndroidBootActivity;
import com.celes.dojamodoki.AndroidDojaActivity;

import unnamed.server.SignIn;

/**
 * The game's launcher activity. The runtime's activity sets up the system and runs the
 * application; this adds the game's part: the extended classes (PlatformBridge.launch), the
 * shop's address and the coin billing, the account checks before the title, and the commands
 * that the runtime leaves to the game (16 opens the data transfer dialogs).
 */
public class GameActivity extends AndroidDojaActivity implements GameBootstrap, CommandHandler, WebActionListener {
	private boolean resumed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result codes' texts (ErrorTexts) in the device's language.
		PlatformBridge.applyLanguage();
		// The web pages and the coin receipts are addressed from the shop's base.
		AndroidDojaSystem.getInstance().setStateString(GameUrls.BASE);
		AndroidDojaSystem.getInstance().setListener(this);
		AndroidDojaSystem.getInstance().setCommandHandler(this);
		BillingManager.getInstance().initialize(this, AndroidDojaSystem.getInstance().getStateString(), "", 2, AndroidDojaSystem.handler);
		BillingManager.getInstance().setListener(new EmptyResultListener());
	}

	/**
	 * The extended classes are installed and the account signed in before the game starts; the
	 * account checks run once the game shows its screen, which the pages they open are laid out
	 * on, while the game loads its data for the title. Under maintenance they end the activity.
	 */
	@Override
	protected void runApplication(RequestQueue application) {
		PlatformBridge.launch(new ExtendedObjectFactory());
		String[] account = SignIn.getAccount();
		ServerProtocol.uniqueId = account[0];
		ServerProtocol.deviceKey = account[1];
		BillingManager.getInstance().setUserId(account[0]);
		BillingManager.getInstance().setToken(account[1]);
		super.runApplication(application);
		while (Screen2.current() == null && !isFinishing()) {
			ErrorReporter.sleep(16);
		}
		new LoginLaunchTask(account[0], account[1], this).run();
	}

	public AndroidBootActivity getActivity() {
		return this;
	}

	/** The browser comes back to the game through the game's own scheme (WebPanel's). */
	public String buildAppCallUrl() {
		return "com.asobimo.celes_alpha://";
	}

	public void handleError(int code, Exception e) {
		ErrorReporter.log(PlatformBridge.getErrorText(code), e);
		ErrorReporter.sleep(1000);
	}

	public boolean handleCommand(int type, String[] args) {
		if (type == 16) {
			runOnUiThread(new Runnable() {
				public void run() {
					new DialogManager(GameActivity.this);
				}
			});
			return true;
		}
		return false;
	}

	/** The shop page's menu button opens the coin page. */
	public void onShopRequest(WebView webView, String payUrl) {
		webView.loadUrl(payUrl);
	}

	/** A coin page link "asobimopayment://coin_100:inapp" buys that item. */
	public void onPaymentRequest(WebView webView, String url) {
		BillingManager.getInstance().purchase(url);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume follows the start.
		if (resumed) {
			BillingManager.getInstance().resume();
		}
		resumed = true;
	}

	@Override
	protected void onDestroy() {
		BillingManager.getInstance().dispose();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The store's purchase screen answers here.
		if (!BillingManager.getInstance().onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
