package unnamed;

/**
 * Screen that holds the panels of a menu and passes input to the selected one.
 */
public class MenuWidget extends BaseScreen {
}
