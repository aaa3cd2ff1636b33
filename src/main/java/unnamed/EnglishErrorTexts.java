package unnamed;

/**
 * The result code texts in English, for the codes of ErrorMessages: codes[i] pairs with
 * messages[i]. The Chinese and Korean texts reuse the codes with their own messages.
 */
public class EnglishErrorTexts extends ErrorMessages {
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
}
