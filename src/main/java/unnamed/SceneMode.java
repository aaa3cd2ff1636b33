package unnamed;

/**
 * The modes a scene can be put in over the field, kept on the SceneManager's stack.
 */
public enum SceneMode {
	SHOP
}
