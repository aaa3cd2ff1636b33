package unnamed;

import java.lang.reflect.Array;

/**
 * Horizontal row of options after an optional label. The cursor picks one option, and changes are
 * reported to listeners.
 */
public class OptionRow extends NotifyingComponent {

    public boolean active2;
    private int cursor;
    private int color2;

    private String label;

    private Object[] options;
    private int gap;
    private int offset;
    private int[][] cellBounds;
    private int[] itemColors;

    /**
     * The first int sets the label colour; everything else is passed to the main constructor.
     */
    public OptionRow(String label, int i, int i2, Object[] options, int i3) {
        this(label, i2, options, i3);
        this.color2 = i;
    }

    /**
     * i is the label width in line heights, and a negative i measures the label text instead. A
     * negative i2 sizes the row to the summed option widths, and a positive i2 fixes the row width
     * and spreads the spare room as gaps.
     */
    public OptionRow(String label, int i, Object[] options, int i2) {
        this.label = null;
        this.color2 = Theme.WHITE;
        this.itemColors = null;

        this.label = label;
        this.options = options;
        int i3 = 0;
        for (int i4 = 0; i4 < options.length; i4++) {
            int w, h;
            if (options[i4] instanceof Component) {
                Component component = (Component) options[i4];
                component.active = true;
                w = component.getWidth();
                h = component.getHeight();
                if (i2 <= 0) {
                    this.width += w;
                }
            } else {
                String label2 = options[i4].toString();
                w = Theme.defaultFont.stringWidth(label2);
                h = Theme.defaultFont.getHeight();
            }
            i3 += w;
            if (height < h) {
                height = h;
            }
        }
        if (i2 < 0) {
            this.width = i3;
        } else {
            this.width = i2;
        }
        if (i2 > 0) {
            int length = options.length;
            if (length >= 2) {
                // The spare width is shared between the gaps, e.g. width 100, options summing 70,
                // 4 options: gap = 30 / 3 = 10. With fewer than two options the gap stays 0.
                this.gap = (this.width - i3) / (length - 1);
            }
        }
        // Without a label the offset is always 0, whatever i is.
        int lineHeight = label != null ? i : 0;
        if (lineHeight >= 0) {
            this.offset = Theme.getLineHeight() * lineHeight;
        } else {
            this.offset = Theme.defaultFont.stringWidth(label);
        }
        this.width += this.offset;
        this.enabled = true;
        // One [x, width] pair per option. They are filled during draw, so hit tests use the
        // positions from the last frame.
        this.cellBounds = (int[][]) Array.newInstance(int.class, new int[]{options.length, 2});
    }

    private void notifyChange() {
        notifyListeners(2, this.cursor);
    }

    /**
     * Listeners get event 2 only when the cursor actually changes. The value is not range-checked
     * here.
     */
    public void setCursor(int i) {
        if (this.cursor != i) {
            this.cursor = i;
            notifyChange();
        } else {
            this.cursor = i;
        }
    }

    /**
     * The new cell table is all zeros until the next draw. The cursor is kept as it is and not
     * clamped.
     */
    public void setOptions(Object[] options) {
        this.options = options;
        this.cellBounds = (int[][]) Array.newInstance(int.class, new int[]{options.length, 2});
    }

    @Override
    protected void draw(Graphics graphics) {
        if (this.label != null) {
            graphics.setColor(this.color2);
            graphics.drawString(this.label, this.posX, this.posY + Theme.defaultFont.getAscent() + ((this.height - Theme.defaultFont.getHeight()) / 2));
        }
        // While active2 is set, SaveData2 is ready and the ScreenshotTaker flag is off, only the
        // label is drawn.
        if (this.active2 && SaveData2.instance.ready && !ScreenshotTaker.instance.flag) {
            return;
        }
        int i = this.posX + this.offset;
        for (int i2 = 0; i2 < this.options.length; i2++) {
            int i3 = 0;
            this.cellBounds[i2][0] = i;
            if (this.itemColors != null) {
                graphics.setColor(this.itemColors[i2]);
                String valueOf = String.valueOf(this.options[i2]);
                graphics.drawString(valueOf, i, this.posY + Theme.defaultFont.getAscent() + ((this.height - Theme.defaultFont.getHeight()) / 2));
                if (i2 == this.cursor) {
                    graphics.setColor(Theme.WHITE);
                    // The cursor is marked by drawing this glyph in white over the coloured item.
                    graphics.drawString("□", i, this.posY + Theme.defaultFont.getAscent() + ((this.height - Theme.defaultFont.getHeight()) / 2));
                }
                i3 = Theme.defaultFont.stringWidth(valueOf) + i;
                this.cellBounds[i2][1] = Theme.defaultFont.stringWidth(valueOf);
            } else if (this.options[i2] instanceof Component) {
                Component component = (Component) this.options[i2];
                component.posX = i;
                component.posY = this.posY + ((this.height - component.getHeight()) / 2);
                component.render(graphics);
                i3 = i + component.getWidth();
                this.cellBounds[i2][1] = component.getWidth();
            } else {
                if (i2 == this.cursor) {
                    graphics.setColor(Theme.WHITE);
                } else {
                    graphics.setColor(Theme.GRAY);
                }
                String valueOf2 = String.valueOf(this.options[i2]);
                graphics.drawString(valueOf2, i, this.posY + Theme.defaultFont.getAscent() + ((this.height - Theme.defaultFont.getHeight()) / 2));
                i3 = Theme.defaultFont.stringWidth(valueOf2) + i;
                this.cellBounds[i2][1] = Theme.defaultFont.stringWidth(valueOf2);
            }
            // The next cell starts one gap to the right of this cell's right edge.
            i = this.gap + i3;
        }
    }

    @Override
    protected void handleInput() {
        int i;
        if (this.options != null && this.options.length > 0) {
            i = this.cursor;
            // The key step is applied first. A pointer hit below may override it, and wrapping
            // comes after both.
            this.cursor = i + InputState.instance.getHorizontal();
            // pointer hit test against the drawn option cells
            if (ViewHandler.instance.fullscreen && this.cellBounds != null) {
                label0:
                for (int i2 = 0; i2 < this.cellBounds.length; i2++) {
                    // The hit area starts half a gap left of the cell and covers the cell plus one
                    // gap.
                    int i3 = this.cellBounds[i2][0] - (this.gap / 2);
                    int i4 = this.cellBounds[i2][1];
                    int i5 = this.gap + i4;
                    for (int i6 = 0; i6 < EffectSlot.getSlots().length; i6++) {
                        EffectSlot effectSlot = EffectSlot.getSlots()[i6];
                        if (i3 <= effectSlot.startX && effectSlot.startX <= i3 + i5 && this.posY <= effectSlot.startY && effectSlot.startY <= this.posY + this.height) {
                            if (i2 != i) {
                                this.cursor = i2;
                                // The burst is only shown when the hit moves the cursor away from
                                // where it started this frame.
                                BurstRenderer.addBurst(i3, this.posY, i5, this.height);
                            }
                            break label0;
                        }
                    }
                }
            }
            // Stepping past either end wraps to the other end.
            if (this.cursor < 0) {
                this.cursor = this.options.length - 1;
            } else if (this.cursor >= this.options.length) {
                this.cursor = 0;
            }
            // The sound and event 2 fire only when the cursor ends the frame on a different
            // option.
            if (this.cursor != i) {
                SoundManager.instance.play("se_cursor2");
                notifyChange();
            }
            for (int i7 = 0; i7 < this.options.length; i7++) {
                if (this.options[i7] instanceof Component) {
                    Component component = (Component) this.options[i7];
                    if (i7 == this.cursor) {
                        component.select();
                        component.activate();
                    } else {
                        component.deselect();
                    }
                }
            }
        }
        // Event 1 is sent on confirm even when there are no options.
        if (InputState.instance.isConfirmed()) {
            notifyListeners(1, this.cursor);
        }
    }

    public int getCursor() {
        return this.cursor;
    }

    /**
     * Returns null when the cursor is outside the options array.
     */
    public Object getSelected() {
        if (this.cursor >= 0) {
            Object[] objArr = this.options;
            int i = this.cursor;
            if (i < objArr.length) {
                return objArr[i];
            }
        }
        return null;
    }
}
