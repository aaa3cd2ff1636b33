package unnamed;

/**
 * Type of a script value, as a script's entry table records it; the code is its ordinal.
 */
public enum ScriptValue {
    NONE, INT, BOOL, STRING, OBJECT;

    public static ScriptValue of(int code) {
        return values()[code];
    }
}
