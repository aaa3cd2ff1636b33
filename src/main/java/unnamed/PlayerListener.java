package unnamed;

/**
 * Told of a player's events: 1 started, 2 stopped, 3 ended, 7 looped (param is the loop count).
 */
public interface PlayerListener {
	void onEvent(BasePlayer player, int event, int param);
}
