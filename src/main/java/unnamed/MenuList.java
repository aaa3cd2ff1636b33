package unnamed;

/**
 * Plain text list of the debug screens: rows entries are visible at a time and the view scrolls
 * with the cursor. selected is the cursor row; confirming is left to the screen that owns the
 * list.
 */
public class MenuList extends Screen {
    public MenuEntry[] items;
    public int selected;
    /**
     * Index of the first visible entry.
     */
    public int top;
    private int rows;
    public int width;

    public MenuList() {
        this(1);
    }

    public MenuList(int rows) {
        super(1);
        this.allocate(rows, 0);
    }

    public MenuList(int rows, int count) {
        this(rows);
        this.allocate(rows, count);
    }

    public MenuList(String[] labels) {
        this(labels.length, labels);
    }

    public MenuList(String[] labels, int rows) {
        this(rows, labels);
    }

    public MenuList(int rows, String[] labels) {
        this(rows);
        this.setItems(rows, labels);
    }

    /**
     * Entries for values, labelled with their text.
     */
    public MenuList(int rows, Object[] values) {
        this(rows);
        this.allocate(rows, values.length);
        for (int i = 0; i < values.length; i++) {
            this.items[i].label = String.valueOf(values[i]);
            this.items[i].data = values[i];
        }
        this.refresh();
    }

    /**
     * Makes count empty entries, rows of them visible, and puts the cursor on the first.
     */
    public void allocate(int rows, int count) {
        this.rows = rows;
        this.items = new MenuEntry[count];
        for (int i = 0; i < count; i++) {
            this.items[i] = new MenuEntry("", null);
        }
        this.selected = 0;
        this.top = 0;
    }

    public void setItems(int rows, String[] labels) {
        this.allocate(rows, labels.length);
        for (int i = 0; i < labels.length; i++) {
            this.items[i].label = labels[i];
        }
        this.refresh();
    }

    public void setEntries(MenuEntry[] entries) {
        this.items = entries;
        this.selected = 0;
        this.top = 0;
        this.refresh();
    }

    /**
     * Measures the labels again and keeps the cursor on an entry.
     */
    public void refresh() {
        this.width = 0;
        for (int i = 0; i < this.items.length; i++) {
            this.width = Math.max(this.width, Theme.defaultFont.stringWidth(this.items[i].label));
        }
        if (this.selected >= this.items.length) {
            this.selected = this.items.length - 1;
        }
        if (this.selected < 0) {
            this.selected = 0;
        }
    }

    public MenuEntry selectedEntry() {
        return this.selected < this.items.length ? this.items[this.selected] : null;
    }

    /**
     * True when there is an entry under the cursor to be taken.
     */
    public boolean isConfirmed() {
        return this.selectedEntry() != null;
    }

    /**
     * True when the entry under the cursor has this label.
     */
    public boolean isSelected(String label) {
        MenuEntry entry = this.selectedEntry();
        return entry != null && entry.matches(label);
    }

    /**
     * Moves the cursor; it wraps at both ends and the view follows it.
     */
    @Override
    public void handleInput(GameLoop loop, InputState input) {
        if (this.items.length > 0) {
            int move = input.getMoveDelta();
            if (move != 0) {
                this.selected = ((this.selected + move) % this.items.length + this.items.length) % this.items.length;
            }
            if (this.selected < this.top) {
                this.top = this.selected;
            } else if (this.rows > 0 && this.selected >= this.top + this.rows) {
                this.top = this.selected - this.rows + 1;
            }
        }
        super.handleInput(loop, input);
    }

    /**
     * Draws the visible entries from x, y down, the cursor row highlighted.
     */
    public void draw(Graphics g, int x, int y) {
        int lineHeight = Theme.defaultFont.getHeight() + 1;
        int end = Math.min(this.items.length, this.top + Math.max(this.rows, 1));
        g.setColor(Graphics.rgba(0, 0, 0, 160));
        g.fillRect(x, y, this.width + TextUtil.scaleX(8), lineHeight * (end - this.top) + TextUtil.scaleX(4));
        for (int i = this.top; i < end; i++) {
            int rowY = y + TextUtil.scaleX(2) + (i - this.top) * lineHeight;
            if (i == this.selected) {
                g.setColor(Theme.HIGHLIGHT);
                g.fillRect(x, rowY, this.width + TextUtil.scaleX(8), lineHeight);
            }
            g.setColor(this.items[i].checked ? Theme.LIGHT_OLIVE : Theme.WHITE);
            g.drawString(this.items[i].label, x + TextUtil.scaleX(4), rowY + Theme.defaultFont.getAscent());
        }
    }
}
