package unnamed;

/**
 * A command record whose reply says whether the purchase went through.
 */
public class PurchaseRequest extends CommandRecord {
	boolean success;

	public void complete(boolean success) {
		this.success = success;
		complete();
	}

	public boolean isSuccess() {
		return this.success;
	}
}
