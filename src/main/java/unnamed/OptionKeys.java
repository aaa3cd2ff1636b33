package unnamed;

/**
 * Keys of the equipment bank entries the battle menu looks at.
 */
public class OptionKeys {
	/** The option slot, the last of the nine equipment slots; the battle menu's entry 1 needs it. */
	public static final int OPTION_KIND = 8;
}
