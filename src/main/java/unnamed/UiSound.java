package unnamed;

public class UiSound {
}
