/*
 * Starts downloading a shared archive on construction. On the first request it blocks until the
 * download finishes, then wraps the data as the resource source and chains it through ArcLoader.
 */
package unnamed;

/**
 * Manages access to runtime resources.
 */
public class ResourceManager {
	public static ResourceManager instance = null;
	private ResourceLoader resources = null;
	private FileDownloadJob loader = null;
	
	public ResourceManager() {
		instance = this;
		loader = new FileDownloadJob();
		loader.download("mapres/common.zip", true);
	}
	
	public ResourceLoader getResources() {
		while (resources == null) {
			try {
				if (loader.isFinished()) {
					resources = new ResourceArchive2(loader.getData());
					GameLoop.runGc();
					resources = ArcLoader.instance.chainSource(resources);
				}
			} catch (Exception e) {
				// When this error message is ignored the download restarts; otherwise the error is
				// reported and the loop keeps polling.
				if (!ErrorReporter.isIgnored(MessageLog.getMessage(289))) {
					ErrorReporter.report(MessageLog.getMessage(290), e);
				} else {
					loader.download(loader.url, true);
				}
			}
		}

		return resources;
	}
}
