package unnamed;

public class PointsPanel {
}
