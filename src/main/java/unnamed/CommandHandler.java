/*
 * Hook that onSystemCommand asks first; returning true consumes the command, so the built-in
 * handling is skipped.
 */
package unnamed;

public abstract interface CommandHandler {
	public abstract boolean handleCommand(int paramInt, String[] paramArrayOfString);
}
