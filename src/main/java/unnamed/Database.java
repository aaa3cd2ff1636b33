package unnamed;

/**
 * The game server state under the name the shop screen uses.
 */
public class Database extends ServerProtocol {
}
