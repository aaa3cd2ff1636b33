/*
 * As a Runnable, runs the startup checks that decide how the game opens after login, then either
 * opens a browser page or queues a load request. The run method first loops over four checks, each
 * retried until it succeeds, which fill the maintenance, open-browser and display-title flags from
 * the server's JSON. During maintenance it reports a message and shuts down; otherwise
 * open-browser takes priority over a hidden title. A launching VIEW intent with an l query
 * parameter adds one more queued request. The static HTTP and flat-JSON helpers are also used by
 * the migration tasks.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import com.celes.app.AndroidBootActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LoginLaunchTask implements Runnable {
	/**
	 * These flags are written by the fetch methods during runStartupChecks and read afterwards by
	 * run. Their defaults are no maintenance, no browser and title shown.
	 */
	private boolean gameMaintenance = false, openBrowser = false,
	                displayTitle = true;
	private String accountId;
	private String accountToken;
	private final GameBootstrap callback;

	public LoginLaunchTask(String accountId, String accountToken,
	                final GameBootstrap callback) {
		this.accountId = accountId;
		this.accountToken = accountToken;
		this.callback = callback;
	}

	/**
	 * Splits everything from the first brace onward on braces, whitespace, colons, commas and
	 * quotes, then pairs the remaining non-empty tokens in order as name and value. Example:
	 * {"a":"1", "b":true} gives the tokens a,1,b,true and the map a=1, b=true. Names and values
	 * must contain none of those delimiters, and nested objects flatten into the same map. A
	 * duplicate name keeps its later value, and a name left without a value is dropped. Returns
	 * null for null input or input with no brace.
	 */
	public static HashMap parseJsonMap(String response) {
		String json;
		int start;

		if (response != null && (start = response.indexOf('{')) >= 0) {
			// Extract the string from the first curly brace onwards
			json = response.substring(start);
		} else {
			// No JSON object in the response
			return null;
		}

		HashMap map = new HashMap();

		// Separate the body using curly braces, tab, new line, carriage
		// return, colon, comma, quotation mark, and space as delimiters
		Pattern separatePattern = Pattern.compile("[{}\t\r\n:,\" ]");

		// A leading brace or consecutive delimiters produce empty tokens, which the loop below
		// skips.
		String[] jsonBody = separatePattern.split(json);

		// Strip the data from the name value pairs
		boolean cacheFlag = true;
		String name = new String();

		for (int index = 0; index < jsonBody.length; index++) {
			if (jsonBody[index].length() > 0) {
				if (cacheFlag) {
					// Cache the name portion of the name value pair
					cacheFlag = false;
					name = jsonBody[index];
				} else {
					// Enter the name value mapping into the map and clean the
					// cache
					cacheFlag = true;
					map.put(name, jsonBody[index]);
				}
			}
		}

		return map;
	}

	/**
	 * Appends each param as name=value& and then cuts the last character. Example: [a=1, b=2] on s
	 * gives s?a=1&b=2, while an empty non-null list gives plain s because the '?' is cut. Names
	 * and values are put in as given. The whole body is returned, decoded with the default
	 * charset. The finally block shuts the connection manager down on both success and failure.
	 */
	public static String httpGet(String service, List paramList) throws IOException {
		DefaultHttpClient httpClient = null;
		String response;

		try {
			httpClient = new DefaultHttpClient();

			String url = service;

			if (paramList != null) {
				url += "?";

				for (Iterator i = paramList.iterator(); i.hasNext();) {
					NameValuePair tmp = (NameValuePair) i.next();

					url += tmp.getName() + "=" + tmp.getValue() + "&";
				}

				url = url.substring(0, url.length() - 1);
			}

			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();

			httpResponse.getEntity().writeTo(byteArray);
			response = byteArray.toString();
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}

			httpClient = null;
		}

		return response;
	}

	/**
	 * Sends the params as a URL-encoded form body and returns the whole response body, decoded
	 * with the default charset. The finally block shuts the connection manager down even when
	 * execute throws.
	 */
	public static String httpPost(String service, List paramList) throws IOException {
		DefaultHttpClient httpClient = null;
		String response;

		try {
			httpClient = new DefaultHttpClient();

			HttpPost httpPost = new HttpPost(service);

			httpPost.setEntity(new UrlEncodedFormEntity(paramList));

			HttpResponse httpResponse = httpClient.execute(httpPost);
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();

			httpResponse.getEntity().writeTo(byteArray);
			response = byteArray.toString();
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}

			httpClient = null;
		}

		return response;
	}

	/**
	 * Runs checks 0 to 3 strictly in order. A failing check is retried at once with no delay or
	 * limit, so this method returns only after all four have succeeded.
	 */
	private void runStartupChecks(String id, String token) {
		int checkId = 0;

		// Retry each check until it succeeds, then move on to the next one
		while (true) {
			switch (checkId) {
			case 0:
				if (checkStartup()) {
					checkId = 1;
				}
				continue;
			case 1:
				if (fetchMaintenanceFlag("android")) {
					checkId = 2;
				}
				continue;
			case 2:
				if (fetchOpenBrowserFlag("android", id, token)) {
					checkId = 3;
				}
				continue;
			case 3:
				if (fetchDisplayTitleFlag("android", id, token)) {
					checkId = 4;
				}
				continue;
			case 4:
				return;
			default:
				continue;
			}
		}
	}

	/**
	 * Always returns true, so check 0 passes on the first try.
	 */
	private boolean checkStartup() {
		if (GameUrls.isStaging()) {
		}

		return true;
	}

	/**
	 * Sets gameMaintenance only when is_game_maintenance is exactly the string true. A network
	 * failure, a reply with no JSON (a null map) or a missing key throws inside the try. The
	 * exception is passed to the callback with this check's own code, and false is returned so the
	 * check repeats.
	 */
	private boolean fetchMaintenanceFlag(String platformCode) {
		boolean result = false;

		try {
			List<NameValuePair> param = new ArrayList<NameValuePair>();

			param.add(new BasicNameValuePair("platform_code", platformCode));

			String res = httpPost(ServerConfig.server("game.example") + "/api/checkGameMaintenance", param);

			HashMap map = parseJsonMap(res);

			gameMaintenance = ((String) (map.get("is_game_maintenance")))
			                .equals("true");
			result = true;
		} catch (final Exception e) {
			callback.handleError(-2147352568, e);
		}

		return result;
	}

	/**
	 * Same pattern as the maintenance check, but it also sends the account id and token, reads
	 * is_open_browser and reports a different error code.
	 */
	private boolean fetchOpenBrowserFlag(String platformCode, String id,
	                String token) {
		boolean result = false;

		try {
			List<NameValuePair> param = new ArrayList<NameValuePair>();

			param.add(new BasicNameValuePair("platform_code", platformCode));
			param.add(new BasicNameValuePair("asobimo_id", id));
			param.add(new BasicNameValuePair("asobimo_token", token));

			String res = httpPost(ServerConfig.server("game.example") + "/api/checkOpenBrowser", param);

			HashMap map = parseJsonMap(res);

			openBrowser = ((String) (map.get("is_open_browser")))
			                .equals("true");
			result = true;
		} catch (final Exception e) {
			callback.handleError(-2147352567, e);
		}

		return result;
	}

	/**
	 * Same pattern again for is_display_title. Any value other than exactly true hides the title.
	 */
	private boolean fetchDisplayTitleFlag(String platformCode, String id,
	                String token) {
		boolean result = false;

		try {
			List<NameValuePair> param = new ArrayList<NameValuePair>();

			param.add(new BasicNameValuePair("platform_code", platformCode));
			param.add(new BasicNameValuePair("asobimo_id", id));
			param.add(new BasicNameValuePair("asobimo_token", token));

			String res = httpPost(ServerConfig.server("game.example") + "/api/checkDisplayTitle", param);

			HashMap map = parseJsonMap(res);

			displayTitle = ((String) (map.get("is_display_title")))
			                .equals("true");
			result = true;
		} catch (final Exception e) {
			callback.handleError(-2147352566, e);
		}

		return result;
	}

	@Override
	public void run() {
		// Copy the context from the callback
		final AndroidBootActivity context = callback.getActivity();
		final String loginToken = accountToken;
		final String accountId = this.accountId;
		final Intent viewIntent = new Intent();

		// Blocks until all four checks succeed, so the flags read below always hold server values.
		runStartupChecks(accountId, loginToken);

		// Maintenance ends startup here: no intent is built or started, and the launch-intent
		// check below is skipped.
		if (gameMaintenance) {
			final String message = LocalizedStrings.getString(21);

			ErrorReporter.report(message);
			// The message tells that the app ends.
			ErrorReporter.shutdown();
			return;
		}

		viewIntent.setAction(Intent.ACTION_VIEW);

		// The three branches are exclusive and ordered, so open-browser wins even when the title
		// is hidden. Only this branch starts an activity.
		if (openBrowser) {
			final String path = ServerConfig.server("game.example") + "/register?platform_code=android&asobimo_id="
			                + accountId + "&asobimo_token=" + loginToken
			                + "&scheme=" + callback.buildAppCallUrl();
			final SsidLookup lookup1 = new SsidLookup(context,
			                "com.asobimo.celes_alpha");
			final String primarySsid = lookup1.lookup(context);
			String ssid;

			// If the first lookup returns empty, the second lookup is used, even when it is also
			// empty.
			if (primarySsid.length() > 0) {
				ssid = primarySsid;
			} else {
				ssid = new SsidLookup(context, "com.asobimo.celes_alpha2")
				                .lookup(context);
			}

			final String uri = path + "&eqssid=" + ssid + "&"
			                + GameUrls.getDistributionParam() + "&"
			                + GameUrls.getPlatformParam();

			viewIntent.setData(Uri.parse(uri));
			context.startActivity(viewIntent);

			AndroidDojaSystem.waitForFocus(context);
		} else if (!displayTitle) {
			final String path = ServerConfig.server("game.example") + "/register_free?platform_code=android&asobimo_id="
			                + accountId + "&asobimo_token=" + loginToken;
			final String uri = path + "&" + GameUrls.getDistributionParam()
			                + "&" + GameUrls.getPlatformParam();

			viewIntent.setData(Uri.parse(uri));

			// Queues only the register URL, with the other three slots empty, and waits for
			// loading to finish.
			sendAndWait(uri, "", "", "");
		} else {
			final String shopUrl = ServerConfig.server("game.example") + "/shop.php?act=login&l=index&a="
			                + accountId + "&s=" + loginToken;

			viewIntent.setData(Uri.parse(shopUrl));
		}

		// This check is independent of the branches above. If the activity was launched by a VIEW
		// intent whose URI has an l parameter, it queues URLs built from that value and waits. For
		// example, ?l=x passes x to GameUrls.buildUrl. In the hidden-title case, two requests are
		// therefore queued one after the other.
		if (Intent.ACTION_VIEW.equals(context.getIntent().getAction())) {
			Uri data = context.getIntent().getData();

			if (data != null) {
				String queryName = data.getQueryParameter("l");

				if (queryName != null) {
					sendAndWait(GameUrls.buildUrl(queryName, accountId,
					                loginToken), GameUrls.buildShopUrl(
					                accountId, loginToken), GameUrls.buildIndexUrl(
					                accountId, loginToken), GameUrls
					                .getAddPointUrl());
				}
			}
		}
	}

	/**
	 * Sends the four URLs in this fixed order as request 14, then polls every 16 ms until the
	 * system reports no loading task. An exception during sleep is ignored and polling continues.
	 */
	private void sendAndWait(String loginUrl, String shopUrl, String indexUrl,
	                String addPointUrl) {
		String[] arg = { loginUrl, shopUrl, indexUrl, addPointUrl };

		RequestQueue.getInstance().send(14, arg);

		while (((AndroidDojaSystem) DojaSystem.instance).hasLoadingTask()
		                && true) {
			try {
				Thread.sleep(16);
			} catch (final Exception e) {

			}
		}
	}
}
