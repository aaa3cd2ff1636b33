package unnamed;

/**
 * Source of the texts in the player's language.
 */
public class Language {
    public static ResourceLoader current() {
        return ResourceLoader.getInstance();
    }
}
