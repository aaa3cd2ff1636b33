/*
 * Stand-in for com.celes.dojamodoki.AndroidDojaActivity, the launcher activity of the DoJa
 * runtime. It does only the host's part: it sets up the system (AndroidDojaSystem.initSystem),
 * starts the game's application class (DebugLauncher, through its RequestQueue base) on its own
 * thread, and passes the activity's lifecycle and input on to the system and the game's classes.
 * The game's own launcher (the manifest's, in package unnamed) extends it for the game's part.
 */
package com.celes.dojamodoki;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.celes.app.AndroidBootActivity;

import java.io.IOException;

import unnamed.ActivityFinisher;
import unnamed.AndroidDojaSystem;
import unnamed.AndroidDrawer;
import unnamed.DebugLauncher;
import unnamed.DojaHost;
import unnamed.RequestQueue;
import unnamed.ResumeListener;
import unnamed.SoundPlayer;

public class AndroidDojaActivity extends AndroidBootActivity {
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
		application = new DebugLauncher();
		String[] args = getIntent().getStringArrayExtra(EXTRA_ARGS);
		if (args != null) {
			application.arguments = args;
		}
		String param = getIntent().getStringExtra(EXTRA_PARAM);
		if (param != null) {
			application.payload = param;
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The application blocks on dialogs that the main thread shows, so it runs on its own.
		new Thread(new Runnable() {
			public void run() {
				runApplication(application);
			}
		}, "DojaApplication").start();
	}

	/** Runs the application on its own thread; a launcher may do its start work here first. */
	protected void runApplication(RequestQueue application) {
		application.launch();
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
		// The first resume follows the start; only later ones resume the application.
		if (started && application instanceof ResumeListener) {
			((ResumeListener) application).onResume();
		}
		started = true;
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
