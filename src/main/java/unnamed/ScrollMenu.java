/*
 * Shows a ring of Border items around posX,posY that the move input turns, plus a description box
 * with the focused entry's label. onActivate moves the cursor with wraparound and starts a 200 ms
 * slide in scrollOffset. It reports action 2 on a move, 4 on cancel and 1 on submit of an enabled
 * entry. draw places each item by angle, eases the slide out by the frame time, and shows or hides
 * the description box as the parent menu becomes ready. Modes 1 and 2 move the items between -85
 * degrees and their slots.
 */
package unnamed;

public class ScrollMenu extends ActionWidget {
    private Bitmap2 cursorIcon;
    public boolean[] disabledFlags;
    private Bitmap2 dimIcon;
    protected Border[] items;
    private int cursor;
    /**
     * Angle in degrees of the focus slot, clockwise from the top on screen because drawItem
     * subtracts 90 before cos and sin.
     */
    private int radius;
    private int itemSpacing;
    /**
     * Remaining slide time in ms. It starts at ±200, and its sign gives the direction.
     */
    private int scrollOffset;
    private String[] labels;
    private ActionWidget parentMenu;
    /**
     * Tracks whether draw has shown the description box, so show and hide run once per change.
     */
    private boolean confirmHeld;
    private ListStyle descriptionBox;
    // Entries submitted since the ring was last shown.
    private int selectionCount;

    public ScrollMenu(Border[] menuItems, String[] labels) {
        this.cursorIcon = null;
        this.dimIcon = null;
        this.disabledFlags = null;
        this.radius = 45;
        this.itemSpacing = 45;
        this.labels = null;
        this.parentMenu = null;
        // width also serves as the ring's radius in pixels in drawItem.
        this.width = this.height = TextUtil.scaleX(28);
        this.descriptionBox = new ListStyle(new TabRenderer());
        this.descriptionBox.setBounds(0, 0, 0, 0);
        this.descriptionBox.active = true;
        this.setItems(menuItems, labels);
        this.setInputDelay(500);
        this.setBounds(-1, 0, -1, 0);
    }

    private void drawItem(int offset, Graphics g) {
        // Wraps the offset into the item range: 5 items, cursor 0, offset -1 gives (0+5-1)%5 = 4.
        int idx = (this.cursor + this.items.length + offset % this.items.length) % this.items.length;
        Border dw = this.items[idx];
        int hw = dw.getWidth() / 2;
        int angle = this.itemSpacing * offset + this.radius;
        if (this.getMode() == 0) {
            if (this.scrollOffset != 0) {
                // progress climbs from about 0 to 200 as scrollOffset decays, and the sine maps it
                // toward 100. With frameMs 16 and scrollOffset 200, curved is 10, so the item sits
                // 40 degrees back of its slot.
                int progress = (this.scrollOffset > 0) ? (200 - this.scrollOffset) : (this.scrollOffset + 200);
                final int curved = (int) (MathUtil.sinDeg((progress + GameLoop.frameMs * 1) * 90 / (200 + GameLoop.frameMs * 2)) * 100.0f);
                angle += ((this.scrollOffset > 0) ? (-(100 - curved)) : (100 - curved)) * this.itemSpacing / 100;
            }
        } else if (this.getMode() == 1) {
            // At elapsed 0, reveal is 100 and angle becomes -85, so mode 1 spreads items out from
            // -85 to their slots; mode 2 below runs the reverse.
            final int reveal = 100 - (int) (MathUtil.sinDeg(this.getElapsed() * 90 / this.getRange()) * 100.0f);
            angle -= reveal * (angle + 85) / 100;
        } else if (this.getMode() == 2) {
            final int reveal = (int) (MathUtil.sinDeg(this.getElapsed() * 90 / this.getRange()) * 100.0f);
            angle -= reveal * (angle + 85) / 100;
        }
        // hw centres the item on its point on the circle.
        dw.posX = this.posX - hw + (int) (this.width * MathUtil.cosDeg(angle - 90));
        dw.posY = this.posY - hw + (int) (this.width * MathUtil.sinDeg(angle - 90));
        dw.render(g);
        // The overlay is drawn only when the focused item rests exactly in its slot with no slide
        // running.
        if (idx == this.cursor && angle == this.radius && this.scrollOffset == 0) {
            if (this.disabledFlags != null && this.disabledFlags[idx]) {
                this.drawIcon(g, this.dimIcon, 64);
            } else if (this.isSelected() && this.getMode() == 0) {
                // Pulses alpha from 64 up to 192 and back once per second.
                final int alpha = (int) (128.0f * MathUtil.sinDeg(180 * (System.currentTimeMillis() % 1000L) / 1000L) + 64.0f);
                this.drawIcon(g, this.cursorIcon, alpha);
            }
        }
    }

    /**
     * Requires g to be a TintedGraphics. The tint applies only to this overlay and is reset
     * afterward.
     */
    private void drawIcon(Graphics g, Bitmap2 img, int alpha) {
        TintedGraphics ig = (TintedGraphics) g;
        final int iw = img.getWidth();
        final int ih = img.getHeight();
        ig.setTint(1, 255 - alpha, alpha);
        TextUtil.drawScaledImage(ig, img, this.items[this.cursor].posX, this.items[this.cursor].posY, iw, ih, 0, 0, iw, ih, iw, ih);
        ig.setTint(0, 255, 0);
    }

    /**
     * Resets the cursor to 0 and rebuilds the overlay bitmaps only when they are null or their
     * width differs from items[0], so items must be non-empty.
     */
    private void setItems(Border[] menuItems, String[] labels) {
        this.items = menuItems;
        this.labels = labels;
        this.setCursor(0);
        final int iconSize = this.items[0].getWidth();
        if (this.cursorIcon == null || this.cursorIcon.getWidth() != iconSize) {
            this.cursorIcon = TextUtil.snapshot(this.items[0], 16774236);
        }
        if (this.dimIcon == null || this.dimIcon.getWidth() != iconSize) {
            this.dimIcon = TextUtil.snapshot(this.items[0], 4210752);
        }
    }

    /**
     * The index is not checked against items; the label changes only when the index is inside
     * labels.
     */
    public void setCursor(int index) {
        this.cursor = index;
        if (this.labels != null && this.cursor >= 0 && this.cursor < this.labels.length) {
            this.descriptionBox.setText(this.labels[this.cursor]);
        }
    }

    public void setParent(ActionWidget ref) {
        this.parentMenu = ref;
    }

    @Override
    protected void draw(Graphics g) {
        if (this.items != null && this.items.length > 0) {
            // With radius 45 and spacing 45, offsets run from 2 down to -2, placing items at 135
            // down to -45 degrees.
            for (int step1 = (this.radius + 85) / this.itemSpacing, step2 = -((175 - this.radius) / this.itemSpacing), i = step1; i >= step2; --i) {
                this.drawItem(i, g);
            }
            if (this.getMode() == 0) {
                // Draws the 18-pixel focus marker centred on the focus slot.
                final int sx = this.posX - 9 + (int) (this.width * MathUtil.cosDeg(this.radius - 90));
                final int sy = this.posY - 9 + (int) (this.width * MathUtil.sinDeg(this.radius - 90));
                TextUtil.drawScaledImageAt(g, UiImages.getIconSet(2)[0], sx, sy, 18, 18, 47, 105, 18, 18, 83, 138);
            }
            // Decays the slide by the frame time, clamped at zero. onActivate ignores new moves
            // until it reaches zero.
            if (this.scrollOffset > 0) {
                this.scrollOffset -= GameLoop.frameMs;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            } else if (this.scrollOffset < 0) {
                this.scrollOffset += GameLoop.frameMs;
                if (this.scrollOffset > 0) {
                    this.scrollOffset = 0;
                }
            }
            if (this.getMode() == 0 || this.getMode() == 2) {
                // parentMenu is dereferenced here, so setParent must be called before the first
                // draw.
                if (!this.confirmHeld && this.getMode() != 2 && this.parentMenu.isParentReady()) {
                    this.descriptionBox.show();
                    this.confirmHeld = true;
                } else if (this.getMode() == 2 && this.descriptionBox.getState() != 2 || !this.parentMenu.isParentReady()) {
                    this.descriptionBox.hide();
                    this.confirmHeld = false;
                }
                this.descriptionBox.setPosition(0, this.posY - TextUtil.scaleX(60));
                this.descriptionBox.render(g);
            }
        }
    }

    @Override
    protected void onActivate() {
        // Input is read only in mode 0.
        if (this.getMode() == 0) {
            int prev = this.cursor;
            if (this.scrollOffset == 0 && this.items != null) {
                int mv = InputState.instance.getMoveDelta();
                this.cursor += mv;
                // Moving forward starts scrollOffset at -200 and backward at +200. drawItem uses
                // the sign to start items one spacing back and ease them in.
                if (mv > 0) {
                    this.scrollOffset = -200;
                } else if (mv < 0) {
                    this.scrollOffset = 200;
                }
                // Steps past either end land on the other end, not on a modulo of the step.
                if (this.cursor < 0) {
                    this.cursor = this.items.length - 1;
                } else if (this.cursor >= this.items.length) {
                    this.cursor = 0;
                }
            }
            // A move wins: cancel and submit are read only on frames where the cursor stayed put.
            if (this.cursor != prev) {
                SoundManager.instance.play("se_cursor2");
                this.setCursor(this.cursor);
                this.notifyListeners(2, this.cursor);
            } else if (InputState.instance.isCancelPressed()) {
                SoundManager.instance.play("se_cancel2");
                this.notifyListeners(4, 0);
            } else if (InputState.instance.isSubmitPressed() && (this.disabledFlags == null || !this.disabledFlags[this.cursor])) {
                SoundManager.instance.play("se_submit2");
                ++this.selectionCount;
                this.notifyListeners(1, this.cursor);
            }
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        this.selectionCount = 0;
    }

    /**
     * True while the opening still gathers the items toward -85° (drawItem mode 1).
     */
    public boolean isCollapsed() {
        return this.getState() == 1;
    }

    /**
     * Ends the opening at once, so the items stand in their slots.
     */
    public void expand() {
        this.reset();
    }

    /**
     * How many entries were submitted since the ring was shown.
     */
    public int getSelectionCount() {
        return this.selectionCount;
    }

    @Override
    public void refresh() {
        // Releases both overlay bitmaps; setItems recreates them because it checks for null.
        if (this.cursorIcon != null) {
            this.cursorIcon.release();
            this.cursorIcon = null;
        }
        if (this.dimIcon != null) {
            this.dimIcon.release();
            this.dimIcon = null;
        }
    }
}
