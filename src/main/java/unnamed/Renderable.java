package unnamed;

/**
 * Something that draws itself in the render passes of a frame; a step manager forwards the passes
 * to it.
 */
public interface Renderable extends RenderPass {
    void render(GameLoop loop, GlRenderer renderer, int pass);
}
