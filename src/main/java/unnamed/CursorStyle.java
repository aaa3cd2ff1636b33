package unnamed;

public class CursorStyle {
}
