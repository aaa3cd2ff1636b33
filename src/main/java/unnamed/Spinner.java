/*
 * Stepper control that shows either a number between min and max or one entry of an options array.
 * Its arrow icons sit on either side in orientation 0, and above and below in any other
 * orientation. Its width is a label area plus length, and its height is thickness. handleInput
 * moves index by step from horizontal or vertical input, or in orientation 0 from a fullscreen tap
 * on the left or right half, wrapping or clamping at the ends. A change plays a cursor sound and
 * sends event 3, and a Component option at the index is selected and activated.
 */
package unnamed;

public class Spinner extends NotifyingComponent {

    public boolean highlighted;
    /**
     * Arrow sizes along the control's axis and across it; initArrows swaps the two between
     * orientations.
     */
    private int arrowSize;
    private int arrowLength;
    /**
     * Millisecond counter driving the arrow sway and bob; it is reset while unselected.
     */
    private int animPhase;

    private Object[] options = null;
    /**
     * When true the index clamps at min and max; when false it jumps to the other end.
     */
    private boolean wrap;
    private String text;

    private int index;
    public int min;
    public int max;
    private int step;
    private int orientation;
    private boolean showRange;
    /**
     * Extent across the axis: the font height or tallest option, plus arrow room when vertical.
     */
    private int thickness;

    /**
     * Extent of the value strip along the axis, arrows included.
     */
    private int length;

    public Spinner(String text, int widthUnits, int length, int index, int min, int max, int step, int orientation, int cellCount) {
        // Width units are turned into pixels here; a negative value stays negative and so makes
        // the label area the text width.
        this(text, widthUnits * Theme.getLineHeight(), length, index, min, max, step, orientation, cellCount, false);
    }

    public Spinner(String text, int width, int length, int index, int min, int max, int step, int orientation, int cellCount, boolean showRange) {
        this.text = text;
        this.index = index;
        this.min = min;
        this.max = max;
        this.step = step;
        this.orientation = orientation;
        this.showRange = showRange;
        initArrows(orientation);
        // The range display needs room for the index, a slash and max, so cellCount 2 becomes 5
        // cells.
        int cells = showRange ? (cellCount * 2) + 1 : cellCount;
        this.length = Theme.getLineHeight() * cells;
        this.thickness = Theme.defaultFont.getHeight();
        if (width >= 0) {
            this.width = width;
        } else {
            this.width = Theme.defaultFont.stringWidth(text);
        }
        // A non-negative length replaces the cell-based length, with no arrow room added.
        if (length >= 0) {
            this.length = length;
        } else {
            expandSize(orientation);
        }
        this.width += this.length;
        this.height = this.thickness;
        this.enabled = true;
    }

    public Spinner(String text, int widthUnits, int lengthUnits, Object[] options, int index, int orientation) {
        this.text = text;
        this.options = options;
        this.index = index;
        this.min = 0;
        // The index runs over the option positions, one position at a time.
        this.max = options.length - 1;
        this.step = 1;
        this.orientation = orientation;
        initArrows(orientation);
        for (int i = 0; i < options.length; i++) {
            int optionWidth;
            int optionHeight;
            if (options[i] instanceof Component) {
                Component c = (Component) options[i];
                optionWidth = c.getWidth();
                optionHeight = c.getHeight();
            } else {
                String optionStr = options[i].toString();
                optionWidth = Theme.defaultFont.stringWidth(optionStr);
                optionHeight = Theme.defaultFont.getHeight();
            }
            // length becomes the widest option and thickness the tallest, before arrow room is
            // added.
            if (this.length < optionWidth) {
                this.length = optionWidth;
            }
            if (this.thickness < optionHeight) {
                this.thickness = optionHeight;
            }
        }
        // A non-negative lengthUnits replaces the measured length directly, with no arrow room
        // added.
        if (lengthUnits >= 0) {
            this.length = lengthUnits;
        } else {
            expandSize(orientation);
        }
        if (widthUnits >= 0) {
            this.width = Theme.getLineHeight() * widthUnits;
        } else {
            this.width = Theme.defaultFont.stringWidth(text);
        }
        this.width += this.length;
        this.height = this.thickness;
        this.enabled = true;
    }

    private void initArrows(int orientation) {
        if (orientation == 0) {
            this.arrowSize = TextUtil.scaleX(7);
            this.arrowLength = TextUtil.scaleX(11);
            return;
        }
        this.arrowSize = TextUtil.scaleX(11);
        this.arrowLength = TextUtil.scaleX(7);
    }

    private void expandSize(int orientation) {
        // Horizontal adds one arrow at each end of the strip; vertical makes the strip at least
        // one arrow wide and adds one arrow above and one below.
        if (orientation == 0) {
            this.length += this.arrowSize * 2;
            return;
        }
        if (this.length < this.arrowSize) {
            this.length = this.arrowSize;
        }
        this.thickness += this.arrowLength * 2;
    }

    public void setIndex(int index) {
        if (index < this.min) {
            index = this.min;
        } else {
            if (index > this.max) {
                index = this.max;
            }
        }
        this.index = index;
    }

    @Override
    protected void draw(Graphics graphics) {
        int bias;
        if (isSelected()) {
            // Bobs the vertical arrows by up to 4 pixels over each 500 ms: phase 250 gives 90
            // degrees, sin 1 and bias -4.
            bias = -((int) (4 * MathUtil.sinDeg((this.animPhase % 500) * 180 / 500)));
        } else {
            this.animPhase = 0;
            bias = 0;
        }
        int right = this.posX + this.width;
        int y = this.posY;

        if (this.text != null) {
            graphics.setColor(Theme.WHITE);
            graphics.drawString(this.text, this.posX, y + Theme.defaultFont.getAscent() + ((this.height - Theme.defaultFont.getHeight()) / 2));
        }

        int itemX;
        int itemY;
        int itemW;
        int itemH;
        if (this.orientation == 0) {
            int arrowY = y + ((this.thickness - this.arrowLength) / 2);
            BurstRenderer.drawSwayingIcon(this.animPhase, right - this.length, arrowY, this.length, graphics);
            // The value area sits between the two arrows: it starts arrowSize in from the strip's
            // left edge and is length minus two arrows wide.
            itemX = right - (this.length - this.arrowSize);
            itemY = y;
            itemW = this.length - (this.arrowSize * 2);
            itemH = this.thickness;
        } else {
            int arrowX = (this.length - this.arrowSize) / 2;
            // The upper and lower arrows use transforms 4 and 6 and move toward each other by
            // bias; transform 0 is restored afterwards.
            graphics.setTransform(4);
            UiImages.drawIconAt(graphics, right - this.length + arrowX, this.posY - bias, 24, 0, 7, 11);
            graphics.setTransform(6);
            UiImages.drawIconAt(graphics, right - this.length + arrowX, (this.posY + this.height) - this.arrowLength + bias, 24, 0, 7, 11);
            graphics.setTransform(0);
            itemX = right - this.length;
            itemY = y + this.arrowLength;
            itemW = this.length;
            itemH = this.thickness - (this.arrowLength * 2);
        }

        if (this.highlighted && isSelected()) {
            graphics.setColor(Theme.HIGHLIGHT);
            // The highlight bar is inset 4 pixels inside each arrow.
            graphics.fillRect(itemX + 4, itemY, this.length - ((this.arrowSize + 4) * 2), this.height);
        }

        graphics.setColor(Theme.WHITE);
        if (this.options != null) {
            // index must be valid for options here; setIndex keeps it in min..max, which covers
            // every option.
            if (this.options[this.index] instanceof Component) {
                Component component = (Component) this.options[this.index];
                component.active = true;
                int offsetX = (itemW - component.width) / 2;
                int offsetY = (itemH - component.height) / 2;
                component.posX = offsetX + itemX;
                component.posY = offsetY + itemY;
                component.render(graphics);
            } else {
                String label = String.valueOf(this.options[this.index]);
                graphics.drawString(label, ((itemW - Theme.defaultFont.stringWidth(label)) / 2) + itemX, ((itemH - Theme.defaultFont.getHeight()) / 2) + itemY + Theme.defaultFont.getAscent());
            }
        } else {
            String label = String.valueOf(this.index);
            if (this.showRange) {
                // Example: index 3 and max 9 show 3/9.
                label = label + "/" + this.max;
            }
            graphics.drawString(label, ((itemW - Theme.defaultFont.stringWidth(label)) / 2) + itemX, ((itemH - Theme.defaultFont.getHeight()) / 2) + itemY + Theme.defaultFont.getAscent());
        }
        this.animPhase += GameLoop.frameMs;
        // Guards against int overflow of the phase counter.
        if (this.animPhase < 0) {
            this.animPhase = 0;
        }
    }

    public void selectIndex(int index) {
        setIndex(index);
    }

    @Override
    protected void handleInput() {
        int oldIndex = this.index;
        int horizontal = this.orientation == 0 ? InputState.instance.getHorizontal() : InputState.instance.getVertical();
        if (ViewHandler.instance.fullscreen) {
            // Left edge of the strip; taps are tested against the strip, not the label.
            int min = (this.posX + this.width) - this.length;
            for (int i = 0; i < EffectSlot.getSlots().length; i++) {
                EffectSlot effectSlot = EffectSlot.getSlots()[i];
                if (effectSlot.delayed && min <= effectSlot.delayedStartX && effectSlot.delayedStartX <= this.length + min && this.posY <= effectSlot.delayedStartY && effectSlot.delayedStartY <= this.posY + this.height) {
                    if (this.orientation == 0) {
                        // The left half steps -1 and the right half +1, and the burst covers the
                        // tapped half; in other orientations a tap is found but changes nothing.
                        if (effectSlot.delayedStartX < min + (this.length / 2)) {
                            horizontal = -1;
                        } else {
                            min += this.length / 2;
                            horizontal = 1;
                        }
                        BurstRenderer.addBurst(min, this.posY, this.length / 2, this.height);
                    }
                    break;
                }
            }
        }
        // Example: min 0, max 4, step 1, index 4 and a right step give 5, which becomes 0 when
        // wrap is false or 4 when it is true; with step 2, index 3 plus 2 also gives 0 when wrap
        // is false.
        this.index = (horizontal * this.step) + this.index;
        if (this.wrap) {
            if (this.index < this.min) {
                this.index = this.min;
            } else {
                if (this.index > this.max) {
                    this.index = this.max;
                }
            }
        } else {
            if (this.index < this.min) {
                this.index = this.max;
            } else {
                if (this.index > this.max) {
                    this.index = this.min;
                }
            }
        }
        if (this.index != oldIndex) {
            SoundManager.instance.play("se_cursor2");
            notifyListeners(3, 0);
        }
        // Runs on each input call, so the shown Component option stays selected and active.
        if (this.options != null && (this.options[this.index] instanceof Component)) {
            Component component = (Component) this.options[this.index];
            component.select();
            component.activate();
        }
    }

    public int getIndex() {
        return this.index;
    }

    public int getCurrent() {
        return this.index;
    }
}
