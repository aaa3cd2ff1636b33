package unnamed;

/**
 * A command record whose reply is one int result code. The record id is separate from any id
 * the command itself carries.
 */
public class CallRecord extends CommandRecord {
	int recordId;
	int result = -1;
	int value;

	public void complete(int result) {
		this.result = result;
		complete();
	}

	public void setResult(int result) {
		complete(result);
	}

	/**
	 * Stores the result code and the value that came with it, and completes the record.
	 */
	public void applyResult(int result, int value) {
		this.value = value;
		complete(result);
	}

	public int getResult() {
		return this.result;
	}

	public int getResultCode() {
		return this.result;
	}

	public int getStatus() {
		return this.result;
	}

	public int getState() {
		return this.result;
	}

	public void setState(int state) {
		this.result = state;
	}

	public int getValue() {
		return this.value;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public int getRecordId() {
		return this.recordId;
	}
}
