package unnamed;

public class CursorView {
}
