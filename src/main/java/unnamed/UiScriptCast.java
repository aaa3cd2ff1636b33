/*
 * Casts an object to MenuController; it reports and returns null when the cast fails.
 */
package unnamed;

public class UiScriptCast {
	public static MenuController cast(Object id) {
		MenuController result;
		try {
			result = (MenuController)id;
		}
		catch (ClassCastException e) {
			ErrorReporter.report("UiScriptProcs Cast err", e);
			result = null;
		}
		return result;
	}
}
