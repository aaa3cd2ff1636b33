package unnamed;

/**
 * A leaf of a scene: one thing drawn under its parent's transform.
 */
public abstract class RenderItem extends SceneNode {
}
