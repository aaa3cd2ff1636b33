package unnamed;

public class UiWindow extends UiContainer {
}
