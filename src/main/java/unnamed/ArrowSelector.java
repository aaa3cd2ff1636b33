/*
 * Shows one entry of an option array at a time, either a Component rendered in place or a String
 * drawn centered, with swaying arrows across its width. handleInput turns horizontal input into a
 * step, or in fullscreen a delayed pointer tap on either arrow zone. The step moves index with
 * wraparound, fires event 10 and plays a cursor sound. The latest step is kept in lastStep for
 * readNavigation and getStep, and a frame with no step falls through to SelectionList's own input
 * handling.
 */
package unnamed;

public class ArrowSelector extends SelectionList {

    public boolean alwaysArrows;

    private int index;
    private int animOffset;
    /**
     * Packed color used as the highlight while unselected, but only when cursorStyle is 4.
     */
    private final int arrowColor = Graphics.rgba(0, 18, 56, 127);
    public int contentY = TextUtil.scaleX(2);
    public int arrowY = TextUtil.scaleX(2);
    public int arrowLeft = TextUtil.scaleX(5);
    public int arrowRight = TextUtil.scaleX(7);
    /** Layout values the owning screens set: arrow x offset, scroll bar width, scroll flag, delay and tag. */
    public int arrowX, barWidth, delay, tag;
    public boolean scrollEnabled;
    /**
     * Step from the latest handleInput: negative for left, positive for right, 0 for none.
     */
    private int lastStep = 0;
    /**
     * Option counts up to this value never step, so 1 keeps a single option fixed and 0 lets even
     * one option step onto itself.
     */
    private int minLength = 1;

    private Object[] options;

    public ArrowSelector() {

    }

    public ArrowSelector(Object[] objArr, int i, Placement layout, int width, int height) {
        super(null, i, layout, width, height);
        this.options = objArr;
    }

    @Override
    protected int readNavigation() {
        return this.lastStep;
    }

    public int fitToScreen() {
        return this.index;
    }

    public int getStep() {
        return this.lastStep;
    }

    public void setSingleStep(boolean z) {
        this.minLength = z ? 0 : 1;
    }

    /**
     * With z false the index is kept, so it must still fall inside the new array before the next
     * draw.
     */
    public void setOptions(Object[] objArr, boolean z) {
        this.options = objArr;
        if (z) {
            setIndex(0);
        }
    }

    @Override
    protected void draw(Graphics graphics) {
        super.draw(graphics);
        if (this.options == null) {
            return;
        }
        if (!isSelected()) {
            if (cursorStyle == 4) {
                setHighlightColor(this.arrowColor);
            }
            // Restarting the counter makes the arrows begin their sway from the start each time
            // the selector gains focus.
            this.animOffset = 0;
        } else {
            setHighlightColor(Theme.HIGHLIGHT);
        }
        // Options that are not Components are cast to String, so every other entry must be a
        // String.
        Object obj = this.options[this.index];
        if (obj instanceof Component) {
            Component component = (Component) obj;
            // Centers inside the span left after marginRight on the left and marginBottom on the
            // right: width 100, insets 10 and 20 and an item 30 wide give posX + 30.
            component.posX = this.posX + ((((this.width - this.marginRight) - this.marginBottom) - component.width) / 2) + this.marginRight;
            component.posY = this.posY + this.contentY;
            ((Component) this.options[this.index]).render(graphics);
        } else {
            graphics.setColor(Theme.WHITE);
            int a = Theme.defaultFont.stringWidth((String) this.options[this.index]);
            Object[] objArr = this.options;
            int i = this.index;
            graphics.drawString((String) objArr[i], this.posX + ((((this.width - this.marginRight) - this.marginBottom) - a) / 2) + this.marginRight, this.posY + this.contentY + Theme.defaultFont.getAscent());
        }
        if (this.alwaysArrows || this.options.length > 1) {
            BurstRenderer.drawSwayingIcon(this.animOffset, this.posX + this.arrowLeft, this.posY + this.arrowY, (this.width - this.arrowLeft) - this.arrowRight, graphics);
        }
        // The counter turns negative after int overflow, so it is reset to 0 to restart the sway.
        this.animOffset += GameLoop.frameMs;
        if (this.animOffset < 0) {
            this.animOffset = 0;
        }
    }

    @Override
    protected void handleInput() {
        if (!this.inputEnabled) {
            return;
        }
        int horizontal = InputState.instance.getHorizontal();
        // pointer taps on the left or right arrow step the selection
        if (ViewHandler.instance.fullscreen && horizontal == 0) {
            // Each tap zone is the scaled 12-unit arrow plus the smaller inset on both sides wide,
            // and marginLeft plus the scroll bar's top gap tall, starting that gap above posY.
            int scaleX = TextUtil.scaleX(12);
            int i = (this.width - this.arrowLeft) - this.arrowRight;
            int min = Math.min(this.arrowLeft, this.arrowRight);
            int i2 = scaleX + (2 * min);
            int gapBottom = getRenderer() instanceof ScrollBar ? ((ScrollBar) getRenderer()).getTopGap() : 0;
            int i3 = this.marginLeft + gapBottom;
            int i4 = 0 != min ? this.arrowLeft - min : 0;
            if (0 != min) {
                int rightInset = this.arrowRight - min;
            }
            int i5 = this.posY - gapBottom;
            // Taps are checked only when no key step arrived, and only the first delayed tap
            // inside a zone counts.
            for (int i6 = 0; i6 < EffectSlot.getSlots().length; i6++) {
                EffectSlot effectSlot = EffectSlot.getSlots()[i6];
                if (effectSlot.delayed) {
                    int i7 = effectSlot.delayedStartX;
                    int i8 = effectSlot.delayedStartY;
                    if (i5 <= i8 && i8 <= i5 + i3) {
                        int leftX = this.posX + i4;
                        if (leftX <= i7 && i7 <= leftX + i2) {
                            horizontal--;
                            BurstRenderer.addBurst(leftX, i5, i2, i3);
                            break;
                        }
                        // The right zone ends min pixels before the right edge of the inner arrow
                        // strip.
                        int i9 = (((this.posX + this.arrowLeft) + i) - scaleX) - min;
                        if (i9 <= i7 && i7 <= i9 + i2) {
                            horizontal++;
                            BurstRenderer.addBurst(i9, i5, i2, i3);
                            break;
                        }
                    }
                }
            }
        }
        this.lastStep = horizontal;
        // With no options, too few options or no step, the frame goes to SelectionList's handling
        // instead.
        if (this.options == null || this.options.length <= this.minLength || horizontal == 0) {
            super.handleInput();
            return;
        }
        // Wraps at both ends: with 3 options, index 2 plus 1 gives 0, and index 0 minus 1 gives 2.
        this.index = horizontal + this.index;
        if (this.index < 0) {
            this.index = this.options.length - 1;
        } else if (this.index >= this.options.length) {
            this.index = 0;
        }
        notifyListeners(10, this.index);
        SoundManager.instance.play("se_cursor2");
    }

    public void resetOptions(Object[] objArr) {
        setOptions(objArr, true);
    }

    /**
     * No range check is done, so the caller keeps i within options; listeners get event 10 even
     * when i is unchanged.
     */
    public void setIndex(int i) {
        this.index = i;
        notifyListeners(10, this.index);
    }
}
