/*
 * Checks a typed migration code with the server off the UI thread, then shows the dialog that
 * matches the outcome. onPreExecute shows a progress dialog and stores it. doInBackground posts
 * the code with the stored device credentials and maps the server's result string to a local int.
 * onPostExecute closes the progress dialog and picks a dialog by that int. The stored progress
 * dialog also acts as a gate: if it was never stored, no request is made and the generic error is
 * shown.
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

class MigrationCheckTask extends AsyncTask<Void, Void, Integer> {
	final DialogManager owner;
	private ProgressDialog progressDialog;
	private Context context;
	private String migrationCode;

	public MigrationCheckTask(DialogManager aOwner, final Context b, final String code) {
		super();
		owner = aOwner;
		context = b;
		progressDialog = null;
		migrationCode = code;
	}

	/**
	 * Runs on the worker thread. It returns -1 without any request when the progress dialog failed
	 * to appear in onPreExecute.
	 */
	protected Integer checkMigration(Void... v) {
		if (progressDialog == null) {
			return -1;
		}

		int result;

		try {
			List<NameValuePair> param = new ArrayList<NameValuePair>();

			param.add(new BasicNameValuePair("asobimo_id",
			                                 ServerProtocol.uniqueId));
			param.add(new BasicNameValuePair("asobimo_token",
			                                 ServerProtocol.deviceKey));
			param.add(new BasicNameValuePair("platform_code", "android"));
			param.add(new BasicNameValuePair("distribution_code", Distribution
			                .getDistributionCode()));
			param.add(new BasicNameValuePair("migration_code", migrationCode));

			String urlResponse = LoginLaunchTask.httpPost(ServerConfig.server("game.example") + "/api/checkMigrationCode",
			                                              param);

			HashMap urlParams = LoginLaunchTask.parseJsonMap(urlResponse);

			// A null map from a reply with no JSON throws here, and so does a missing key at the
			// comparisons below. Both land in the catch as -1.
			String code = (String) urlParams.get("migration_check_result_code");

			// Map the server result code to a local result code
			if (code.equals("00000")) {
				// On success, the result comes from ServerProtocol.loadVersion, not from a fixed
				// value. showMigrationResult treats 0 as success and 8 as its own message; any
				// other value falls to the default.
				result = ServerProtocol.loadVersion(migrationCode);
			} else if (code.equals("10000")) {
				result = 101;
			} else if (code.equals("10001")) {
				result = 102;
			} else if (code.equals("10002")) {
				result = 103;
			} else if (code.equals("10003")) {
				result = 104;
			} else if (code.equals("10004")) {
				// Example: the string 10004 becomes 106, which shows menu string 81.
				result = 106;
			} else if (code.equals("10005")) {
				result = 107;
			} else if (code.equals("30000")) {
				result = 108;
			} else if (code.equals("90000")) {
				result = 109;
			} else {
				result = -1;
			}
		} catch (final Exception e) {
			GameLoop.logError(GameLoop.describeThrowable(e));
			result = -1;
		}

		return result;
	}

	protected void onProgress(Void... v) {

	}

	/**
	 * Runs on the UI thread after the background step. A failure to dismiss is ignored, and the
	 * field is cleared either way.
	 */
	protected void showMigrationResult(final Integer code) {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (final Exception e) {

			}

			progressDialog = null;
		}

		// Menu strings follow the codes in order, from 75 for 8 up to 81 for 106. The exceptions
		// are 107, which uses 83, and 108 and 109, which use 84 and 85. String 82 covers -1 and
		// any unlisted value.
		switch (code) {
		case 0:
			owner.showNoticeDialog(context);
			break;
		case 8:
			owner.showMessageDialog(context, PlatformBridge.current()
			                .getMenuString(75));
			break;
		case 101:
			owner.showMessageDialog(context, PlatformBridge.current()
			                .getMenuString(76));
			break;
		case 102:
			owner.showMessageDialog(context, PlatformBridge.current()
			                .getMenuString(77));
			break;
		case 103:
			owner.showMessageDialog(context, PlatformBridge.current()
			                .getMenuString(78));
			break;
		case 104:
			owner.showMessageDialog(context, PlatformBridge.current()
			                .getMenuString(79));
			break;
		case 105:
			owner.showMessageDialog(context, PlatformBridge.current()
			                .getMenuString(80));
			break;
		case 106:
			owner.showMessageDialog(context, PlatformBridge.current()
			                .getMenuString(81));
			break;
		case 107:
			owner.showMessageDialog(context, PlatformBridge.current()
			                .getMenuString(83));
			break;
		case 108:
			owner.showMessageDialog(context, PlatformBridge.current()
			                .getMenuString(84));
			break;
		case 109:
			owner.showMessageDialog(context, PlatformBridge.current()
			                .getMenuString(85));
			break;
		case -1:
		default:
			owner.showMessageDialog(context, PlatformBridge.current()
			                .getMenuString(82));
			break;
		}
	}

	@Override
	protected void onCancelled() {

	}

	@Override
	protected Integer doInBackground(Void... params) {
		return checkMigration(params);
	}

	/**
	 * Runs on the UI thread before doInBackground. If showing fails, progressDialog stays null and
	 * checkMigration returns -1 without contacting the server.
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
		showMigrationResult(result);
	}
}
