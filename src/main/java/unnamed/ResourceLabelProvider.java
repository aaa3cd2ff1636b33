package unnamed;

/**
 * Gives the text for a number: a message, an error text or a table string.
 */
public abstract class ResourceLabelProvider {
    /** The last provider made; set once texts exist. */
    static ResourceLabelProvider latest;

    protected ResourceLabelProvider() {
        latest = this;
    }

    public abstract String getLabel(int id);

    /**
     * True once a provider has been made, so texts can be shown.
     */
    public static boolean isAvailable() {
        return latest != null;
    }
}
