package unnamed;

public class Display {
}
