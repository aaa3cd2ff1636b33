package unnamed;

/**
 * Maps result codes to messages in English, in the order of ErrorMessages: codes[i] pairs with
 * messages[i]. The Chinese and Korean texts reuse the codes with their own messages.
 */
public class EnglishErrorTexts extends ResourceLabelProvider {
    private final int[] codes = new int[]{
            1,
            -2147483647,
            -2147483646,
            -2147483645,
            -2147418111,
            -2147418110,
            -2147418109,
            -2147418108,
            -2147418107,
            -2147418106,
            -2147352575,
            -2147352574,
            -2147352573,
            -2147352572,
            -2147352571,
            -2147352570,
            -2147352569,
            -2147352568,
            -2147352567,
            -2147352566,
            -2147352565,
            -2147352564,
            -2147352563,
            -2147352562
    };
    private final String[] messages;

    public EnglishErrorTexts() {
        this(new String[]{"Success.",
                "An error occurred.",
                "There is not enough free space.",
                "The coin purchase failed.",
                "Failed to start.",
                "Failed to start.",
                "USB debugging is enabled.\nPlease turn it off before starting.\n*The application will close.",
                "Failed to start.\n*The application will close.",
                "Failed to start.",
                "Failed to resume.",
                "Authentication failed.", "Authentication failed.", "Authentication failed.",
                "Authentication failed.", "Authentication failed.", "Authentication failed.",
                "Authentication failed.", "Authentication failed.", "Authentication failed.",
                "Authentication failed.", "Authentication failed.", "Authentication failed.",
                "Authentication failed.", "Authentication failed."});
    }

    protected EnglishErrorTexts(String[] messages) {
        this.messages = messages;
    }

    @Override
    public String getLabel(int code) {
        for (int i = 0; i < this.codes.length; ++i) {
            if (this.codes[i] == code) {
                return this.messages[i];
            }
        }

        return "";
    }
}
