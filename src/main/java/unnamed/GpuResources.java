package unnamed;

/**
 * The effect code's name for {@link GlResources}.
 */
public class GpuResources extends GlResources {
}
