package unnamed;

/**
 * The key state under the name the script scene and card screens use; see InputState.
 */
public class Input extends InputState {
	/** The same state as InputState.instance. */
	public static final InputState state = InputState.instance;
}
