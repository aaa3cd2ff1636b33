/*
 * A step that draws into one numbered pass of a frame.
 */
package unnamed;

public interface RenderPass {
   void render(GameLoop gameLoop, GlRenderer glRenderer, int pass);
}
