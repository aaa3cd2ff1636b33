package unnamed;

/**
 * Sound data that a player can play.
 */
public interface SoundData extends MediaSource {
}
