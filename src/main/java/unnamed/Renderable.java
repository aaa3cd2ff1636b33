package unnamed;

/**
 * Something that draws itself in the render passes of a frame.
 */
public interface Renderable extends RenderPass {
    void render(GameLoop loop, GlRenderer renderer, int pass);
}
