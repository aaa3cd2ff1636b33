package unnamed;

public class StageMenu {
}
