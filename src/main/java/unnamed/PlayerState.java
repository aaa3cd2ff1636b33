package unnamed;

public class PlayerState {
}
