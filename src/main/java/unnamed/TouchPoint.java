package unnamed;

public class TouchPoint {
}
