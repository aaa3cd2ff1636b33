package unnamed;

public class UiMenu extends UiContainer {
}
