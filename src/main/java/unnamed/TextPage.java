package unnamed;

public class TextPage {
}
