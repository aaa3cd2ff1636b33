package unnamed;

/**
 * Base of the application class that the host starts: launch runs the application on its own
 * thread. Requests to the host (open a page, show a web panel, update, ...) are passed to the
 * system's onSystemCommand with their type and arguments.
 */
public abstract class RequestQueue {
	private static RequestQueue instance;
	/** Arguments the host started the application with. */
	public String[] arguments = new String[0];
	/** Start parameter the host passed, read by getPayload. */
	public String payload = "";

	protected RequestQueue() {
		instance = this;
	}

	public static RequestQueue getInstance() {
		return instance;
	}

	public abstract void launch();

	public String[] getArguments() {
		return arguments;
	}

	public String getPayload() {
		return payload;
	}

	public void send(int type, String[] args) {
		AndroidDojaSystem.getInstance().onSystemCommand(type, args);
	}

	public void post(int type, String[] args) {
		send(type, args);
	}

	public void enqueue(int type, String[] args) {
		send(type, args);
	}

	public void submit(int type, String[] args) {
		send(type, args);
	}

	public void request(int type, String[] args) {
		send(type, args);
	}
}
