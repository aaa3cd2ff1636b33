package unnamed;

/**
 * The sound effects under their other name: Sound.instance is SoundManager.instance.
 */
public class Sound extends SoundManager {
}
