/*
 * Draws a blended mesh under a creature during render pass 1, but only while the scene is active
 * and the creature is in range. The mesh follows the creature's position and heading and pulses
 * slightly in size. update does no work, and dispose releases the mesh.
 */
package unnamed;

public class ShadowRenderer
implements GameStep, RenderPass {
private Mesh model;
private Creature owner;
private Matrix transform;

public ShadowRenderer(ResourceLoader resources, String path, Creature owner) {
  model = (Mesh) ScratchpadStore.loadResource(resources, path);
  model.setBlend(true);
  this.owner = owner;
  transform = new Matrix();
}

@Override
public void update(GameLoop loop) {
}

@Override
public void render(GameLoop loop, GlRenderer renderer, int pass) {
  if (pass != 1 || !loop.currentScene.active) {
    return;
  }
  if (owner.inRange) {
    transform.identity();
    transform.translate(owner.position);
    transform.rotate(0.0f, 1.0f, 0.0f, owner.heading);
    owner.applyTransform(transform, 1);
    // Element 7 always ends as the owner's height, whatever applyTransform put there.
    transform.setElement(7, owner.position.getY());
    // slight periodic pulsing of the shadow size
    float angle = 0.05f * MathUtil.sinDeg(loop.tickMod(400) * 180 / 400);
    float scale = 1.0f + angle;
    transform.scale(scale, scale, scale);
    renderer.draw(model, transform);
  }
}

@Override
public void dispose() {
  model.release();
  model = null;
  transform = null;
}

@Override
public String toString() {
  return "Shadow";
}
}
