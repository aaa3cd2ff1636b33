/*
 * Per-frame paint step that draws a Battle2 view and then flushes its screen buffer while the view
 * is ready and visible. With GL graphics it sets a full-screen viewport before drawing; otherwise
 * it draws first and then shifts the graphics view by half the buffer height. Each new instance
 * replaces the static instance, which clear releases only if it still points to the caller.
 */
package unnamed;

public class BattlePaintHap implements GameStep {
        /** The step painting the current battle, if one was made. */
        public static BattlePaintHap instance;
        Battle2 view;

        public BattlePaintHap(Battle2 view) {
            this.view = view;
            instance = this;
        }

        /**
         * A new battle starts: this step stops being the battle's painter.
         */
        public void clear() {
            if (instance == this) {
                instance = null;
            }
        }

        @Override
        public void update(GameLoop loop) {
            if (GameLoop.useGlGraphics) {
                if (this.view.isReady() && this.view.visible && loop.graphics instanceof Viewport) {
                    ((Viewport) loop.graphics).setViewport(0, 0, Screen2.getWidth(), Screen2.getHeight());
                }

                this.view.draw(loop);
            } else {
                this.view.draw(loop);
                if (this.view.isReady() && this.view.visible) {
                    // Half the buffer height, e.g. 120 for a 240-pixel buffer, is passed once as a
                    // positive and once as a negative offset.
                    loop.graphics.setView(0, this.view.screenBuffer.height / 2, Screen2.getWidth(),
                            Screen2.getHeight(), 0, -this.view.screenBuffer.height / 2);
                }
            }

            if (this.view.isReady() && this.view.visible) {
                this.view.screenBuffer.flush();
            }

        }

        @Override
        public void dispose() {
        }

        @Override
        public String toString() {
            return "BattlePaint";
        }
    }
