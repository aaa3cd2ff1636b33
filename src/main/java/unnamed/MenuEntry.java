package unnamed;

/**
 * One row of a MenuList: its label, the object it stands for and whether it was ticked.
 */
public class MenuEntry {
    public String label;
    public Object data;
    public boolean checked;

    public MenuEntry(String label, Object data) {
        this.label = label;
        this.data = data;
    }

    /**
     * True when the label equals text.
     */
    public boolean matches(String text) {
        return this.label != null && this.label.equals(text);
    }
}
