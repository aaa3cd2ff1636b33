/*
 * Stand-in for com.asobimo.installer.DownLoadController, the installer library's download
 * activity: it downloads the file named by the DOWNLOAD_URL extra with the project's
 * DownloadTask and hands the result to the package installer.
 */
package com.asobimo.installer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import unnamed.DownloadTask;

public class DownLoadController extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("DOWNLOAD_URL");
		new DownloadTask(this, this).execute(new Object[] { url });
	}

	/** Called by DownloadTask with the downloaded file, or null when the download failed. */
	public void onDownloadComplete(File file) {
		if (file != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			startActivity(intent);
		}
		finish();
	}
}
