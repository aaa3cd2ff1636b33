/*
 * Base widget holding a size, an alignment offset derived from it, touch tracking and an Android
 * view. The base element's position plus the offset gives the bounds that hitTest checks, and
 * handleInput uses hitTest to turn input slots into a result code. onFrame renders only while the
 * widget is enabled.
 */
package unnamed;

import android.view.View;

public class Widget extends Element {
    private Vec2 size;
    private int alignX;
    private int alignY;
    private Vec2 offset;
    private TouchState touch;
    private WidgetStyle style;
    /** The Android view that stands for the widget in the script view layer (ViewLayer). */
    public View view;

    public Widget() {
        this.size = new Vec2(0.0F, 0.0F);
        this.alignX = 0;
        this.alignY = 0;
        this.offset = new Vec2(0.0F, 0.0F);
        this.touch = new TouchState(this);
    }

    private void updateOffset() {
        // Alignment 0 anchors at the left or top, 1 at the centre and 2 at the right or bottom, so
        // size.x 84 with alignX 1 gives offset.x -42. Other values keep the old offset, and the
        // offset is recomputed only when an alignment changes, using the size at that moment.
        if (this.alignX == 0) {
            this.offset.x = 0.0F;
        } else if (this.alignX == 1) {
            this.offset.x = 0.0F - this.size.x * 0.5F;
        } else if (this.alignX == 2) {
            this.offset.x = 0.0F - this.size.x;
        }

        if (this.alignY == 0) {
            this.offset.y = 0.0F;
        } else if (this.alignY == 1) {
            this.offset.y = 0.0F - this.size.y * 0.5F;
        } else if (this.alignY == 2) {
            this.offset.y = 0.0F - this.size.y;
        }

    }

    public int handleInput(EffectSlot slot) {
        // Returns 0 when the input does not concern the widget, 2 while a touch is tracked, 3 once
        // dragging has cancelled it, and 1 when the input ends while it is still tracked.
        int result = 0;
        if (slot.instant) {
            // A new press counts only if its start point lies strictly inside the bounds; a miss
            // returns 0 and leaves the touch state as it is.
            if (!this.hitTest(slot.prevStartX, slot.prevStartY, slot.prevStartX, slot.prevStartY)) {
                return result;
            }

            this.touch.position.x = slot.prevStartX;
            this.touch.position.y = slot.prevStartY;
            this.touch.pointerId = 0;
            this.touch.active = true;
        }

        if (this.touch.active) {
            if (slot.decaying) {
                // Leaving the bounds cancels only when the step from the last recorded position is
                // longer than dragThreshold. Example: a press at (10,10) followed by (30,10)
                // outside gives length 20 > 5, so pointerId becomes -1 and later results are 3.
                // The position updates on every step, so the distance is measured per step.
                if (!this.hitTest(slot.endX, slot.endY, slot.endX, slot.endY)) {
                    Vec2 d = new Vec2(slot.endX - this.touch.position.x, slot.endY - this.touch.position.y);
                    if (Math.abs(d.length()) > this.touch.dragThreshold) {
                        this.touch.pointerId = -1;
                    }
                }

                this.touch.position.x = slot.endX;
                this.touch.position.y = slot.endY;
            }

            result = this.touch.pointerId != -1 ? 2 : 3;
            // The end of the input resets the touch for the next press; a cancelled touch ends
            // with 3, not 1.
            if (slot.delayed || !slot.active) {
                if (this.touch.pointerId != -1) {
                    result = 1;
                }

                this.touch.reset();
            }
        }

        return result;
    }

    public void onInputEnd() {
    }

    /**
     * Sets the widget up (its textures and sizes) through onInputEnd.
     */
    protected void init() {
        this.onInputEnd();
    }

    public void setPosition(float x, float y) {
        this.size.x = x;
        this.size.y = y;
    }

    protected void render(Widget2 g) {
    }

    public void setPosition(Vec2 position) {
        this.setPosition(position.x, position.y);
    }

    public void setSize(float width, float height) {
        this.setPosition(width, height);
    }

    public void setSize(Vec2 size) {
        this.setPosition(size.x, size.y);
    }

    public void release() {
    }

    /**
     * Advances the widget by one frame; the base widget has nothing to advance.
     */
    protected void update() {
    }

    public boolean hitTest(float start_x, float start_y, float x, float y) {
        // Strict overlap of the bounds with the rectangle (start_x, start_y) to (x, y). Passing
        // the same point twice makes it a point test in which edges miss, for example x = 84
        // against a right edge of 84.
        float[] bounds = this.getBounds();
        return bounds[0] < x && bounds[2] > start_x && bounds[1] < y && bounds[3] > start_y;
    }

    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
    }

    @Override
    public void onFrame(Widget2 g) {
        if (this.isEnabled()) {
            this.render(g);
        }

    }

    public Vec2 getSize() {
        return this.size;
    }

    public void setAlignX(int align) {
        if (this.alignX != align) {
            this.alignX = align;
            this.updateOffset();
        }
    }

    public void setAlignY(int align) {
        if (this.alignY != align) {
            this.alignY = align;
            this.updateOffset();
        }
    }

    /**
     * Sets both alignments at once.
     */
    public void setAlign(int align) {
        this.setAlignX(align);
        this.setAlignY(align);
    }

    /**
     * The widget's margins and colour, as scripts set and read them.
     */
    public WidgetStyle getStyle() {
        if (this.style == null) {
            this.style = new WidgetStyle(this);
        }
        return this.style;
    }

    protected float[] getBounds() {
        Vec32 position = this.getPositionRef();
        return new float[]{position.x + this.offset.x, position.y + this.offset.y, position.x + this.offset.x + this.size.x, position.y + this.offset.y + this.size.y};
    }

    /**
     * Replaces the children of the widget's view with the given views or TextWidgets.
     */
    public void setChildren(Object[] children) {
        Widgets box = Widgets.of(this.view);
        box.clear();
        box.addAll(children);
    }

    /**
     * Adds the view of child, a Widget, to the widget's view.
     */
    public void attach(Object child) {
        // A child that is not a Widget throws ClassCastException.
        Widgets.of(this.view).add(((Widget) child).view);
    }

    protected Vec2 getOffset() {
        return this.offset;
    }

    protected TouchState getTouch() {
        return this.touch;
    }
}
