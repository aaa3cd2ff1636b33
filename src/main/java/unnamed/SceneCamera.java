package unnamed;

/**
 * The ground of a scene as seen by things placed on it: the height under a point.
 */
public interface SceneCamera {

    float sampleHeightFiltered(float x, float y, float z, SceneConfig filter);

    /**
     * The ground height under a point; an infinity where there is no ground.
     */
    default float groundHeight(float x, float y, float z, SceneConfig filter) {
        return sampleHeightFiltered(x, y, z, filter);
    }
}
