package unnamed;

public class GameSettings {
}
