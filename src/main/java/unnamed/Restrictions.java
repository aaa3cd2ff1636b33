package unnamed;

/**
 * Tells whether party changes are barred right now, which they are during a battle.
 */
public class Restrictions {
    public static boolean isActive() {
        return Battle.instance != null && Battle.instance.isActive2();
    }
}
