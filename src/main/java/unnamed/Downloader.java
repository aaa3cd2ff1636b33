package unnamed;

/**
 * Fetches whole files over HTTP.
 */
public class Downloader {
	/**
	 * Tries up to attempts times (at least once); null when every attempt failed or the server
	 * does not have the file.
	 */
	public static byte[] download(int attempts, String url) {
		for (int i = 0; i < Math.max(1, attempts); i++) {
			HttpRequest request = null;
			try {
				request = ScratchpadStore.openConnectionWithRetry(url);
				if (request == null) {
					return null;
				}
				return ScratchpadStore.readResponseBody(request);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (request != null) {
					ScratchpadStore.closeQuietly(request);
				}
			}
		}
		return null;
	}
}
