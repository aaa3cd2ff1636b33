package unnamed;

public class TextFilter {
}
