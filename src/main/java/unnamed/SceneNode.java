package unnamed;

/**
 * A node of a scene that {@link GlRenderer#drawNode} draws: a group or a render item.
 */
public abstract class SceneNode implements GroupChild {
}
