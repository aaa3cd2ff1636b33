package unnamed;

public class LevelLabel {
}
