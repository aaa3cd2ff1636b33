package unnamed;

/**
 * Something a {@link NodeGroup} can hold: a render item or another node.
 */
public interface GroupChild {
}
