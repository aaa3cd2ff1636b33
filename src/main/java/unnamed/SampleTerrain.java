package unnamed;

/**
 * Terrain that walking probes for the height under a point.
 */
public interface SampleTerrain {

    float sampleHeightFiltered(float x, float y, float z, SceneConfig filter);

    /**
     * The terrain height under a point; an infinity where there is no ground.
     */
    default float sampleAt(float x, float y, float z, SceneConfig filter) {
        return sampleHeightFiltered(x, y, z, filter);
    }
}
