package unnamed;

/**
 * Anything a player can be given to play: every media source is one.
 */
public interface DataSource {
}
