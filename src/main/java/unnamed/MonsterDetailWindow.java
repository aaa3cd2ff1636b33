package unnamed;

public class MonsterDetailWindow {
}
