package unnamed;

/**
 * A queued server command awaiting its reply. The reply parser completes it; utils carries the
 * objects that the parser needs.
 */
public class CommandRecord {
	public Object[] utils;
	boolean complete;

	public void complete() {
		this.complete = true;
	}

	public boolean isComplete() {
		return this.complete;
	}

	public boolean isFinished() {
		return this.complete;
	}

	public boolean isDone() {
		return this.complete;
	}

	/**
	 * Marks a locally answered record as done, for callers that wait on it.
	 */
	public void resume() {
		this.complete = true;
	}
}
