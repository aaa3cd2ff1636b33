package unnamed;

/**
 * The outcome of a billing call: the store's response code (0 is success) and a message.
 */
public class BillingResult {
    final int response;
    final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return this.response == 0;
    }

    @Override
    public String toString() {
        return "BillingResult: " + this.message + " (response: " + this.response + ")";
    }
}
