package unnamed;

/**
 * State of the connection to the game server as the menus see it: busyCount is the number of
 * requests still under way.
 */
public class SessionState {
    public static final SessionState instance = new SessionState();
    public int busyCount;
}
