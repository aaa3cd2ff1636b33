/*
 * Sends one Purchase's signature and receipt data, with the verifier's account id and token, to
 * the verifier's server URL plus "api/coinRegisterV3", then reads the JSON reply. result[0]
 * becomes true if any receipt_result entry carries a clearing code. Every entry is also passed to
 * the verifier's listener with the purchase's order id. Failures land in thread_error[0], and the
 * caller learns that the task has finished by joining its thread.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

class CoinRegisterV3Task implements Runnable {

	PurchaseVerifier verifier;
	final Purchase purchase;
	final boolean[] result;
	final Throwable[] thread_error;
	
	CoinRegisterV3Task(PurchaseVerifier verifier, Purchase purchase, final boolean[] result, final Throwable[] thread_error)
	{
		this.verifier = verifier;
		this.purchase = purchase;
		this.result = result;
		this.thread_error = thread_error;
	}

	public void run()
	{
		try {
			String urlStr = verifier.serverUrl + "api/coinRegisterV3";
			URLConnection conn = HttpConnection.open(urlStr);
			conn.setDoOutput(true);
			OutputStreamWriter osw = null;
			BufferedWriter bw = null;
			try {
				String encodedSig = URLEncoder.encode(purchase.getSignature(), "UTF-8");
				osw = new OutputStreamWriter(conn.getOutputStream());
				bw = new BufferedWriter(osw);
				bw.write("platform_code=android");
				bw.write("&asobimo_id=" + verifier.accountId);
				bw.write("&asobimo_token=" + verifier.accountToken);
				bw.write("&signature=" + encodedSig);
				bw.write("&receipt_data=" + purchase.getReceiptData());
			} finally {
				// Close failures are swallowed so they cannot replace an exception already in
				// flight or stop the response from being read.
				if (bw != null) { try { bw.close(); } catch (Exception e) { } }
				if (osw != null) { try { osw.close(); } catch (Exception e) { } }
			}

			String line = "";
			String data = "";
			InputStreamReader isr = null;
			BufferedReader br = null;
			try {
				isr = new InputStreamReader(conn.getInputStream());			
				br = new BufferedReader(isr);
				while ((line = br.readLine()) != null) {
					data += line;
				}
			} finally {
				if (br != null) { try { br.close(); } catch (Exception e) { } }
				if (isr != null) { try { isr.close(); } catch (Exception e) { } }
			}
			
			JSONObject jsonObj = new JSONObject(data);
			JSONArray results = jsonObj.optJSONArray("receipt_result");
			int length = (results != null) ? results.length() : 0;
			for (int i = 0; i < length; ++i) {
				JSONObject obj = results.getJSONObject(i);
				int resultCode = obj.getInt("result_code");
				// Codes 0 and 40001 through 49999 count; with codes 1 and 40002 in one reply the
				// flag is still set, since one match is enough.
				if (resultCode == 0) {	// 成功：購入結果を消す
					result[0] = true;
				} else if ((40000 < resultCode) && (resultCode < 50000)) {	// 購入結果を消す
					result[0] = true;
				}
				if (verifier.listener != null) {
					verifier.listener.onResult(resultCode, purchase.getOrderId());
				}
			}
		} catch (Exception e) {
			thread_error[0] = e;
		}
	}
}
