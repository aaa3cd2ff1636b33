/*
 * Runs one binary POST on a background thread and hands the reply or the failure to one later
 * caller. start builds the connection, masks the body with PacketUtil.xorKey when a key is set,
 * and starts run, which stores either response or error. hasOutcome and isDone let a caller poll;
 * getResponse blocks, then consumes the outcome so that the next start is allowed. cancel sets
 * stopRequested, which makes run drop its reply and hides any stored response from hasOutcome.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class BinaryRequestThread implements Runnable {

	boolean stopRequested;

	private Thread worker;
	private HttpRequest connection;
	private Throwable error;
	private byte[] response;

	public void cancel() {
		if (connection != null) {
			stopRequested = true;
		}
		error = null;
		response = null;
	}
	public void start(String url, byte[] body, int offset, int length, boolean noIndicator) {
		// start is refused while a worker is alive or an outcome has not been collected, so
		// getResponse or cancel must clear it first.
		if (!isDone()) {
			throw new RuntimeException();
		}
		try {
			byte[] payload = body;
			if (PacketUtil.xorKey != null) {
				payload = PacketUtil.xorBytes(null, payload, PacketUtil.xorKey);
			}
			connection = ScratchpadStore.postForm(url, payload, offset, length);
			PacketUtil.addAuthHeaders(connection);
			if (Platform.getDeviceType() == 3 && noIndicator) {
				connection.setHeader("X-NOINDICATOR", "1");
			}
			stopRequested = false;
			try {
				worker = new Thread(this, "BinaryTuusinCtrl");
				// Priority 1 is Thread.MIN_PRIORITY, so the transfer runs at the lowest thread
				// priority.
				worker.setPriority(1);
				worker.start();
			}
			catch (Throwable t) {
				ScratchpadStore.closeQuietly(connection);
				throw t;
			}
		}
		catch (Throwable t) {
			// Failures during setup or thread start are kept in error, so they surface from the
			// next getResponse rather than from start.
			error = t;
		}
	}
	public void awaitCompletion() {
		if (worker != null) {
			while (true) {
				try {
					worker.join();
					break;
				}
				catch (InterruptedException e) {
				}
			}
		}
	}
	public boolean isDone() {
		return (worker == null || !worker.isAlive()) && !hasOutcome();
	}
	public boolean hasOutcome() {
		// A response counts only while stopRequested is false; an error counts either way.
		return error != null || !stopRequested && response != null;
	}
	public byte[] getResponse() {
		try {
			awaitCompletion();
			if (!hasOutcome()) {
				throw new RuntimeException();
			}
			if (error != null) {
				Throwable failure = error;
				error = null;
				if (failure instanceof Exception) {
					throw (Exception) failure;
				}
				else {
					throw (Error) failure;
				}
			}
			byte[] data = response;
			response = null;
			return data;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	public DataInputStream getStream() {
		return new DataInputStream(new ByteArrayInputStream(getResponse()));
	}
	@Override
	public void run() {
		int status = -1;
		try {
			ScratchpadStore.beginAccess();
			byte[] buffer;
			try {
				try {
					ScratchpadStore.connect(connection);
					if (stopRequested) {
						return;
					}
					Thread.yield();
					ErrorReporter.sleep(250L);
					Thread.yield();
				}
				finally {
					status = connection.getResponseCode();
				}
				buffer = ScratchpadStore.readResponseBody(connection);
				if (stopRequested) {
					return;
				}
				if (PacketUtil.xorKey != null) {
					PacketUtil.xorBytes(buffer, buffer, PacketUtil.xorKey);
				}
			}
			finally {
				ScratchpadStore.closeQuietly(connection);
				ScratchpadStore.endAccess();
				// A 503 status keeps the worker alive three more seconds, so isDone stays false
				// and no new request can start during that wait.
				if( status == 503 ){
					ErrorReporter.sleep(3000L);
				}
			}
			response = buffer;
		}
		catch (Throwable t) {
			error = t;
		}
	}

	/**
	 * Throws any Throwable without a checked-exception declaration; the RuntimeException return
	 * type only lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
