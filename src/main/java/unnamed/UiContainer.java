package unnamed;

public class UiContainer extends UiComponent {
}
