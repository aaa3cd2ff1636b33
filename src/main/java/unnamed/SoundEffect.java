package unnamed;

/**
 * A sound effect named by the data, played with SoundManager.play.
 */
public class SoundEffect {
	public final String name;

	public SoundEffect(String name) {
		this.name = name;
	}
}
