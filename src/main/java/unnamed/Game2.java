package unnamed;

/**
 * The player's items, money and points under the name the gacha, shop and script screens use;
 * see PlayerData.
 */
public class Game2 extends PlayerData {
}
