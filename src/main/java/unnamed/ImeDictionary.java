package unnamed;

public class ImeDictionary {
}
