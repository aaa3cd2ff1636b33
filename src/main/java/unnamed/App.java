package unnamed;

public class App {
}
