/*
 * Web view client that keeps its InstallerSample and otherwise uses WebViewClient's default
 * behaviour.
 */
package unnamed;

import android.webkit.WebViewClient;

import com.asobimo.installer.InstallerSample;

// アプリ内ブラウザ設定
public class InstallerWebViewClient extends WebViewClient {

	final InstallerSample owner;

	public InstallerWebViewClient(InstallerSample installer) {
		super();
		owner = installer;
	}

}
