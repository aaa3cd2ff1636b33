package unnamed;

/**
 * The display under the name the script and gacha screens use; see Screen2.
 */
public class Display3 extends Screen2 {
}
