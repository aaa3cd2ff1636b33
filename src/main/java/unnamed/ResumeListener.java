package unnamed;

/**
 * Told when the host activity comes back to the foreground.
 */
public interface ResumeListener {
	void onResume();
}
