package unnamed;

/**
 * A dialog for the host to show. Type 0 informs, 1 warns, 2 asks before deleting, 3 asks yes or
 * no and 4 asks yes, no or cancel.
 */
public class DialogRequest {
	public final int type;
	public final String title;
	public String message = "";

	public DialogRequest(int type, String title) {
		this.type = type;
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
