package unnamed;

public class OptionKeys {
}
