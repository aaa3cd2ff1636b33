package unnamed;

public class TextCatalog {
}
