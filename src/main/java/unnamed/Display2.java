package unnamed;

/**
 * The shared layout sizes, fonts and colours under the name the script and gacha screens use;
 * see Theme.
 */
public class Display2 extends Theme {
}
