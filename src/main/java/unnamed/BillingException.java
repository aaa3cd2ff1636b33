/*
 * Wraps a failed billing call's BillingResult; its message becomes the exception message, and
 * getResult gives callers the response code.
 */
package unnamed;

/**
 * A billing call that failed, with its result.
 */
public class BillingException extends Exception {
    final BillingResult result;

    public BillingException(int response, String message) {
        this(new BillingResult(response, message));
    }

    /**
     * A null result throws NullPointerException, because its message is read for the superclass.
     */
    public BillingException(BillingResult result) {
        super(result.message);
        this.result = result;
    }

    public BillingResult getResult() {
        return this.result;
    }
}
