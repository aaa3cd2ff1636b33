package unnamed;

/**
 * The game server state under the name the field and status code use.
 */
public class GameClient extends ServerProtocol {
}
