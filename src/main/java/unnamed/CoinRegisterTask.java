/*
 * Posts one receipt and its signature, with the registrar's account id and token, to the
 * registrar's base URL plus "api/coinRegister", then reads the JSON reply. Every receipt_result
 * entry is reported to the registrar's listener, and the notification ids of entries marked for
 * clearing are stored back on the registrar. An exception is handed out through the shared error
 * array, and the latch is released either way so the waiting caller continues.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

class CoinRegisterTask implements Runnable {

	ReceiptRegistrar registrar;
	final String signature;
	final String receiptData;
	final Throwable[] thread_error;
	final CountDownLatch latch;
	
	CoinRegisterTask(ReceiptRegistrar registrar, String signature, String receiptData, Throwable[] error, CountDownLatch latch)
	{
		this.registrar = registrar;
		this.signature = signature;
		this.receiptData = receiptData;
		this.thread_error = error;
		this.latch = latch;
	}

	public void run()
	{
		try {
			ArrayList list = new ArrayList();
			// Only the signature is URL-encoded; the other values go into the form body as given.
			String encodedSig = URLEncoder.encode(signature, "UTF-8");
			String urlStr = registrar.baseUrl + "api/coinRegister";
			URLConnection conn = HttpConnection.open(urlStr);
			conn.setDoOutput(true);
			OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
			BufferedWriter bw = new BufferedWriter(osw);
			try {
				bw.write("platform_code=android");
				bw.write("&asobimo_id=" + registrar.accountId);
				bw.write("&asobimo_token=" + registrar.accountToken);
				bw.write("&signature=" + encodedSig);
				bw.write("&receipt_data=" + receiptData);
			} finally {
				bw.close();
				osw.close();
			}

			InputStreamReader isr = new InputStreamReader(conn.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			String line = "";
			String data = "";
			try {
				while ((line = br.readLine()) != null) {
					data += line;
				}
			} finally {
				br.close();
				isr.close();
			}
			
			JSONObject jsonObj = new JSONObject(data);
			JSONArray results = jsonObj.optJSONArray("receipt_result");
			// A reply without receipt_result yields no entries and an empty id array.
			int length = (results != null) ? results.length() : 0;
			for (int i = 0; i < length; ++i) {
				JSONObject result = results.getJSONObject(i);
				String notificationId = result.getString("notification_id");
				int resultCode = result.getInt("result_code");
				if (resultCode == 0) {	// 成功：購入結果を消す
					list.add(notificationId);
				} else if ((40000 < resultCode) && (resultCode < 50000)) {	// 購入結果を消す
					list.add(notificationId);
				}
				if (registrar.listener != null) {
					registrar.listener.onResult(resultCode, registrar.publicKey);
				}
			}
			// Set only when the whole reply parsed; after an exception the registrar keeps the
			// empty array that parseResponse put there.
			registrar.notificationIds = (String[])list.toArray(new String[list.size()]);
		} catch (Exception e) {
			thread_error[0] = e;
		}
		latch.countDown();
	}
}
