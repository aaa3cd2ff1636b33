package unnamed;

import java.util.Hashtable;

/**
 * The sound effects named by the skill data, one shared SoundEffect per name.
 */
public class StringPool {

	public static final StringPool instance = new StringPool();
	/** Whether sounds are played at all; BgmPlayer checks it before touching the player. */
	public static boolean soundSupported = true;

	private final Hashtable<String, SoundEffect> effects = new Hashtable<String, SoundEffect>();

	/** The effect of the name; null or an empty name gives null. */
	public synchronized SoundEffect find(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		SoundEffect effect = effects.get(name);
		if (effect == null) {
			effect = new SoundEffect(name);
			effects.put(name, effect);
		}
		return effect;
	}

	public SoundEffect toId(String name) {
		return find(name);
	}
}
