/*
 * Fetches one URL through AssetReader and UrlFileSource.shared, either on the calling thread with
 * retries or on a worker thread whose result is polled. The async path first resets
 * TuusinManager's timer and pending transfer; run then stores data or error. getData joins the
 * worker before it returns the bytes or rethrows the failure.
 */
package unnamed;

// A single file downloading process

public class FileDownloadJob implements Runnable {

    /**
     * Both fields are volatile so that a caller polling isFinished sees what the worker writes.
     */
    volatile Throwable error;
    volatile byte[] data;
    Thread worker;

    public String url;

    public void cancel() {
        if (worker != null) {
            ArrayUtil.join(worker);
        }
    }
    public void start(String url) {
        download(url, false);
    }
    public void download(String url, boolean async) {
        this.url = url;
        if (!async) {
            if (TuusinManager.instance != null) {
                TuusinManager.instance.flush();
            }
            int attempts = 0;
            // The blocking path loops until a fetch succeeds, reporting each failure, and never
            // gives up on its own.
            while (true) {
                try {
                    data = AssetReader.fetch(UrlFileSource.shared, url);
                    return;
                } catch (Exception ex) {
                    GameLoop.reportError(MessageLog.getMessage(286), ex);
                    attempts++;
                }
            }
        } else {
            if (TuusinManager.instance != null) {
                TuusinManager.instance.reset();
            }
            error = null;
            data = null;
            worker = new Thread(this, "FileDlJob");
            worker.start();
        }
    }
    public boolean isFinished() {
        return data != null || error != null;
    }
    public byte[] getData() {
        try {
            // Joins the worker first, so a caller may use getData without polling isFinished; a
            // stored Error or Exception takes precedence over data.
            cancel();
            if (error instanceof Error) {
                throw (Error) error;
            }
            if (error instanceof Exception) {
                throw (Exception) error;
            }
            if (data == null) {
                throw new RuntimeException();
            }
            return data;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    @Override
    public void run() {
        try {
            ScratchpadStore.beginAccess();
            try {
                data = AssetReader.fetch(UrlFileSource.shared, url);
            } finally {
                ScratchpadStore.endAccess();
            }
        } catch (Throwable t) {
            error = t;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
