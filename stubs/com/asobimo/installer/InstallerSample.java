/*
 * Stand-in for com.asobimo.installer.InstallerSample, the installer library's start activity: it
 * shows the page named by the DOWNLOAD_URL extra in a web view, with the project's
 * InstallerWebViewClient.
 */
package com.asobimo.installer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import unnamed.InstallerWebViewClient;

public class InstallerSample extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView view = new WebView(this);
		view.setWebViewClient(new InstallerWebViewClient(this));
		setContentView(view);
		view.loadUrl(getIntent().getStringExtra("DOWNLOAD_URL"));
	}
}
