package unnamed;

public class DictionaryUi {
}
