package unnamed;

/**
 * A command record whose reply is a set of values, null when the server refused.
 */
public class NamedRecord extends CommandRecord {
	Object[] values;

	public void complete(Object[] values) {
		this.values = values;
		complete();
	}

	public Object[] getResult() {
		return this.values;
	}

	public Object[] getValues() {
		return this.values;
	}

	public boolean isReady() {
		return isComplete();
	}
}
