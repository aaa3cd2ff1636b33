package unnamed;

/**
 * The texts of the views under the name the gacha menu uses; see ViewStrings.
 */
public class SystemStrings extends ViewStrings {
}
