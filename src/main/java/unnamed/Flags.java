package unnamed;

/**
 * Global switches, both false until set; they are shared by every caller.
 */
public class Flags {
  public static boolean flagOne = false;
  public static boolean flagTwo = false;
}
