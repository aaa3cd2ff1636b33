package unnamed;

/**
 * Animation data made of actions, each a run of frames.
 */
public abstract class Animation3D implements Resource {

    /**
     * The length of an action, 65536 per frame. A length of 65536 plays for 100 ms.
     */
    public abstract int getDuration(int action);
}
