/*
 * Hook object whose methods do nothing and whose queries return null. TargetTracker reads
 * fullscreen to gate its touch handling, and GameScene calls onRender after drawing each frame.
 */
package unnamed;

public class ViewHandler {
   public static ViewHandler instance;
   public boolean fullscreen;
   public boolean paused;

   public void onUpdate() {
   }

   public void onEvent(final BounceSprite bounceSprite) {
   }

   public void onRender(final Graphics graphics) {
   }

   public void onBatch(final BounceSprite[] array) {
   }

   public BounceSprite[] resolve(final boolean[] array, final int[][] array2, final int n, final Component component) {
      return null;
   }

   public Bitmap2[] getSlots(final int n) {
      return null;
   }

   public Bitmap2 createSprite(final int n, final int width, final int height) {
      return null;
   }

   public void onRemove(final BounceSprite[] array) {
   }

}
