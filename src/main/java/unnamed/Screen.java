package unnamed;

public class Screen {
}
