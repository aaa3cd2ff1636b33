package unnamed;

/**
 * Input and output of the debug menus: each read shows the platform's entry dialog with the
 * current value and waits for the answer. A cancelled or unreadable entry keeps the value given.
 */
public class Prompt {
    public static final Prompt instance = new Prompt();

    private String ask(int mode, int maxLength, String current) {
        TextInput input = new TextInput();
        input.open(mode, maxLength, current, null);
        input.waitDone();
        String text = input.take();
        return text == null ? current : text;
    }

    public String readString(String current) {
        return ask(2, 0, current);
    }

    public String readLine() {
        return ask(2, 0, "");
    }

    public int readInt(int current) {
        return readIntWithLimit(current, 0);
    }

    /**
     * maxDigits above 0 limits how many characters may be typed.
     */
    public int readIntWithLimit(int current, int maxDigits) {
        String text = ask(0, maxDigits, String.valueOf(current));
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return current;
        }
    }

    public float readFloat(float current) {
        String text = ask(2, 0, String.valueOf(current));
        try {
            return Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return current;
        }
    }

    private String printed;

    /**
     * Prints a line to the console without waiting. The debug menus print their heading on every
     * frame, so a line the same as the one printed last is not printed again.
     */
    public synchronized void print(String message) {
        if (message != null && !message.equals(this.printed)) {
            this.printed = message;
            Platform.log(message);
        }
    }
}
