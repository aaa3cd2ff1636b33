/*
 * Two global switches, both off until assigned.
 */
package unnamed;

public class Flags {
  public static boolean feedbackEnabled = false;
  public static boolean flagTwo = false;
}
