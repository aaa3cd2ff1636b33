/*
 * Shows a scrolling list of rows taken from a TextLines store, which can be made selectable. Each
 * stored line whose flags match the current mask is wrapped into rows of at most wrapWidth
 * character units. setLines and refresh rebuild the row tables through updateLines, which also
 * chooses the selection and the scroll offset. setScrollOffset clamps that offset and, in compact
 * mode with few visible rows, redraws an off-screen buffer that renderContent then copies to the
 * screen. handleInput moves the selection or the scroll, and confirming a selectable row opens a
 * ConfirmMenu, which event 5 closes again through onChange.
 */
package unnamed;

public class Menu extends LabeledWidget implements MenuListener {
    private Bitmap2 buffer;
    private Graphics graphics;
    private TextLines lines;
    private int rowCount;
    private int scrollOffset;
    /**
     * These three arrays describe each wrapped row: its start index in the TextLines char array,
     * its char count, and the stored line it comes from. updateLines sizes all three to rowCount.
     */
    private int[] rowOffsets;
    private int[] lineWidths;
    private int[] lineIndices;
    protected int visibleRows;
    private int wrapWidth;
    protected int contentWidth;
    private int contentHeight;
    private boolean wasActive;
    /**
     * selectedIndex is a row and selectedLine is the stored line of that row; the setters below
     * keep the two in step.
     */
    private int selectedIndex;
    private int selectedLine;
    public boolean compactMode;
    public boolean hasRowHook;
    public boolean alwaysScroll;
    public boolean fixedPosition;
    public boolean selectable;
    // Whether the selection may wrap past the first and last rows; moveSelection always stops there.
    public boolean wrapRows;
    private int currentFlag;
    /**
     * Compact buffered drawing applies only while visibleRows is at most this value.
     */
    private int compactThreshold;
    private ConfirmMenu pendingDialog;
    protected Font font;
    public ActionWidget listener;
    protected boolean hidden;
    protected int spacing;

    /**
     * With a MailListRenderer the menu spans the screen width and its height is one renderer row
     * plus extraHeight. marginLeft, which is used as the vertical offset of the content, takes
     * whatever height the text leaves, so setVisibleRows must run first to set contentHeight.
     */
    public Menu(int columns, int rows, int extraHeight, Placement placement) {
        buffer = null;
        graphics = null;
        currentFlag = -1;
        compactThreshold = 3;
        font = Theme.defaultFont;
        listener = null;
        hidden = false;
        spacing = 1;
        this.setAlpha(255);
        this.setRenderer(placement);
        if (placement == null) {
            // With no renderer the title font is used, and drawRows adds a shadow pass.
            font = Theme.titleFont;
        }

        setWrapWidth(columns);
        this.setVisibleRows(rows);
        if (placement != null && placement instanceof MailListRenderer) {
            MailListRenderer mailRenderer = (MailListRenderer) placement;
            mailRenderer.layoutMode = 1;
            this.width = Screen2.getWidth();
            this.height = mailRenderer.getRowHeight() + extraHeight;
            this.marginTop = TextUtil.scaleX(1);
            this.marginLeft = this.height - this.marginTop - this.contentHeight;
        }

        this.enabled = false;
    }

    /**
     * The font is set before setWrapWidth and setVisibleRows because both of them size the content
     * from it.
     */
    public Menu(int columns, int rows, Placement placement, Font textFont) {
        buffer = null;
        graphics = null;
        currentFlag = -1;
        compactThreshold = 3;
        font = Theme.defaultFont;
        listener = null;
        hidden = false;
        this.font = textFont;
        spacing = 1;
        if (placement instanceof MailListRenderer) {
            MailListRenderer mailRenderer = (MailListRenderer)placement;
            mailRenderer.layoutMode = 0;
        }

        this.setAlpha(176);
        this.setRenderer(placement);
        this.setHeight(300);
        this.setBounds(4, 2, 3, 0);
        setWrapWidth(columns);
        this.setVisibleRows(rows);
        this.enabled = false;
    }

    /**
     * Draws the rows from scrollOffset onward, one font height plus spacing apart. When there are
     * fewer rows than visibleRows and alwaysScroll is off, the rows are pushed down to the bottom:
     * with 5 visible rows and 2 rows, the baseline starts three row heights lower.
     */
    private void drawRows(int x, int y, Graphics g) {
        if (!SaveData2.instance.ready || ScreenshotTaker.instance.flag) {
            int baseline = this.font.getAscent() + y;
            int rowHeight = this.font.getHeight() + this.spacing;
            if (!this.alwaysScroll && this.rowCount < this.visibleRows) {
                baseline += (this.visibleRows - this.rowCount) * rowHeight;
            }

            // previousLine starts as the line of the row just above the view, so a row that
            // continues a line scrolled partly out of view is still indented.
            int previousLine = -1;
            if (this.scrollOffset > 0) {
                previousLine = this.lineIndices[this.scrollOffset - 1];
            }

            for (int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows && row < this.rowCount; ++row) {
                // Every row of the selected line is highlighted, not only the row at
                // selectedIndex; the grey fill marks a selected line that cannot be confirmed.
                if (this.selectable && this.lineIndices[row] == this.selectedLine) {
                    if (this.isRowSelectable(row)) {
                        g.setColor(Theme.HIGHLIGHT);
                    } else {
                        g.setColor(Theme.TRANSLUCENT_GRAY);
                    }

                    g.fillRect(x - 1, baseline - this.font.getAscent() - 1, this.wrapWidth * this.font.stringWidth("A") + 1, this.font.getHeight() + 1);
                }

                // Continuation rows of a wrapped line are indented
                int indent = 0;
                if (previousLine == this.lineIndices[row]) {
                    indent = 0 + TextUtil.scaleX(12);
                }

                g.setFont(this.font);
                if (this.renderer == null) {
                    // With no renderer the text is drawn twice: first a half-transparent black
                    // copy one pixel to the right, then the coloured text over it.
                    int shadowColor = Graphics.argb(0, 0, 0, 128);
                    this.lines.drawLinesColored(x + indent + 1, baseline, this.rowOffsets[row], this.lineWidths[row], g, shadowColor);
                    this.lines.drawLines(x + indent, baseline, this.rowOffsets[row], this.lineWidths[row], g);
                    g.setFont(Theme.defaultFont);
                    baseline += rowHeight;
                } else {
                    this.lines.drawLines(x + indent, baseline, this.rowOffsets[row], this.lineWidths[row], g);
                    g.setFont(Theme.defaultFont);
                    baseline += rowHeight;
                }

                previousLine = this.lineIndices[row];
            }
        }

    }

    /**
     * Rebuilds the row tables for the lines whose flags share a bit with flag. A line is broken
     * into a new row when the next char would push its width past wrapWidth, and a surrogate pair
     * counts one unit extra and stays in one row. focusRow ends as the first row of the last
     * matching line at or before focusLine; scrollRow ends as the last row.
     */
    private void updateLines(int flag, int focusLine, boolean keepSelection, int newFlags) {
        if (this.lines != null) {
            int previousFlag = this.currentFlag;
            this.currentFlag = flag;
            // The arrays are sized from countWrappedLines with the same width and mask before the
            // loop below fills them.
            this.rowCount = this.lines.countWrappedLines(this.wrapWidth, this.currentFlag);
            this.rowOffsets = new int[this.rowCount];
            this.lineWidths = new int[this.rowCount];
            this.lineIndices = new int[this.rowCount];
            int row = 0;
            int focusRow = -1;
            int scrollRow = -1;

            for(int line = 0; line < this.lines.getLineCount(); ++line) {
                if ((this.lines.getFlags(line) & flag) != 0) {
                    if (line <= focusLine) {
                        focusRow = row;
                    }

                    // Each stored line starts at a fixed stride of lines.getWidth() chars, so the
                    // first row of a line begins at that width times the line number.
                    this.rowOffsets[row] = this.lines.getWidth() * line;
                    this.lineIndices[row] = line;
                    int width = 0;

                    for(int i = 0; i < this.lines.getLineLength(line); ++i) {
                        char text = this.lines.charAt(line, i);
                        int extra = 0;
                        if (TextUtil.isHighSurrogate(text) && i + 1 < this.lines.getLineLength(line) && TextUtil.isLowSurrogate(this.lines.charAt(line, i + 1))) {
                            ++i;
                            extra = 1;
                        }

                        int charWidth = TextUtil.charKind(text) + extra;
                        if (width + charWidth > this.wrapWidth) {
                            this.rowOffsets[row + 1] = this.rowOffsets[row] + this.lineWidths[row];
                            ++row;
                            this.lineIndices[row] = line;
                            width = 0;
                        }

                        width += charWidth;
                        int[] intArr = this.lineWidths;
                        // lineWidths counts chars, two for a surrogate pair, while width counts
                        // display units from charKind.
                        intArr[row] += extra + 1;
                    }

                    ++row;
                    scrollRow = row - 1;
                }
            }

            // In fixed-position mode the scroll stays where it was and the selection follows the
            // same stored line. In the other mode the view jumps to the focus row and the last row
            // is selected.
            if (this.fixedPosition) {
                scrollRow = this.scrollOffset;
                if (this.selectedIndex < 0) {
                    this.setSelectedIndex(this.rowCount - 1);
                } else {
                    this.setSelectedLine(this.selectedLine);
                }
            } else {
                if (focusRow >= 0) {
                    scrollRow = focusRow;
                }

                this.setSelectedIndex(this.rowCount - 1);
            }

            this.setScrollOffset(scrollRow);
            // When the same filter is refreshed and it covers the new flags, the selection steps
            // back from the last row to the previous stored line.
            if (this.selectable && keepSelection && (flag & newFlags) != 0 && flag == previousFlag) {
                this.moveSelection(-1, this.scrollOffset);
            }

        }
    }

    /**
     * Moves the selection one stored line, not one row, in the sign of direction, and returns a
     * scroll offset. Example: with line A on rows 0 and 1 and line B on rows 2 and 3, going up
     * from row 3 stops at row 1 and going down from row 0 stops at row 3. At either end the
     * selection stops at the first or the last row.
     */
    private int moveSelection(int direction, int scroll) {
        if (direction != 0 && this.selectedIndex >= 0 && this.selectedIndex < this.rowCount) {
            int boundaryLine = -1;
            int index = this.selectedIndex;
            if (direction < 0) {
                while(index > 0 && (boundaryLine < 0 || this.lineIndices[index - 1] == boundaryLine)) {
                    --index;
                    if (boundaryLine < 0 && this.lineIndices[index] != this.selectedLine) {
                        boundaryLine = this.lineIndices[this.selectedIndex];
                    }
                }

                // Going up, scroll only ever decreases, so a new row above the view becomes the
                // top row.
                if (scroll > index) {
                    scroll = index;
                }
            }

            if (direction > 0) {
                while(index < this.rowCount - 1 && (boundaryLine < 0 || this.lineIndices[index + 1] == this.lineIndices[index])) {
                    ++index;
                    if (boundaryLine < 0 && this.lineIndices[index] != this.selectedLine) {
                        boundaryLine = this.lineIndices[this.selectedIndex];
                    }
                }

                // shown is how many rows fit from scroll onward. Example: with rowCount 10, scroll
                // 2 and visibleRows 4, shown is 4, so a new index of 7 sets scroll to 4 and rows 4
                // to 7 are shown.
                int shown = this.rowCount - scroll;
                if (shown > this.visibleRows) {
                    shown = this.visibleRows;
                }

                if (index >= scroll + shown) {
                    scroll = index - shown + 1;
                }
            }

            this.setSelectedIndex(index);
        }

        return scroll;
    }

    /**
     * An index outside the rows, such as -1 when there are none, sets selectedLine to -1.
     */
    private void setSelectedIndex(int index) {
        this.selectedIndex = index;
        if (index >= 0 && index < this.rowCount) {
            this.selectedLine = this.lineIndices[index];
        } else {
            this.selectedLine = -1;
        }

    }

    /**
     * If the line has no row, selectedIndex keeps its old value, and only an index past the end is
     * pulled back to the last row.
     */
    private void setSelectedLine(int line) {
        this.selectedLine = line;

        for(int row = 0; row < this.rowCount; ++row) {
            if (line == this.lineIndices[row]) {
                this.selectedIndex = row;
                break;
            }
        }

        if (this.selectedIndex >= this.rowCount) {
            this.setSelectedIndex(this.rowCount - 1);
        }

    }

    /**
     * Clamps the offset so the view never runs past the last row: with 10 rows and 4 visible, an
     * offset of 8 becomes 6, and a negative offset or fewer rows than visibleRows gives 0. Each
     * call also either rebuilds the compact buffer or frees it and runs the collector.
     */
    private void setScrollOffset(int offset) {
        this.scrollOffset = offset;
        if (this.scrollOffset >= 0 && this.rowCount >= this.visibleRows) {
            if (this.rowCount - this.scrollOffset < this.visibleRows) {
                this.scrollOffset = this.rowCount - this.visibleRows;
            }
        } else {
            this.scrollOffset = 0;
        }

        if (this.compactMode && this.visibleRows <= this.compactThreshold) {
            this.rebuildBuffer();
        } else if (buffer != null) {
            graphics.flush();
            buffer.dispose();
            buffer = null;
            graphics = null;
            GameLoop.runGc();
        }

    }

    /**
     * Keeps a bitmap the size of the menu and allocates a new one only when that size changes,
     * disposing the old bitmap and running the collector first. With no visible rows the buffer is
     * dropped instead of allocated.
     */
    private void rebuildBuffer() {
        if (this.width > 0 && this.height > 0) {
            boolean needsRedraw = false;
            if (this.buffer != null && this.buffer.getWidth() == this.width && this.buffer.getHeight() == this.height) {
            } else {
                if (this.buffer != null) {
                    this.graphics.flush();
                    this.buffer.dispose();
                }

                GameLoop.runGc();
                if (this.visibleRows <= 0) {
                    this.buffer = null;
                    this.graphics = null;
                    return;
                }
                this.buffer = Bitmap2.create(this.width, this.height);
                this.graphics = this.buffer.getGraphics();
                needsRedraw = true;
            }

            // Repaint the background when the buffer is new or the label visibility changed
            if (needsRedraw || this.hasIcon && this.label != null && !this.wasActive || (!this.hasIcon || this.label == null) && this.wasActive) {
                graphics.setColor(Theme.GREEN);
                graphics.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
                if (this.renderer instanceof MailListRenderer) {
                    MailListRenderer mailRenderer = (MailListRenderer) this.renderer;
                    graphics.translate(-this.posX, -this.posY);

                    mailRenderer.drawBorders(this, graphics);
                    graphics.translate(0, 0);
                }
            }

            graphics.setColor(Theme.GREEN);
            // The content area is refilled on each pass before the rows are drawn over it.
            if (contentWidth > 0 && contentHeight > 0) {
                graphics.fillRect(this.marginRight, this.marginLeft, this.contentWidth, this.contentHeight);
            }

            drawRows(this.marginRight, this.marginLeft, graphics);
            this.buffer.clear(Theme.GREEN);
            this.buffer.setHasAlpha(true);
        }
    }

    /**
     * A row can be confirmed only when its line has none of the style bits that hasStyleBits tests
     * and its tag differs from the player's comboCount.
     */
    private boolean isRowSelectable(int row) {
        int line = this.lineIndices[row];
        return !this.lines.hasStyleBits(line) && this.lines.getTag(line) != Player.instance.comboCount;
    }

    /**
     * The content width is columns times the width of "A", so wrapping counts in character units
     * of that width. Existing lines are rewrapped, and the view scrolls to the end, which
     * setScrollOffset clamps to the last full page.
     */
    public void setWrapWidth(int columns) {
        this.wrapWidth = columns;
        this.contentWidth = this.font.stringWidth("A") * columns;
        this.width = this.contentWidth + this.marginRight + this.marginBottom;
        if (this.lines != null) {
            this.setLines(this.lines);
            this.setScrollOffset(this.lines.countWrappedLines(this.wrapWidth, this.currentFlag) - 1);
        }

    }

    /**
     * Rewraps with the last stored line as the focus, so the view moves to the newest matching
     * line unless fixedPosition is set.
     */
    public void refreshLines(int flag, boolean keepSelection, int newFlags) {
        if (this.lines != null) {
            this.updateLines(flag, this.lines.getLineCount() - 1, keepSelection, newFlags);
        }

    }

    /**
     * Event 5 from the open dialog removes it from the listener that hosts it and forgets it;
     * other sources and events are ignored.
     */
    @Override
    public void onChange(Component source, int event, int value) {
        if (source == this.pendingDialog && event == 5) {
            this.listener.destroyChild(this.pendingDialog);
            this.pendingDialog = null;
        }

    }

    /**
     * wasActive records whether the label was shown last time. The buffer is redrawn only when
     * that changes, which lets rebuildBuffer repaint its background.
     */
    @Override
    public void setLabel(String text, int color) {
        super.setLabel(text, color);
        if (this.hasIcon && text != null && !this.wasActive) {
            this.rebuildBuffer();
            this.wasActive = true;
        } else if ((!this.hasIcon || text == null) && this.wasActive) {
            this.rebuildBuffer();
            this.wasActive = false;
        }

    }

    public Font getFont() {
        return this.font;
    }

    public void setLines(TextLines textLines) {
        this.setLinesAt(textLines, 0);
    }

    /**
     * Keeps the current flag mask and turns keepSelection off, so the selection does not step
     * back.
     */
    public void setLinesAt(TextLines textLines, int focusLine) {
        this.lines = textLines;
        this.updateLines(this.currentFlag, focusLine, false, -1);
    }

    /**
     * Forgets the lines, so no row is shown until setLines runs again.
     */
    public void clear() {
        this.lines = null;
        this.rowCount = 0;
        this.scrollOffset = 0;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void refresh(boolean keepSelection, int newFlags) {
        this.refreshLines(this.currentFlag, keepSelection, newFlags);
    }

    @Override
    protected void draw(Graphics g) {
        if (this.visibleRows != 0) {
            renderContent(g);
        }
    }

    /**
     * Example: a font height of 12, 3 rows and spacing 1 give a content height of 38.
     */
    public void setVisibleRows(int rows) {
        this.visibleRows = rows;
        this.contentHeight = this.font.getHeight() * rows + this.spacing * (rows - 1);
        this.height = this.contentHeight + this.marginLeft + this.marginTop;
        if (this.lines != null) {
            this.setScrollOffset(this.lines.countWrappedLines(this.wrapWidth, this.currentFlag) - 1);
        }

    }

    /**
     * In selectable mode the scroll delta moves the selection by lines, and pressing select on a
     * selectable row opens a ConfirmMenu for that line's tag, prefix and body. Otherwise the delta
     * scrolls the view, clamped as setScrollOffset does. With no listener set, the menu hosts the
     * dialog itself.
     */
    @Override
    protected void handleInput() {
        int scroll = this.scrollOffset;
        if (this.selectable && this.rowCount > 0) {
            InputState input = InputState.instance;
            scroll = this.moveSelection(input.getScrollDelta(), scroll);
            if (input.isSelectPressed() && this.isRowSelectable(this.selectedIndex)) {
                int tag = this.lines.getTag(this.selectedLine);
                String prefix = this.lines.getPrefixText(this.selectedLine);
                String body = this.lines.getBodyText(this.selectedLine);
                // Each confirm creates a new dialog, and pendingDialog holds only the latest one,
                // which onChange compares against.
                this.pendingDialog = new ConfirmMenu(2);
                this.pendingDialog.setListener((MenuListener) this);
                if (this.listener == null) {
                    this.listener = this;
                }

                this.listener.addChild(this.pendingDialog);
                this.pendingDialog.showEdit(tag, prefix, body);
            }
        } else {
            scroll += InputState.instance.getScrollDelta();

            if (scroll >= 0 && this.rowCount >= this.visibleRows) {
                if (this.rowCount - scroll < this.visibleRows) {
                    scroll = this.rowCount - this.visibleRows;
                }
            } else {
                scroll = 0;
            }
        }

        // setScrollOffset runs only when the offset really changes, since it also rebuilds or
        // frees the compact buffer.
        if (scroll != this.scrollOffset) {
            this.setScrollOffset(scroll);
        }

    }

    /**
     * Changing the flag rewraps all rows without keeping the selection.
     */
    public void setCurrentFlag(int flag) {
        this.currentFlag = flag;
        this.refresh(false, -1);
    }

    /**
     * In compact mode the cached buffer is copied to the screen in place of drawing the rows.
     * While SaveData2.instance.ready is set, drawRows draws nothing unless ScreenshotTaker's flag
     * is set. So the buffer is rebuilt before the copy, then rebuilt again after it with ready
     * cleared, and ready is restored at the end.
     */
    protected void renderContent(Graphics g) {
        if (this.compactMode && this.visibleRows <= this.compactThreshold) {
            if (this.renderer != null) {
                // A non-null renderer here must be a MailListRenderer, or the cast throws.
                MailListRenderer mailRenderer = (MailListRenderer) this.renderer;
                mailRenderer.drawItemBackground(this, g);
            }

            if (SaveData2.instance.ready) {
                this.rebuildBuffer();
            }

            g.drawImage(this.buffer, this.posX, this.posY);
            if (SaveData2.instance.ready) {
                SaveData2.instance.ready = false;
                this.rebuildBuffer();
                SaveData2.instance.ready = true;
            }
        } else {
            if (this.renderer != null) {
                this.renderer.paint(this, g);
            }

            if (this.rowCount > 0) {
                this.drawRows(this.posX + this.marginRight, this.posY + this.marginLeft, g);
            }
        }

        if (this.hasRowHook && this.renderer != null) {
            this.renderer.drawAt(this.visibleRows, this.rowCount, this.scrollOffset, this, g);
        }

        // The label is drawn last, over the rows, with its baseline four scaled units plus the
        // font ascent below the top.
        if (!SaveData2.instance.ready || SaveData2.instance.stage == 0) {
            if (this.hasIcon && this.label != null) {
                g.setColor(this.labelColor);
                g.drawString(this.label, this.posX + this.padding, this.posY + TextUtil.scaleX(4) + this.font.getAscent());
            }
        }

    }

    /**
     * Also frees the compact buffer, so the next rebuildBuffer allocates a fresh one.
     */
    @Override
    public void refresh() {
        super.refresh();
        if (buffer != null) {
            this.graphics.flush();
            this.graphics = null;
            this.buffer.dispose();
            this.buffer = null;
        }

    }
}
