package unnamed;

public interface UiListener {
}
