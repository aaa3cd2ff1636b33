/*
 * Abstract hook that turns a purchase response code, signed data and signature into an array of
 * string fields.
 */
package unnamed;

/**
 * Purchase Result Parser.
 */
public abstract class ResultParser {

    public abstract String[] parseResponse(int code, String data, String signature);
}
