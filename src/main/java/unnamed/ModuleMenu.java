package unnamed;

/**
 * Menu of a loaded module, opened over the world screen.
 */
public class ModuleMenu extends SelectionList {
}
