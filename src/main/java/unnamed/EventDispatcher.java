package unnamed;

/**
 * A component of the scene that passes field events on to their handlers while enabled; the
 * graphics level turns it on (level 2 and up).
 */
public class EventDispatcher {
	public boolean enabled;
}
