package unnamed;

public class LagScreen {
}
