package unnamed;

/**
 * Window that ends with a choice: state becomes 4 when an entry was chosen, and result holds it.
 * Other end states mean nothing was chosen.
 */
public class ChoiceWidget extends ComponentContainer {
    public int state;
    public int result;
}
