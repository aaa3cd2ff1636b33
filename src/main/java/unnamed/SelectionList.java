/*
 * A selectable list widget that holds an array of rows, a cursor over them and a selected index
 * that is set on confirm. Rows that are Components are sized and drawn as components; any other
 * object is drawn through toString in the default font. The constructors, setItems, resetItems and
 * setupList fill the rows and count the non-null ones, then size the list either to its content,
 * where recalcSize shows every row on one page, or to a fixed number of rows per page with
 * layoutForCount or setLayout. Each draw scrolls scrollTop so the cursor is on the visible page,
 * paints those rows and records their hit boxes, which handleInput uses for pointer hover
 * alongside key and pad steps. Cursor moves go through onCursorChanged, which updates the tooltip
 * and reports through notifyListeners; a confirm goes through selectCurrent, which stores the
 * index that getValue and getIndex return.
 */
package unnamed;

public class SelectionList extends ActionWidget implements ChoiceSource
{
    /**
     * Rows of the list; countItems counts the non-null entries into itemCount, and navigation,
     * getItem and getValue only look at the first itemCount slots.
     */
    protected Object[] items;
    /**
     * Parallel to items and reallocated whenever items is replaced, so earlier flags are lost; a
     * true entry greys a text row, blocks confirm on it and keeps a component row out of select
     * and deselect.
     */
    protected boolean[] itemDisabled;
    private Component header;
    /**
     * Shows tooltipTexts[cursor] beneath the list while showTitle is set; it is created by
     * setTooltips or setupWithListener and is null otherwise.
     */
    public ListStyle tooltip;
    /**
     * Indexed by cursor, so it needs an entry for every row the cursor can reach.
     */
    private String[] tooltipTexts;
    private int highlightColor;
    /**
     * Index confirmed by selectCurrent, or -1 while nothing has been confirmed; it is cleared by
     * initItems, setItems, resetItems and by activate while the list is showing.
     */
    protected int selectedIndex;
    /**
     * When true a cancel plays a sound, reports events 8 and 4 and closes the list; when false a
     * cancel only reports event 8.
     */
    public boolean wrap;
    /**
     * Copied into pendingRepeats whenever select succeeds; consumeRepeat counts pendingRepeats
     * down before input is handled again.
     */
    public int repeatDelay;
    protected int pendingRepeats;
    public boolean inputEnabled;
    /**
     * When set, a true entry only keeps selectCurrent from playing the submit sound; the confirm
     * and its event still happen.
     */
    public boolean[] itemLocked;
    public boolean showTitle;
    /**
     * Lets a step across the list's axis jump the cursor by a whole page; without it that step is
     * only reported.
     */
    public boolean moveByPage;
    public boolean animated;
    /**
     * Silences the submit sound in selectCurrent for every row.
     */
    public boolean skipSound;
    public boolean titleOpen;
    /**
     * Row height taken from layoutForCount or setLayout; getStride adds spacing to it.
     */
    private int itemHeight;
    /**
     * Number of slots insert adds to both arrays when they are full.
     */
    private int growStep;
    /**
     * Count of rows in use; cursor, hit-testing and getValue are bounded by it rather than by
     * items.length.
     */
    protected int itemCount;
    public int subOffsetY;
    public int titleX;
    public int titleOffsetY;
    /**
     * 0 lays rows out left to right; any other value stacks them top to bottom, and initItems
     * always sets 1.
     */
    protected int orientation;
    public int padY;
    public int frameOffset;
    /**
     * Highlighted row, or -1 when there are no rows.
     */
    protected int cursor;
    /**
     * First row of the visible page; draw moves it so the cursor stays on the page.
     */
    protected int scrollTop;
    public boolean closeOnSelect;
    public Placement listener;
    /** Set once touch arrows (setNavigator) are on the list. */
    public boolean hasNavigator;
    public Component footer;
    public Component[] extras;
    public int extraOffsetX;
    // Where the rows start, from the list's own left edge; set each time the rows are drawn.
    public int contentX;
    public int extraOffsetY;
    public int[] extraX;
    public int[] extraY;
    /**
     * Rows visible at once; hitBoxes always has this many entries.
     */
    protected int pageSize;
    /**
     * Screen x, y, width and height of each visible row as it was last drawn, indexed by row minus
     * scrollTop.
     */
    protected int[][] hitBoxes;
    /**
     * Item components keep positions relative to the list; draw offsets them only while rendering
     * and draws no cursor for them.
     */
    public boolean childrenRelative;
    /**
     * A modal list dims the screen behind it.
     */
    public boolean modal;
    /**
     * 1 centres each row inside the inner width; any other value aligns rows to the left margin.
     */
    private int alignment;
    /**
     * -1 draws no cursor; styles other than 2 grow the highlight bar by one scaled pixel upward;
     * styles other than 2 and 4 add an arrow icon at its right end, style 1 a second one at its
     * left; styles 0 and 4 draw a pointer icon left of the row and style 3 an animated one.
     */
    public int cursorStyle;
    public int spacing;
    /**
     * Added to the height that fitHeight gives the list.
     */
    public int extraHeight;
    /**
     * Set once a constructor or setupWithListener fixes the width; setItems then leaves the layout
     * alone.
     */
    protected boolean sizeFixed;
    
    /**
     * Leaves the list with no rows, no page and no hit boxes; a layout call such as setLayout or
     * setupWithListener is needed before rows can be drawn or hovered.
     */
    public SelectionList() {
        this.items = null;
        this.itemDisabled = null;
        this.header = null;
        this.footer = null;
        this.tooltip = null;
        this.tooltipTexts = null;
        this.highlightColor = Theme.HIGHLIGHT;
        this.selectedIndex = -1;
        this.wrap = true;
        this.repeatDelay = 2;
        this.inputEnabled = true;
        this.itemLocked = null;
        this.listener = null;
        this.extras = null;
        this.extraOffsetX = 0;
        this.extraOffsetY = 0;
        this.extraX = null;
        this.extraY = null;
    }
    
    public SelectionList(final int count, final int alignment, final Placement placement, final int cursorStyle) {
        // Starts empty with a page of count rows and one scaled pixel of spacing.
        this(null, count, alignment, TextUtil.scaleX(1), placement, cursorStyle);
    }
    
    public SelectionList(final int alignment, final Placement placement, final int cursorStyle) {
        // Starts empty and sized to its content, with one scaled pixel of spacing.
        this(null, alignment, TextUtil.scaleX(1), placement, cursorStyle);
    }
    
    public SelectionList(final Object[] items, final int alignment, final int spacing, final Placement placement, final int cursorStyle) {
        this.items = null;
        this.itemDisabled = null;
        this.header = null;
        this.footer = null;
        this.tooltip = null;
        this.tooltipTexts = null;
        this.highlightColor = Theme.HIGHLIGHT;
        this.selectedIndex = -1;
        this.wrap = true;
        this.repeatDelay = 2;
        this.inputEnabled = true;
        this.itemLocked = null;
        this.listener = null;
        this.extras = null;
        this.extraOffsetX = 0;
        this.extraOffsetY = 0;
        this.extraX = null;
        this.extraY = null;
        this.alignment = alignment;
        this.cursorStyle = cursorStyle;
        this.renderer = placement;
        // initItems runs init, which resets spacing for the orientation, so the spacing argument
        // is stored only afterwards.
        this.initItems(items, 1);
        this.spacing = spacing;
        // Sizes the list to all its rows, so every row is on the single page.
        this.recalcSize();
    }
    
    public SelectionList(final Object[] items, final int alignment, final int spacing, final Placement placement, final int width, final Component component) {
        this.items = null;
        this.itemDisabled = null;
        this.header = null;
        this.footer = null;
        this.tooltip = null;
        this.tooltipTexts = null;
        this.highlightColor = Theme.HIGHLIGHT;
        this.selectedIndex = -1;
        this.wrap = true;
        this.repeatDelay = 2;
        this.inputEnabled = true;
        this.itemLocked = null;
        this.listener = null;
        this.extras = null;
        this.extraOffsetX = 0;
        this.extraOffsetY = 0;
        this.extraX = null;
        this.extraY = null;
        this.alignment = alignment;
        this.header = component;
        this.renderer = placement;
        this.initItems(items, 1);
        this.spacing = spacing;
        // items must not be null here, since its length sets the page size.
        this.layoutForCount(items.length);
        // The width is fixed after the layout and sizeFixed keeps setItems from recomputing it.
        this.width = width;
        this.sizeFixed = true;
    }
    
    public SelectionList(final Object[] items, final int count, final int alignment, final int spacing, final Placement placement, final int cursorStyle) {
        this.items = null;
        this.itemDisabled = null;
        this.header = null;
        this.footer = null;
        this.tooltip = null;
        this.tooltipTexts = null;
        this.highlightColor = Theme.HIGHLIGHT;
        this.selectedIndex = -1;
        this.wrap = true;
        this.repeatDelay = 2;
        this.inputEnabled = true;
        this.itemLocked = null;
        this.listener = null;
        this.extras = null;
        this.extraOffsetX = 0;
        this.extraOffsetY = 0;
        this.extraX = null;
        this.extraY = null;
        this.alignment = alignment;
        this.cursorStyle = cursorStyle;
        this.renderer = placement;
        this.initItems(items, 1);
        this.spacing = spacing;
        this.layoutForCount(count);
    }
    
    public SelectionList(final Component[] components) {
        this.items = null;
        this.itemDisabled = null;
        this.header = null;
        this.footer = null;
        this.tooltip = null;
        this.tooltipTexts = null;
        this.highlightColor = Theme.HIGHLIGHT;
        this.selectedIndex = -1;
        this.wrap = true;
        this.repeatDelay = 2;
        this.inputEnabled = true;
        this.itemLocked = null;
        this.listener = null;
        this.extras = null;
        this.extraOffsetX = 0;
        this.extraOffsetY = 0;
        this.extraX = null;
        this.extraY = null;
        // Rows are expected to be components placed by their own positions relative to the list.
        this.initItems((Object[])components, 1);
        // Every row is on one page; width and height are left as they were, and no renderer is
        // set.
        this.pageSize = this.itemCount;
        this.hitBoxes = new int[this.pageSize][4];
        this.childrenRelative = true;
    }
    
    public SelectionList(final Object[] items, final int count, final Placement placement, final Component component, final String[] tooltipTexts) {
        this.items = null;
        this.itemDisabled = null;
        this.header = null;
        this.footer = null;
        this.tooltip = null;
        this.tooltipTexts = null;
        this.highlightColor = Theme.HIGHLIGHT;
        this.selectedIndex = -1;
        this.wrap = true;
        this.repeatDelay = 2;
        this.inputEnabled = true;
        this.itemLocked = null;
        this.listener = null;
        this.extras = null;
        this.extraOffsetX = 0;
        this.extraOffsetY = 0;
        this.extraX = null;
        this.extraY = null;
        this.header = component;
        this.renderer = placement;
        this.initItems(items, 1);
        // A page of count rows; the tooltip is created from tooltipTexts once the cursor is on a
        // row.
        this.layoutForCount(count);
        this.setTooltips(tooltipTexts);
    }
    
    public SelectionList(final Object[] items, final int count, final Placement placement, final int width, final int cursorStyle) {
        this.items = null;
        this.itemDisabled = null;
        this.header = null;
        this.footer = null;
        this.tooltip = null;
        this.tooltipTexts = null;
        this.highlightColor = Theme.HIGHLIGHT;
        this.selectedIndex = -1;
        this.wrap = true;
        this.repeatDelay = 2;
        this.inputEnabled = true;
        this.itemLocked = null;
        this.listener = null;
        this.extras = null;
        this.extraOffsetX = 0;
        this.extraOffsetY = 0;
        this.extraX = null;
        this.extraY = null;
        this.cursorStyle = cursorStyle;
        this.renderer = placement;
        this.initItems(items, 1);
        // The page size comes from count while the width is fixed afterwards, replacing the one
        // that layoutForCount derived.
        this.layoutForCount(count);
        this.width = width;
        this.sizeFixed = true;
    }
    
    public SelectionList(final Object[] items, final Placement placement, final Component component, final String[] tooltipTexts) {
        this.items = null;
        this.itemDisabled = null;
        this.header = null;
        this.footer = null;
        this.tooltip = null;
        this.tooltipTexts = null;
        this.highlightColor = Theme.HIGHLIGHT;
        this.selectedIndex = -1;
        this.wrap = true;
        this.repeatDelay = 2;
        this.inputEnabled = true;
        this.itemLocked = null;
        this.listener = null;
        this.extras = null;
        this.extraOffsetX = 0;
        this.extraOffsetY = 0;
        this.extraX = null;
        this.extraY = null;
        // Sized to the content by setupList.
        this.setupList(items, placement, component, tooltipTexts);
    }
    
    public SelectionList(final Object[] items, final Placement placement) {
        this.items = null;
        this.itemDisabled = null;
        this.header = null;
        this.footer = null;
        this.tooltip = null;
        this.tooltipTexts = null;
        this.highlightColor = Theme.HIGHLIGHT;
        this.selectedIndex = -1;
        this.wrap = true;
        this.repeatDelay = 2;
        this.inputEnabled = true;
        this.itemLocked = null;
        this.listener = null;
        this.extras = null;
        this.extraOffsetX = 0;
        this.extraOffsetY = 0;
        this.extraX = null;
        this.extraY = null;
        this.renderer = placement;
        this.initItems(items, 1);
        // Sized to all rows on one page.
        this.recalcSize();
    }
    
    /**
     * Counts non-null entries over the whole array, not just a prefix, and marks each component
     * entry active as it goes; for example, [A, null, B] gives 2.
     */
    private int countItems() {
        int count = 0;
        if (this.items != null) {
            for (int i = 0; i < this.items.length; ++i) {
                if (this.items[i] != null) {
                    if (this.items[i] instanceof Component) {
                        ((Component)this.items[i]).active = true;
                    }
                    ++count;
                }
            }
        }
        return count;
    }
    
    /**
     * Only acts when the list is wider than the screen: the width becomes the screen width less
     * two scaled pixels, the inner content width is kept, and the room left for the two horizontal
     * margins (marginRight on the left, marginBottom on the right) is split in their old ratio.
     * For example, margins of 10 and 30 with 20 pixels left over become 5 and 15.
     */
    private void fitToScreen() {
        final int screenWidth = Screen2.getScreenWidth();
        if (this.width > screenWidth) {
            final int inner = this.width - this.marginRight - this.marginBottom;
            this.width = screenWidth - TextUtil.scaleX(2);
            final int margins = this.width - inner;
            // shrink both side margins proportionally
            if (this.marginRight + this.marginBottom != 0) {
                this.marginRight = this.marginRight * margins / (this.marginRight + this.marginBottom);
                this.marginBottom = margins - this.marginRight;
            }
        }
    }
    
    /**
     * Fills the highlight bar across the inner width, from padY below y and frameOffset taller
     * than the row, then adds the arrow icons at half alpha according to cursorStyle; alpha is
     * restored to 255 afterwards for later icon draws.
     */
    private void drawCursor(int x, int y, final int rowHeight, final Graphics graphics) {
        if (this.cursorStyle != -1) {
            int top = y + this.padY;
            final int barWidth = this.getWidth() - this.marginRight - this.marginBottom;
            int barHeight = this.frameOffset + rowHeight;
            if (this.cursorStyle != 2) {
                top -= TextUtil.scaleX(1);
                barHeight += TextUtil.scaleX(1);
            }
            graphics.setColor(this.highlightColor);
            graphics.fillRect(x, top, barWidth, barHeight);
            if (this.cursorStyle != 2 && this.cursorStyle != 4) {
                UiImages.iconSheet.setAlpha(127);
                // The arrow is centred vertically on the row: it is seven scaled pixels tall, so
                // it starts half the leftover row height down.
                UiImages.drawIconAt(graphics, x + barWidth, y + (rowHeight - TextUtil.scaleX(7)) / 2, 31, 0, 3, 7);
                if (this.cursorStyle == 1) {
                    graphics.setDrawMode(1);
                    UiImages.drawIconAt(graphics, x - TextUtil.scaleX(3), y + (rowHeight - TextUtil.scaleX(7)) / 2, 31, 0, 3, 7);
                    graphics.setDrawMode(0);
                }
                UiImages.iconSheet.setAlpha(255);
            }
        }
    }
    
    /**
     * Replaces the rows and resets selection, scroll and cursor (0 when any row exists, else -1),
     * then runs init, which overwrites spacing and restarts the animation; callers that want
     * another spacing must set it afterwards.
     */
    private void initItems(final Object[] items, final int orientation) {
        this.items = items;
        if (items != null) {
            this.itemDisabled = new boolean[items.length];
        }
        this.itemCount = this.countItems();
        this.orientation = orientation;
        this.growStep = 8;
        this.selectedIndex = -1;
        this.scrollTop = 0;
        if (this.itemCount > 0) {
            this.cursor = 0;
            // The first row becomes current, so the tooltip and the listeners hear of it at once.
            this.onCursorChanged();
        }
        else {
            this.cursor = -1;
        }
        this.init();
    }
    
    /**
     * Position of the cursor within the visible page; the result is negative when getCursorIndex
     * gives -1.
     */
    public int getCursorOffset() {
        return this.getCursorIndex() - this.scrollTop;
    }
    
    public void clearSelectedIndex() {
        this.selectedIndex = -1;
    }
    
    /**
     * Reports event 2 with the new cursor even when it is -1; the tooltip is only updated for a
     * real row.
     */
    public void onCursorChanged() {
        if (this.tooltip != null && this.tooltipTexts != null && this.cursor >= 0) {
            this.tooltip.setText(this.tooltipTexts[this.cursor], true);
        }
        this.notifyListeners(2, this.cursor);
    }
    
    /**
     * Returns true while input must be skipped: always outside phase 0, and in phase 0 until
     * pendingRepeats has counted down. With repeatDelay 2, the first phase-0 call goes from 2 to 1
     * and is skipped, and the second reaches 0 and lets input through.
     */
    protected boolean consumeRepeat() {
        boolean busy = true;
        if (this.getPhase() == 0) {
            --this.pendingRepeats;
            if (this.pendingRepeats < 0) {
                this.pendingRepeats = 0;
            }
            if (this.pendingRepeats <= 0) {
                busy = false;
            }
        }
        return busy;
    }
    
    /**
     * cursor must be on a row, since it indexes itemDisabled directly; the index is stored and
     * reported as event 1 even for a disabled or locked row, which only lose the sound.
     */
    public void selectCurrent() {
        this.selectedIndex = this.cursor;
        if (!this.skipSound && (this.itemLocked == null || !this.itemLocked[this.selectedIndex]) && !this.itemDisabled[this.selectedIndex]) {
            SoundManager.instance.play("se_submit2");
        }
        this.notifyListeners(1, this.selectedIndex);
        if (this.closeOnSelect) {
            this.deactivate();
        }
    }
    
    /**
     * Refreshes every component entry in the whole array, including slots beyond itemCount.
     */
    @Override
    protected void refreshItems() {
        if (this.items != null) {
            for (int i = 0; i < this.items.length; ++i) {
                if (this.items[i] instanceof Component) {
                    ((Component)this.items[i]).refresh();
                }
            }
        }
    }
    
    /**
     * Distance from one row's top to the next.
     */
    public int getStride() {
        return this.itemHeight + this.spacing;
    }
    
    /**
     * Source of the left/right step; subclasses can override it.
     */
    protected int readNavigation() {
        return InputState.instance.getHorizontal();
    }
    
    /**
     * Sets a page of rows at a fixed row height; for example, 3 rows of height 10 with spacing 1
     * and vertical margins of 4 and 4 give 30 + 2 + 8 = 40.
     */
    public void setLayout(final int rows, final int contentWidth, final int rowHeight) {
        this.itemHeight = rowHeight;
        this.width = this.marginRight + contentWidth + this.marginBottom;
        this.fitToScreen();
        this.height = rowHeight * rows + this.spacing * (rows - 1) + this.marginLeft + this.marginTop;
        this.pageSize = rows;
        this.hitBoxes = new int[rows][4];
    }
    
    /**
     * Re-initialises the current rows for a page of count rows and a fixed content width; a
     * positive titleField also creates the tooltip, replacing any earlier one.
     */
    public void setupWithListener(final int count, final int contentWidth, final Placement renderer, final Component header, final int titleField) {
        this.header = header;
        this.renderer = renderer;
        this.initItems(this.items, 1);
        this.layoutForCount(count);
        this.width = this.marginRight + contentWidth + this.marginBottom;
        this.fitToScreen();
        this.sizeFixed = true;
        if (titleField > 0) {
            this.tooltip = new ListStyle(38, titleField);
        }
    }
    
    /**
     * Sets the per-button flags kept in itemLocked.
     */
    public void setFlags(final boolean[] flags) {
        this.itemLocked = flags;
    }

    /**
     * Negative indexes are ignored; an index past the array end throws.
     */
    public void setItemEnabled(final int index, final boolean enabled) {
        if (index >= 0) {
            this.itemDisabled[index] = !enabled;
        }
    }
    
    /**
     * Appends after the last used row.
     */
    public void add(final Object item) {
        this.insert(item, this.itemCount);
    }
    
    /**
     * Creates 16 slots on first use and grows both arrays by growStep when every slot is in use;
     * later rows then move up one place. For example, with 16 rows and growStep 8 the arrays grow
     * to 24 before the shift. Indexes above items.length are ignored, and no re-layout is done.
     */
    public void insert(final Object item, final int index) {
        if (this.items == null) {
            this.items = new Object[16];
            this.itemDisabled = new boolean[16];
        }
        if (index <= this.items.length) {
            if (this.itemCount >= this.items.length) {
                final Object[] grown = new Object[this.items.length + this.growStep];
                final boolean[] grownDisabled = new boolean[this.items.length + this.growStep];
                System.arraycopy(this.items, 0, grown, 0, this.items.length);
                System.arraycopy(this.itemDisabled, 0, grownDisabled, 0, this.itemDisabled.length);
                this.items = grown;
                this.itemDisabled = grownDisabled;
            }
            if (index < this.itemCount) {
                System.arraycopy(this.items, index, this.items, index + 1, this.itemCount - index);
                System.arraycopy(this.itemDisabled, index, this.itemDisabled, index + 1, this.itemCount - index);
            }
            this.items[index] = item;
            ++this.itemCount;
            if (item instanceof Component) {
                ((Component)item).active = true;
            }
            // The first row added also becomes the cursor row, so the list has a current row at
            // once.
            if (this.itemCount == 1) {
                this.cursor = 0;
                this.scrollTop = 0;
                this.onCursorChanged();
            }
        }
    }
    
    /**
     * The tooltip must already exist.
     */
    public void setTooltip(final String text) {
        this.tooltip.setText(text, true);
    }
    
    /**
     * Replaces the rows like resetItems, but keeps the size when sizeFixed is set, otherwise lays
     * out again for the current page size; it also returns scrollTop to the top and does not run
     * init.
     */
    public void setItems(final Object[] items) {
        this.items = items;
        if (items != null) {
            this.itemDisabled = new boolean[items.length];
        }
        this.itemCount = this.countItems();
        if (!this.sizeFixed) {
            this.layoutForCount(this.pageSize);
        }
        this.selectedIndex = -1;
        if (this.itemCount > 0) {
            this.cursor = 0;
            this.scrollTop = 0;
            this.onCursorChanged();
        }
        else {
            this.cursor = -1;
        }
    }
    
    /**
     * Stores the header and renderer before initItems, because init applies the renderer's bounds.
     */
    public void setupList(final Object[] items, final Placement renderer, final Component header, final String[] tooltipTexts) {
        this.header = header;
        this.renderer = renderer;
        this.initItems(items, 1);
        // Sizes to the content before the tooltips are set, so the tooltip is created against the
        // final cursor.
        this.recalcSize();
        this.setTooltips(tooltipTexts);
    }
    
    /**
     * A null array keeps the old texts; the tooltip is only created and filled while the cursor is
     * on a row.
     */
    public void setTooltips(final String[] tooltipTexts) {
        if (tooltipTexts != null) {
            this.tooltipTexts = tooltipTexts;
            if (this.cursor >= 0) {
                if (this.tooltip == null) {
                    this.tooltip = new ListStyle(38, tooltipTexts);
                }
                this.tooltip.setText(tooltipTexts[this.cursor], true);
            }
        }
    }
    
    /**
     * Clears the previous selection, so getValue returns null until the next confirm. The keys are
     * read after it is cleared, so a confirm stays until the next activation; a list closing after
     * its confirm keeps it for whoever waits for it to close.
     */
    @Override
    public void activate() {
        super.enabled = true;
        if (this.isShowing()) {
            this.selectedIndex = -1;
        }
        super.activate();
    }
    
    public void setHeader(final Component header) {
        this.header = header;
    }
    
    /**
     * Draws the dimming backdrop, the renderer's frame, then the header, footer, extras, title,
     * rows and listener overlay, recording each visible row's hit box along the way.
     */
    @Override
    protected void draw(final Graphics graphics) {
        // Dims the whole screen at half alpha, scaled by fadeAlpha.
        if (this.modal) {
            graphics.setColor(Graphics.rgba(0, 0, 0, this.fadeAlpha(128)));
            graphics.fillRect(0, 0, Screen2.getWidth(), Screen2.getHeight());
        }
        // keep the cursor inside the visible page
        if (this.cursor < 0) {
            this.scrollTop = 0;
        }
        else if (this.cursor < this.scrollTop) {
            this.scrollTop = this.cursor;
        }
        else if (this.cursor >= this.scrollTop + this.pageSize) {
            // For example, with pageSize 4 and cursor 6 while scrollTop is 0, scrollTop becomes 3
            // so rows 3 to 6 show.
            this.scrollTop = this.cursor - this.pageSize + 1;
        }
        if (this.renderer != null) {
            this.renderer.paint(this, graphics);
            // The scroll indicator is drawn only for a vertical list with more rows than fit on
            // the page.
            if (this.itemCount > this.pageSize && this.orientation == 1) {
                this.renderer.drawAt(this.pageSize, this.itemCount, this.scrollTop, this, graphics);
            }
        }
        // Everything past the frame is skipped while the input mode is 5 in phase 1 or the layout
        // mode is 5 in phase 2.
        if (!((this.getInputMode() == 5 && this.getPhase() == 1) || (this.getLayoutMode() == 5 && this.getPhase() == 2))) {
            if (this.header != null) {
                this.header.posX = this.posX;
                // The header sits above the list, subOffsetY higher than touching it.
                this.header.posY = this.posY - this.header.getHeight() - this.subOffsetY;
                this.header.render(graphics);
            }
            if (this.footer != null) {
                // A positive extraOffsetX or extraOffsetY overrides that coordinate; otherwise the
                // footer is placed at the left margin, two scaled pixels below the list.
                if (this.extraOffsetX > 0) {
                    this.footer.posX = this.posX + this.extraOffsetX;
                }
                else {
                    this.footer.posX = this.posX + this.marginRight;
                }
                if (this.extraOffsetY > 0) {
                    this.footer.posY = this.posY + this.extraOffsetY;
                }
                else {
                    this.footer.posY = this.posY + this.height + TextUtil.scaleX(2);
                }
                this.footer.render(graphics);
            }
            if (this.extras != null) {
                for (int i = 0; i < this.extras.length; ++i) {
                    // extraX must have an entry for each extra; when extraY is null every extra
                    // goes two scaled pixels below the list.
                    this.extras[i].posX = this.posX + this.marginRight + this.extraX[i];
                    if (this.extraY != null) {
                        this.extras[i].posY = this.posY + this.extraY[i];
                    }
                    else {
                        this.extras[i].posY = this.posY + this.height + TextUtil.scaleX(2);
                    }
                    this.extras[i].render(graphics);
                }
            }
            // When animated is set, the title and rows are drawn only while SaveData2 is not ready
            // or the screenshot flag is set.
            if (!this.animated || !SaveData2.instance.ready || ScreenshotTaker.instance.flag) {
                if (this.tooltip != null && this.showTitle && (this.getPhase() == 0 || this.getPhase() == 2)) {
                    // Treated as empty when the text is blank and there is no icon.
                    final boolean empty = this.tooltip.toString().equals("") && this.tooltip.getIcon() == null;
                    // The title animates open on the first draw that has content outside phase 2,
                    // and animates closed in phase 2 (until its state is 2) or once its content
                    // empties.
                    if (!this.titleOpen && this.getPhase() != 2 && !empty) {
                        this.tooltip.startAnimation();
                        this.titleOpen = true;
                    }
                    else if ((this.getPhase() == 2 && this.tooltip.getState() != 2) || (this.titleOpen && empty)) {
                        this.tooltip.stopAnimation();
                        this.titleOpen = false;
                    }
                    // Centred on Theme.panelWidth, shifted by titleX, and titleOffsetY below the
                    // list's bottom.
                    this.tooltip.setPosition((Theme.panelWidth - this.tooltip.getWidth()) / 2 + this.titleX, this.posY + this.getHeight() + this.titleOffsetY);
                    this.tooltip.render(graphics);
                }
                if (this.items != null) {
                    int x = this.posX + this.marginRight;
                    // contentX is relative to the list, while x is in screen coordinates.
                    this.contentX = this.marginRight;
                    int y = this.marginLeft + this.posY;
                    // Walks the visible page only, stopping at the first index outside the used
                    // rows.
                    for (int j = this.scrollTop; j < this.scrollTop + this.pageSize && j >= 0 && j < this.itemCount; ++j) {
                        this.hitBoxes[j - this.scrollTop][0] = x;
                        this.hitBoxes[j - this.scrollTop][1] = y;
                        // Text rows are hit-tested across the whole inner width; component rows
                        // replace this with their own width below.
                        this.hitBoxes[j - this.scrollTop][2] = this.getWidth() - this.marginRight - this.marginBottom;
                        int centerY;
                        int nextX;
                        if (this.items[j] instanceof Component) {
                            final Component component = (Component)this.items[j];
                            this.hitBoxes[j - this.scrollTop][2] = component.getWidth();
                            this.hitBoxes[j - this.scrollTop][3] = component.getHeight();
                            int savedX;
                            int savedY;
                            if (this.childrenRelative) {
                                // child positions are relative to the list; shift them while drawing
                                savedX = component.posX;
                                savedY = component.posY;
                                nextX = component.posX + this.posX;
                                component.posX = nextX;
                                this.hitBoxes[j - this.scrollTop][0] = nextX;
                                y = component.posY + this.posY;
                                component.posY = y;
                                this.hitBoxes[j - this.scrollTop][1] = y;
                            }
                            else {
                                // Alignment 1 centres the component inside the inner width.
                                if (this.alignment == 1) {
                                    component.posX = (this.getWidth() - this.marginRight - this.marginBottom - component.getWidth()) / 2 + x;
                                }
                                else {
                                    component.posX = x;
                                }
                                component.posY = y;
                                nextX = x;
                                savedY = 0;
                                savedX = 0;
                            }
                            // The bar is drawn before the component so that the component paints
                            // over it.
                            if (j == this.cursor && !this.childrenRelative) {
                                this.drawCursor(nextX, y, component.getHeight(), graphics);
                            }
                            component.render(graphics);
                            if (this.childrenRelative) {
                                // Restores the relative position so the next frame offsets from
                                // the same base.
                                component.posX = savedX;
                                component.posY = savedY;
                            }
                            centerY = component.getHeight() / 2 + y;
                            if (this.orientation == 0) {
                                nextX += component.getWidth();
                            }
                            else {
                                y += component.getHeight();
                            }
                        }
                        else {
                            // Text rows are one font line high for both the hit box and the cursor
                            // bar.
                            this.hitBoxes[j - this.scrollTop][3] = Theme.defaultFont.getHeight();
                            if (j == this.cursor) {
                                this.drawCursor(x, y, Theme.defaultFont.getHeight(), graphics);
                            }
                            final String text = this.items[j].toString();
                            int offsetX = 0;
                            if (this.alignment == 1) {
                                // The text width is scaled with TextUtil.scaleY here, while layout
                                // and advance use the unscaled width.
                                offsetX = (this.getWidth() - this.marginRight - this.marginBottom - TextUtil.scaleY(Theme.defaultFont.getTextWidth(text))) / 2;
                            }
                            if (this.itemDisabled != null && this.itemDisabled[j]) {
                                graphics.setColor(Theme.GRAY);
                            }
                            else {
                                graphics.setColor(Theme.WHITE);
                            }
                            graphics.drawString(text, offsetX + x, Theme.defaultFont.getAscent() + y);
                            centerY = Theme.defaultFont.getHeight() / 2 + y;
                            if (this.orientation == 0) {
                                nextX = x + Theme.defaultFont.getTextWidth(text);
                            }
                            else {
                                y += Theme.defaultFont.getHeight();
                                nextX = x;
                            }
                        }
                        // Pointer icons are drawn left of the row, centred on centerY.
                        if (j == this.cursor && !this.childrenRelative) {
                            if (this.cursorStyle == 0 || this.cursorStyle == 4) {
                                UiImages.drawIconAt(graphics, x - TextUtil.scaleX(8), centerY - TextUtil.scaleX(6), 24, 0, 7, 11);
                            }
                            else if (this.cursorStyle == 3) {
                                // Picks frame 0 to 2 from MathUtil.wave of a value that runs from
                                // 0 to 179 over each second; the result is clamped in case the
                                // product leaves that range.
                                int animFrame = (int)(MathUtil.wave(180L * (System.currentTimeMillis() % 1000L) / 1000L) * 3.0f);
                                if (animFrame < 0) {
                                    animFrame = 0;
                                }
                                if (animFrame > 2) {
                                    animFrame = 2;
                                }
                                graphics.setDrawMode(5);
                                UiImages.drawIconAt(graphics, x - TextUtil.scaleX(16), centerY - TextUtil.scaleX(4), animFrame * 8 + 0, 0, 8, 15);
                                graphics.setDrawMode(0);
                            }
                        }
                        // Moves to the next row: right by spacing for a horizontal list, down by
                        // spacing for a vertical one.
                        if (this.orientation == 0) {
                            x = nextX + this.spacing;
                        }
                        else {
                            y += this.spacing;
                            x = nextX;
                        }
                    }
                }
            }
            // The listener paints over the rows and, for a vertical list longer than the page,
            // also gets the scroll position.
            if (this.listener != null) {
                this.listener.paint(this, graphics);
                if (this.itemCount > this.pageSize && this.orientation == 1) {
                    this.listener.drawAt(this.pageSize, this.itemCount, this.scrollTop, this, graphics);
                }
            }
        }
    }
    
    /**
     * Sizes a page of count rows using the first non-null row as the size of every row. For
     * example, a first text row 50 wide and 10 high with count 3, spacing 1 and vertical layout
     * gives width 50 plus both side margins and height 30 + 2 plus both vertical margins. The page
     * size and hit boxes follow count.
     */
    public void layoutForCount(final int count) {
        int itemWidth = 0;
        int rowHeight = 0;
        if (this.items != null) {
            for (int i = 0; i < this.items.length; ++i) {
                if (this.items[i] == null) {
                    continue;
                }
                if (this.items[i] instanceof Component) {
                    final Component component = (Component)this.items[i];
                    itemWidth = component.getWidth();
                    rowHeight = component.getHeight();
                }
                else {
                    final String text = this.items[i].toString();
                    itemWidth = Theme.defaultFont.getTextWidth(text);
                    rowHeight = Theme.defaultFont.getHeight();
                }
                // the first non-null item sets the row size
                break;
            }
        }
        // With no usable row, the width falls back to ten line heights and the height to one font
        // line.
        if (itemWidth == 0 && rowHeight == 0) {
            itemWidth = Theme.getLineHeight() * 10;
            rowHeight = Theme.defaultFont.getHeight();
        }
        this.itemHeight = rowHeight;
        if (this.orientation == 0) {
            this.width = itemWidth * count + (count - 1) * this.spacing + this.marginRight + this.marginBottom;
            this.height = rowHeight + this.marginLeft + this.marginTop;
        }
        else {
            this.width = itemWidth + this.marginRight + this.marginBottom;
            this.height = rowHeight * count + (count - 1) * this.spacing + this.marginLeft + this.marginTop;
        }
        this.fitToScreen();
        this.pageSize = count;
        this.hitBoxes = new int[count][4];
    }
    
    /**
     * Shrinks the page to the items there are, at most the current page size, keeping the width;
     * extraHeight is added to the height.
     */
    public void fitHeight() {
        // For example, with 2 rows and a page of 5 the page becomes 2; with no rows it is still 1.
        final int listWidth = this.width;
        this.layoutForCount(Math.max(1, Math.min(this.itemCount, this.pageSize)));
        // layoutForCount recomputes the width, so the old width is put back.
        this.width = listWidth;
        this.height += this.extraHeight;
    }
    
    public void setupWithTooltip(final Component component) {
        // The tooltip must already exist.
        this.tooltip.setWidget(component);
    }
    
    /**
     * Removes every entry that is the same object as item, not just the first.
     */
    public void removeItem(final Object item) {
        int index;
        while ((index = this.indexOf2(item)) != -1) {
            this.removeItemAt(index);
        }
    }
    
    /**
     * Replaces the rows and sizes the list to all of them on one page; unlike setItems it ignores
     * sizeFixed and leaves scrollTop for draw to correct.
     */
    public void resetItems(final Object[] items) {
        this.items = items;
        if (items != null) {
            this.itemDisabled = new boolean[items.length];
        }
        this.itemCount = this.countItems();
        this.recalcSize();
        this.selectedIndex = -1;
        if (this.itemCount > 0) {
            this.cursor = 0;
            this.onCursorChanged();
        }
        else {
            this.cursor = -1;
        }
    }
    
    /**
     * Runs once per update unless consumeRepeat holds input back: cancel comes first, then key 22,
     * then pointer hover and direction steps, then confirm.
     */
    @Override
    protected void handleInput() {
        if (!this.consumeRepeat()) {
            if (this.inputEnabled) {
                if (InputState.instance.isCancelPressed()) {
                    if (this.wrap) {
                        // Event 8 is reported on every cancel; events 4 and the close follow only
                        // when wrap is set.
                        this.notifyListeners(8, 0);
                        SoundManager.instance.play("se_cancel2");
                        this.notifyListeners(4, 0);
                        this.deactivate();
                    }
                    else {
                        this.notifyListeners(8, 0);
                    }
                }
                else if (InputState.instance.isPressed(22)) {
                    // Key 22 only reports event 9.
                    this.notifyListeners(9, 0);
                }
                else {
                    final int previous = this.cursor;
                    final int leftRight = this.readNavigation();
                    final int upDown = InputState.instance.getVertical();
                    boolean mouseHover = false;
                    // In fullscreen, the first visible row whose hit box EffectSlot.hitTest
                    // accepts becomes the cursor, with a burst drawn over it only when it changes;
                    // a hovered row stops this frame's key steps.
                    if (ViewHandler.instance.fullscreen && this.itemCount > 0) {
                        for (int i = this.scrollTop; i < this.scrollTop + this.pageSize; ++i) {
                            if (i >= 0 && i < this.itemCount && EffectSlot.hitTest(this.hitBoxes[i - this.scrollTop])) {
                                if (i != previous) {
                                    this.cursor = i;
                                    BurstRenderer.addBurst(this.hitBoxes[i - this.scrollTop][0], this.hitBoxes[i - this.scrollTop][1], this.hitBoxes[i - this.scrollTop][2], this.hitBoxes[i - this.scrollTop][3]);
                                }
                                mouseHover = true;
                                break;
                            }
                        }
                    }
                    if (!mouseHover) {
                        // Across the list's axis (up/down for a row, left/right for a column) the
                        // cursor moves only by whole pages, and only with moveByPage; event 12
                        // reports the direction either way.
                        if (this.orientation == 0) {
                            if (upDown != 0) {
                                if (this.moveByPage) {
                                    this.cursor += this.pageSize * upDown;
                                }
                                this.notifyListeners(12, upDown);
                            }
                        }
                        else if (leftRight != 0) {
                            if (this.moveByPage) {
                                this.cursor += this.pageSize * leftRight;
                            }
                            this.notifyListeners(12, leftRight);
                        }
                        // A page jump is clamped rather than wrapped. For example, with 10 rows,
                        // page 4 and cursor 2, a step of -1 gives -2 and becomes 0, and a step of
                        // +1 from cursor 8 gives 12 and becomes 9.
                        if (this.cursor < 0) {
                            this.cursor = (this.itemCount > 0) ? 0 : -1;
                        }
                        else if (this.cursor >= this.itemCount) {
                            this.cursor = this.itemCount - 1;
                        }
                    }
                    if (this.itemCount > 0) {
                        if (!mouseHover) {
                            // Single steps go along the list's axis and wrap around below. For
                            // example, with 5 items, cursor 4 and a step of +1, the cursor becomes
                            // 5 and then wraps to 0.
                            if (this.orientation == 0) {
                                this.cursor += leftRight;
                            }
                            else {
                                this.cursor += upDown;
                            }
                        }
                        // Single steps wrap: -1 goes to the last row and itemCount goes to 0.
                        if (this.cursor < 0) {
                            this.cursor = this.itemCount - 1;
                        }
                        else if (this.cursor >= this.itemCount) {
                            this.cursor = 0;
                        }
                        // Sound and notification happen only when this frame changed the cursor.
                        if (this.cursor != previous) {
                            SoundManager.instance.play("se_cursor2");
                            this.onCursorChanged();
                        }
                        // Runs every update, so the cursor's component stays selected and active
                        // and every other enabled component stays deselected; disabled components
                        // are left as they are.
                        for (int j = 0; j < this.itemCount; ++j) {
                            if (this.items[j] instanceof Component && !this.itemDisabled[j]) {
                                final Component component = (Component)this.items[j];
                                if (j == this.cursor) {
                                    component.select();
                                    component.activate();
                                }
                                else {
                                    component.deselect();
                                }
                            }
                        }
                        // A confirm counts only on a frame with no direction input and on an
                        // enabled row.
                        if (InputState.instance.isConfirmPressed() && leftRight == 0 && upDown == 0 && !this.itemDisabled[this.cursor]) {
                            this.selectCurrent();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Finds the first used slot holding this same object (identity, not equals), or -1.
     */
    public int indexOf2(final Object item) {
        int i;
        for (i = 0; i < this.itemCount; ++i) {
            if (this.items[i] == item) {
                return i;
            }
        }
        i = -1;
        return i;
    }
    
    /**
     * Returns null until a confirm, or when the confirmed index lies beyond the used rows.
     */
    @Override
    public Object getValue() {
        return (this.selectedIndex >= 0 && this.selectedIndex < this.itemCount) ? this.items[this.selectedIndex] : null;
    }
    
    public Object getItem(final int index) {
        return (index >= 0 && index < this.itemCount) ? this.items[index] : null;
    }
    
    /**
     * Shifts the whole array tail down one place and clears the last used slot; index must be
     * below itemCount, and cursor and selectedIndex are not adjusted. For example, removing index
     * 1 from [A, B, C] leaves [A, C].
     */
    public void removeItemAt(final int index) {
        System.arraycopy(this.items, index + 1, this.items, index, this.items.length - index - 1);
        System.arraycopy(this.itemDisabled, index + 1, this.itemDisabled, index, this.itemDisabled.length - index - 1);
        this.items[this.itemCount - 1] = null;
        this.itemDisabled[this.itemCount - 1] = false;
        --this.itemCount;
    }
    
    @Override
    public int getIndex() {
        // A confirmed index past the used rows reads as -1, as does any index once the list is
        // empty.
        return (this.itemCount > 0 && this.selectedIndex < this.itemCount) ? this.selectedIndex : -1;
    }
    
    /**
     * Puts the touch arrows (the sprites ViewHandler gives for the list's edges) on the list, placed
     * relative to it.
     */
    public void setNavigator(BounceSprite[] sprites) {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i].relativePos = true;
                this.addChild(sprites[i]);
            }
        }
    }
    
    /**
     * An out-of-range index moves the cursor off every row (-1); listeners hear only of a real
     * change, and component rows are not reselected here as they are in moveCursor.
     */
    public void setCursor(int cursor) {
        if (cursor < 0 || this.itemCount - 1 < cursor) {
            cursor = -1;
        }
        if (this.cursor != cursor) {
            this.cursor = cursor;
            this.onCursorChanged();
        }
        else {
            this.cursor = cursor;
        }
    }
    
    /**
     * Like setCursor, but on a change it also selects and activates the new row's component and
     * deselects the other enabled components straight away.
     */
    public void moveCursor(final int index) {
        final int previous = this.cursor;
        this.cursor = (index < 0 || this.itemCount - 1 < index) ? -1 : index;
        if (this.cursor != previous) {
            this.onCursorChanged();
            for (int i = 0; i < this.itemCount; ++i) {
                if (this.items[i] instanceof Component && !this.itemDisabled[i]) {
                    final Component component = (Component)this.items[i];
                    if (i == this.cursor) {
                        component.select();
                        component.activate();
                    }
                    else {
                        component.deselect();
                    }
                }
            }
        }
    }
    
    /**
     * Sets spacing for the orientation (8 scaled pixels across a row, 1 down a column), takes the
     * alpha from the top byte of Theme.getDefaultRaw and the bounds from the renderer, then starts
     * a 300-length animation.
     */
    protected void init() {
        if (this.orientation == 0) {
            this.spacing = TextUtil.scaleX(8);
        }
        else {
            this.spacing = TextUtil.scaleX(1);
        }
        this.titleOffsetY = TextUtil.scaleX(2);
        if (this.renderer != null) {
            this.setAlpha(Theme.getDefaultRaw() >>> 24);
            this.renderer.applyBounds(this);
        }
        this.showTitle = true;
        this.setDuration(300);
        this.drawEvenIfCovered = false;
        this.startAnimation();
    }
    
    /**
     * Sizes the list to fit every non-null row: along the axis sizes and spacing add up, across it
     * the largest size wins. For example, vertical text rows 40 and 60 wide and 10 high with
     * spacing 1 give width 60 and height 21 before margins.
     */
    public void recalcSize() {
        this.width = 0;
        this.height = 0;
        if (this.items != null) {
            for (int i = 0; i < this.items.length; ++i) {
                if (this.items[i] != null) {
                    if (this.items[i] instanceof Component) {
                        final Component component = (Component)this.items[i];
                        if (this.orientation == 0) {
                            if (this.height < component.getHeight()) {
                                this.height = component.getHeight();
                            }
                            this.width += component.getWidth();
                        }
                        else {
                            if (this.width < component.getWidth()) {
                                this.width = component.getWidth();
                            }
                            this.height += component.getHeight();
                        }
                    }
                    else {
                        final String text = this.items[i].toString();
                        if (this.orientation == 0) {
                            if (this.height < Theme.defaultFont.getHeight()) {
                                this.height = Theme.defaultFont.getHeight();
                            }
                            this.width += Theme.defaultFont.getTextWidth(text);
                        }
                        else {
                            if (this.width < Theme.defaultFont.getTextWidth(text)) {
                                this.width = Theme.defaultFont.getTextWidth(text);
                            }
                            this.height += Theme.defaultFont.getHeight();
                        }
                    }
                    if (i > 0) {
                        if (this.orientation == 0) {
                            this.width += this.spacing;
                        }
                        else {
                            this.height += this.spacing;
                        }
                    }
                }
            }
        }
        this.width += this.marginRight + this.marginBottom;
        this.fitToScreen();
        this.height += this.marginLeft + this.marginTop;
        // Every row is on one page, so the list never scrolls after this.
        this.pageSize = this.itemCount;
        this.hitBoxes = new int[this.pageSize][4];
    }
    
    /**
     * Sizes the list again to its current items.
     */
    public void refreshLayout() {
        this.recalcSize();
    }
    
    public int getPageSize() {
        return this.pageSize;
    }
    
    public int getItemCount() {
        return this.itemCount;
    }
    
    public void setSelectedIndex(final int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
    
    public void setHighlightColor(final int highlightColor) {
        this.highlightColor = highlightColor;
    }
    
    public void setTitleX(final int titleX) {
        this.titleX = titleX;
    }
    
    @Override
    public boolean select() {
        boolean accepted;
        // A successful select arms the repeat counter, so consumeRepeat holds input back until it
        // runs out.
        if (super.select()) {
            this.pendingRepeats = this.repeatDelay;
            accepted = true;
        }
        else {
            accepted = false;
        }
        return accepted;
    }
    
    @Override
    public void deactivate() {
        // Clears enabled before the parent deactivates, mirroring activate, which sets it first.
        super.enabled = false;
        super.deactivate();
    }
    
    /**
     * Puts the list away as a cancel does, its rows having been built for what its owner showed
     * before; activate opens it again.
     */
    @Override
    public void reset() {
        super.reset();
        this.deactivate();
    }
    
    /**
     * Empties the used slots only; cursor, selectedIndex and the array length stay as they were.
     */
    public void clearItems() {
        for (int i = 0; i < this.itemCount; ++i) {
            this.items[i] = null;
            this.itemDisabled[i] = false;
        }
        this.itemCount = 0;
    }
    
    public int getCursorIndex() {
        // -1 when there are no rows or the cursor is past the used rows.
        return (this.itemCount > 0 && this.cursor < this.itemCount) ? this.cursor : -1;
    }
    
    public Object getCursorItem() {
        // null when the cursor is off every row.
        return (this.cursor >= 0 && this.cursor < this.itemCount) ? this.items[this.cursor] : null;
    }
}
