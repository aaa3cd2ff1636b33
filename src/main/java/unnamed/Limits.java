package unnamed;

public class Limits {
}
