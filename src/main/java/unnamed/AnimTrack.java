package unnamed;

/**
 * The motion table shared by all player figures.
 */
public class AnimTrack extends Skeleton {

    public AnimTrack(Model table) {
        super(table);
    }
}
