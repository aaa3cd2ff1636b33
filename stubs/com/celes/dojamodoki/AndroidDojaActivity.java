/*
 * Stand-in for com.celes.dojamodoki.AndroidDojaActivity, the launcher activity of the DoJa
 * runtime. It does only the host's part: it sets up the system (AndroidDojaSystem.initSystem),
 * starts the game's application class (DebugLauncher, through its RequestQueue base) on its own
 * thread, and passes the activity's lifecycle and input on to the system and the game's classes.
 * As the host it also starts the game's coin billing (BillingManager, through the billing
 * library's market service, mode 2) and hands the shop pages' purchase links to it.
 */
package com.celes.dojamodoki;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.celes.app.AndroidBootActivity;

import java.io.IOException;

import unnamed.ActivityFinisher;
import unnamed.AndroidDojaSystem;
import unnamed.AndroidDrawer;
import unnamed.BillingManager;
import unnamed.DebugLauncher;
import unnamed.DojaHost;
import unnamed.EmptyResultListener;
import unnamed.RequestQueue;
import unnamed.ResumeListener;
import unnamed.SoundPlayer;
import unnamed.WebActionListener;

public class AndroidDojaActivity extends AndroidBootActivity implements WebActionListener {
	/** Intent extra with the application's arguments (RequestQueue.getArguments). */
	public static final String EXTRA_ARGS = "dojamodoki.args";
	/** Intent extra with the application's start parameter (RequestQueue.getPayload). */
	public static final String EXTRA_PARAM = "dojamodoki.param";

	private RequestQueue application;
	private boolean started;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DojaHost host = new DojaHost(getFilesDir().getPath() + "/");
		// The scratchpad sizes the application declares; GameMain keeps the same table for its
		// own scratchpad records.
		host.ids = new int[] { 1984, 64, 32, 400 };
		try {
			AndroidDojaSystem.initSystem(host, this);
			// The game's bundled files (res/raw/res.zip) are unpacked where its file source reads.
			AndroidDojaSystem.getInstance().extractZipResource("res.zip", true);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Billing starts before the game, so the account the game logs in with reaches it.
		AndroidDojaSystem.getInstance().setListener(this);
		BillingManager.getInstance().initialize(this, AndroidDojaSystem.getInstance().getStateString(), "", 2, AndroidDojaSystem.handler);
		BillingManager.getInstance().setListener(new EmptyResultListener());
		application = new DebugLauncher();
		String[] args = getIntent().getStringArrayExtra(EXTRA_ARGS);
		if (args != null) {
			application.arguments = args;
		}
		String param = getIntent().getStringExtra(EXTRA_PARAM);
		if (param != null) {
			application.payload = param;
		}
		// The application blocks on dialogs that the main thread shows, so it runs on its own.
		new Thread(new Runnable() {
			public void run() {
				application.launch();
			}
		}, "DojaApplication").start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AndroidDojaSystem.getInstance().setPaused(true);
		SoundPlayer.pauseAll();
		if (AndroidDrawer.current != null) {
			AndroidDrawer.current.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AndroidDojaSystem.getInstance().setPaused(false);
		SoundPlayer.resumeAll();
		if (AndroidDrawer.current != null) {
			AndroidDrawer.current.onResume();
		}
		// The first resume follows the start; only later ones resume the application and billing.
		if (started) {
			BillingManager.getInstance().resume();
		}
		if (started && application instanceof ResumeListener) {
			((ResumeListener) application).onResume();
		}
		started = true;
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

	/** The shop page's menu button opens the coin page. */
	public void onShopRequest(WebView webView, String payUrl) {
		webView.loadUrl(payUrl);
	}

	/** A coin page link "asobimopayment://coin_100:inapp" buys that item. */
	public void onPaymentRequest(WebView webView, String url) {
		BillingManager.getInstance().purchase(url);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AndroidDojaSystem.getInstance().setOrientation(newConfig.orientation);
		AndroidDojaSystem.getScreenSize().measure();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks before finishing; the question waits for its answer, so it runs off the main
		// thread.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new Thread(new ActivityFinisher(this)).start();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
