/*
 * AsyncTask that downloads one file over HTTP behind a progress dialog and hands the result to a
 * DownLoadController. onPreExecute shows the dialog on the UI thread, and doInBackground fetches
 * the URL passed to execute. Each written chunk is published and added to the dialog's progress.
 * onPostExecute dismisses the dialog and passes the File, or null on any failure, to
 * onDownloadComplete. installerSample, the second constructor argument, is the context for the
 * dialog and storage and the receiver of the result.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.asobimo.installer.DownLoadController;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadTask extends AsyncTask {

	final DownLoadController owner;

	/**
	 * ProgressBarリソースデータ
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * アプリインストールクラスポインタ
	 */
	private DownLoadController installerSample;

	
	/**
	 * コンストラクタ
	 * 
	 * @param installerSample
	 *            外側のDownLoadController
	 * @param downLoadController
	 *            通知先のDownLoadController
	 */
	public DownloadTask(DownLoadController installerSample, DownLoadController downLoadController) {
		super();
		// owner keeps the first argument; all work below uses installerSample.
		owner = installerSample;
		this.installerSample = downLoadController;
	}

	/**
	 * ダウンロード領域
	 * 
	 * @return ダウンロードしたファイル、失敗時はnull
	 */
	protected File downloadFile(String... arg) {
		File ret = null;
		boolean isExternal = false;
		HttpClient client = new DefaultHttpClient();

		try {
			String downloadUrl = arg[0];

			URI uri = new URI(downloadUrl);
			// The saved file takes the last segment of the URL path, e.g. a path "/dl/app.apk" is
			// saved as "app.apk".
			String fileName = new File(uri.getPath()).getName();

			HttpGet getMethod = new HttpGet(uri);
			client.getParams().setParameter("http.connection.timeout",
					new Integer(15000));

			HttpResponse res = client.execute(getMethod);

			int status = res.getStatusLine().getStatusCode();

			// The body length in bytes replaces the placeholder maximum of 1 from onPreExecute, so
			// the summed chunk sizes fill the bar.
			progressDialog.setMax((int) res.getEntity().getContentLength());

			if (status == HttpStatus.SC_OK) { // 200
				String fileDir = installerSample.getFilesDir().getPath();
				String state = Environment.getExternalStorageState();
				// External storage is used only when it is mounted and writable; otherwise the
				// app's files directory is kept.
				if (Environment.MEDIA_MOUNTED.equals(state)
						&& Environment.getExternalStorageDirectory()
								.canWrite()) {
					fileDir = Environment.getExternalStorageDirectory()
							.getPath()
							+ "/Android/data/com.asobimo.installer";
					isExternal = true;
				}

				(new File(fileDir)).mkdir();

				File file = new File(fileDir, fileName);

				InputStream inputStream = res.getEntity().getContent();
				BufferedInputStream bis = new BufferedInputStream(inputStream,
						10240); // 10kb
				BufferedOutputStream bos = null;

				try {
				if (isExternal) {
					bos = new BufferedOutputStream(
							new FileOutputStream(file, false), 10240);
				} else {
					// openFileOutput writes into the same files directory that fileDir names, so
					// the returned File points at the written data.
					bos = new BufferedOutputStream(
							installerSample.openFileOutput(fileName,
									Context.MODE_WORLD_READABLE), 10240);
				}

				byte[] buf = new byte[10240];
				int len = 0;
				while (-1 != (len = bis.read(buf))) {
					bos.write(buf, 0, len);
					/*
					// ダウンロード済みのファイルサイズをProgressBarに通達
					 */
					publishProgress(new Integer[]{len});

				}

				bos.flush();
				} finally {
					try {
						if (bos != null) {
							bos.close();
						}
					} finally {
						bis.close();
					}
				}
				// Reached only for status 200 after a full copy; other statuses leave ret null.
				ret = file;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		} finally {
			// Releases the client's connections on success and on failure alike.
			client.getConnectionManager().shutdown();
		}

		return ret;
	}

	/**
	 * DownLoadControllerへ通達
	 * 
	 * @param file
	 *            ダウンロードしたファイルポインタ
	 */
	protected void onDownloaded(File file) {
		/*
		// ProgressBarは不要なので削除
		 */
		progressDialog.dismiss();

		/*
		// DownLoadControllerに通達
		 */
		installerSample.onDownloadComplete(file);
	}

	/**
	 * ProgressBar 更新
	 * 
	 * @param len
	 *            ダウンロード済みのファイルサイズ
	 */
	protected void updateProgress(Integer... len) {
		// Each call adds one chunk's byte count, e.g. three 10240-byte reads give 30720.
		progressDialog.setProgress(progressDialog.getProgress() + len[0]);
	}

	@Override
	protected Object doInBackground(Object[] file) {
		return downloadFile((String[]) file);
	}

	@Override
	protected void onPostExecute(Object obj) {
		onDownloaded((File) obj);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(installerSample);
		progressDialog.setMessage(MessageTable.getMessage(25));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(1);
		progressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Object[] file) {
		updateProgress((Integer[]) file);
	}
}
