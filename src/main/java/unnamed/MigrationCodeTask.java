/*
 * Asks the server for a new migration code off the UI thread, then shows it in the copy dialog or
 * shows an error. It follows the same pattern as the check task: the progress dialog stored in
 * onPreExecute gates the request. The background step stores the returned code in a field and
 * returns 0 or -1, and onPostExecute reads that field on the UI thread.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class MigrationCodeTask extends AsyncTask<Void, Void, Integer> {
	final DialogManager owner;
	private ProgressDialog progressDialog;
	private Context context;
	private String migrationCode;

	public MigrationCodeTask(DialogManager aOwner, final Context b) {
		super();
		owner = aOwner;
		context = b;
		progressDialog = null;
		migrationCode = "";
	}

	/**
	 * A reply without a migration_code key still returns 0 and leaves migrationCode null. A reply
	 * with no JSON throws on the null map and returns -1. A missing progress dialog returns -1
	 * before any request is made.
	 */
	protected Integer fetchMigrationCode(Void... v) {
		if (progressDialog == null) {
			return -1;
		}

		int result = 0;

		try {
			List<NameValuePair> param = new ArrayList<NameValuePair>();

			param.add(new BasicNameValuePair("asobimo_id",
			                                 ServerProtocol.uniqueId));
			param.add(new BasicNameValuePair("asobimo_token",
			                                 ServerProtocol.deviceKey));
			param.add(new BasicNameValuePair("platform_code", "android"));
			param.add(new BasicNameValuePair("distribution_code", Distribution
			                .getDistributionCode()));

			String urlResponse = LoginLaunchTask.httpPost(ServerConfig.server("game.example") + "/api/getMigrationCode",
			                                              param);

			HashMap urlParams = LoginLaunchTask.parseJsonMap(urlResponse);

			migrationCode = (String) urlParams.get("migration_code");
		} catch (final Exception e) {
			GameLoop.logError(GameLoop.describeThrowable(e));
			result = -1;
		}

		return result;
	}

	protected void onProgress(Void... v) {

	}

	/**
	 * Any non-zero result shows menu string 74 instead of the copy dialog.
	 */
	protected void onMigrationResult(final Integer code) {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (final Exception e) {

			}

			progressDialog = null;
		}

		switch (code) {
		case 0:
			owner.showCopyDialog(context, migrationCode);
			break;
		case -1:
		default:
			owner.showMessageDialog(context, PlatformBridge.current()
			                .getMenuString(74));
			break;
		}
	}

	@Override
	protected void onCancelled() {

	}

	@Override
	protected Integer doInBackground(Void... params) {
		return fetchMigrationCode(params);
	}

	/**
	 * If showing the progress dialog fails, the field stays null, and fetchMigrationCode then
	 * returns -1 without a request.
	 */
	protected void onPreExecute() {
		try {
			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setMessage("");
			dialog.setCancelable(false);
			dialog.show();

			progressDialog = dialog;
		} catch (final Exception e) {

		}
	}

	@Override
	protected void onProgressUpdate(Void... v) {
		onProgress(v);
	}

	@Override
	protected void onPostExecute(Integer result) {
		onMigrationResult(result);
	}
}
