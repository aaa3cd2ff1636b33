package unnamed;

public class CurrentView {
}
