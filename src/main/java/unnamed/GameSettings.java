package unnamed;

/**
 * The player character of this device and what the save keeps with it. Making it makes it the
 * player (Player.instance).
 */
public class GameSettings extends Player {
	/** The player, as the save and the menus reach it. */
	public static GameSettings instance;
	/** The player, as GameMain made it. */
	public static GameSettings player;
	/** The full value a script's timer counts up to. */
	public int layoutWidth;
	/** The ids of the player's last saved state; a change counts one more step. */
	public long[] history = new long[0];
	/** How often the saved state changed. */
	public int stepCount;
	/** The version of the save the shop data is written for. */
	public byte saveVersion;

	public GameSettings() {
		instance = this;
		Player.instance = this;
		// The player's status counters, as NPCs and pets get theirs when they are made.
		pathTarget = new BattleLimits();
	}
}
