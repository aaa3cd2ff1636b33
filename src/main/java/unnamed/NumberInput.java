package unnamed;

/**
 * Number entry for the debug editors (see Prompt).
 */
public class NumberInput extends Prompt {
    public static final NumberInput instance = new NumberInput();

    public int prompt(int current) {
        return readInt(current);
    }

    public float prompt(float current) {
        return readFloat(current);
    }
}
