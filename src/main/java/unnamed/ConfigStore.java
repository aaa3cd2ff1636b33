package unnamed;

/**
 * The shared game state under the name the connection and menu code use; see SaveData2.
 */
public class ConfigStore extends SaveData2 {
}
