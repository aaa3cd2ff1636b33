package unnamed;

public class UiComponent {
}
