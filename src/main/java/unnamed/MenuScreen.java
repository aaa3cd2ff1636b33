/*
 * Shows a message list under a strip of filter tabs, one tab per mask in buttonMasks, and refills
 * the list with the selected tab's mask. The constructor builds the header sprite, the Menu and
 * the strip geometry. drawScreen draws the strip, the header and the list, and saves the tab
 * boundaries (rowTops) and the left header box (cursorBounds). handleHover reads these on the next
 * input pass to move selectedIndex. handleInput wraps the index and refreshes the menu when the
 * index changes. close clears the menu, detaches it from ChatManager and pauses the world screen,
 * which the constructor had unpaused.
 */
package unnamed;

public class MenuScreen extends ActionWidget implements CursorListener {
    /**
     * Index 0 is -1, which has every bit set, and the others are single bits. This array's length
     * sets the tab count, and both label arrays are indexed in parallel with it.
     */
    protected static int[] buttonMasks = new int[]{-1, 1, 4, 32, 16, 2, 8, 128};
    /**
     * Text drawn for the selected tab; the widest of these sets labelWidth.
     */
    private static String[] selectedLabels = new String[]{
            MessageLog.getMessage(429),
            MessageLog.getMessage(430),
            MessageLog.getMessage(431),
            MessageLog.getMessage(432),
            MessageLog.getMessage(433),
            MessageLog.getMessage(434),
            MessageLog.getMessage(435),
            MessageLog.getMessage(436)
    };
    private static String[] labels = new String[]{
            MessageLog.getMessage(437),
            MessageLog.getMessage(438),
            MessageLog.getMessage(439),
            MessageLog.getMessage(440),
            MessageLog.getMessage(441),
            MessageLog.getMessage(442),
            MessageLog.getMessage(443),
            MessageLog.getMessage(444)
    };
    private Bitmap2 background = null;
    /**
     * Every unselected tab moves x on by this one width, which is measured from labels[0].
     */
    private int rowSpacing = Theme.defaultFont.stringWidth(labels[0]);
    private final int rowGap = TextUtil.scaleX(10);
    private int highlightColor = Graphics.rgb(30, 57, 74);
    private int shadowColor = Graphics.rgb(26, 47, 62);
    /**
     * Entry 0 is the strip's left x; entry i+1 lies midway through the gap after tab i. drawScreen
     * rewrites the whole array on each draw.
     */
    protected int[] rowTops = new int[buttonMasks.length + 1];
    protected int[] cursorBounds = new int[4];
    private Border infoPanel;
    private int headerHeight;
    private Menu menu;
    /**
     * handleHover may push this one past either end; handleInput wraps it back before it is used.
     */
    protected int selectedIndex;
    private int labelWidth;
    /**
     * X values of the strip's five-point background polygon, relative to its left edge; rowBounds
     * holds the matching y values, and drawPositions holds these shifted by the current slide x.
     */
    private int[] basePositions;
    protected int[] rowBounds;
    private int[] drawPositions;
    private int accentColor;

    public MenuScreen(Border border) {
        UiImages.loadIconSet((byte) 5);
        this.width = Theme.panelWidth;
        this.infoPanel = new Border(border);
        this.infoPanel.active = true;
        this.infoPanel.posX = (this.width - this.infoPanel.getWidth()) / 2;
        this.infoPanel.posY = TextUtil.scaleX(1);

        // One font line plus two scaled pixels; the sprite is two scaled pixels shorter so that it
        // sits inside the frame drawn at offsets 1 and 2.
        this.headerHeight = Theme.defaultFont.getHeight() + TextUtil.scaleX(2);
        this.background = TextUtil.createSprite(this.headerHeight - TextUtil.scaleX(2), 174, 163, 107, 122, 110,
                46);
        this.background.setAlpha(192);
        int lineHeight = Theme.defaultFont.getHeight();
        int rowCount = (Screen2.getHeight() - this.headerHeight - lineHeight - TextUtil.scaleX(34)) / lineHeight;
        this.menu = new Menu((this.width - TextUtil.scaleX(24)) / Theme.getLineHeight(), rowCount,
                new MailListRenderer(), Theme.defaultFont);
        ChatManager.instance.setSecondListener(this.menu);
        this.menu.setListener((CursorListener) this);
        this.menu.wrapRows = false;
        this.menu.hasRowHook = true;
        this.menu.compactMode = false;
        this.menu.selectable = true;
        this.menu.enabled = true;
        this.menu.drawEvenIfCovered = true;
        this.menu.active = true;
        this.menu.listener = this;
        // Anchors the menu to the bottom of the screen, one scaled pixel above the edge.
        this.menu.setPosition(0, Screen2.getHeight() - this.menu.getHeight() - TextUtil.scaleX(1));
        this.menu.setMaxWidth(400);
        this.menu.setPadding(4, 4, 4, 4);
        this.selectedIndex = 0;
        this.menu.refreshLines(buttonMasks[this.selectedIndex], false, -1);
        this.menu.fixedPosition = true;

        // labelWidth is the widest selected label, so the selected tab fits whichever label it
        // shows.
        for (int i = 0; i < selectedLabels.length; ++i) {
            int width = Theme.defaultFont.stringWidth(selectedLabels[i]);
            if (this.labelWidth < width) {
                this.labelWidth = width;
            }
        }

        // Exactly one selected tab, seven unselected ones and a gap per tab, e.g. labelWidth 60,
        // rowSpacing 40, rowGap 10: 60+280+80 = 420.
        int total = this.labelWidth + this.rowSpacing * (buttonMasks.length - 1) + this.rowGap * buttonMasks.length;
        // The polygon runs top-left, top-right, then out by a gap to the lower right, giving a
        // slanted right end.
        this.basePositions = new int[]{0, total, total + this.rowGap - TextUtil.scaleX(2), 0, 0};
        this.rowBounds = new int[]{0, 0, TextUtil.scaleX(16), TextUtil.scaleX(16), 0};
        this.drawPositions = new int[this.basePositions.length];

        // This moves every y value down by the menu's top margin plus one scaled pixel. The strip
        // then runs from rowBounds[0] at the top to rowBounds[3] at the bottom.
        for (int i = 0; i < this.rowBounds.length; ++i) {
            int[] rowBounds = this.rowBounds;
            rowBounds[i] += this.menu.marginLeft + TextUtil.scaleX(1);
        }

        // The first three entries of this array are used as red, green and blue for the strip
        // fill, with the menu's alpha.
        int[] rgb = ((MailListRenderer) this.menu.getRenderer()).getColumnWidths();
        this.accentColor = Graphics.argb(rgb[0], rgb[1], rgb[2], this.menu.getAlpha());
        this.enabled = true;
        WorldScreen.instance.setPaused(false);
        this.setMaxWidth(400);
        this.drawEvenIfCovered = true;
        this.layout();
    }

    @Override
    public void onChange(Component source, int event, int value) {
        // Event 7 from the list closes the whole screen.
        if (source == this.menu && event == 7) {
            this.close();
        }
    }

    @Override
    public void updateScreen() {
        // On each update the menu is reset and reselected, and the world stays unpaused while the
        // screen is open.
        super.updateScreen();
        this.menu.reset();
        this.menu.select();
        WorldScreen.instance.setPaused(false);
    }

    @Override
    protected void drawScreen(Graphics g) {
        this.menu.render(g);
        // Half of the panel width left beside infoPanel, less margins, e.g. panel 480, infoPanel
        // 200, scale 1: (480-200-2)/2-16 = 123.
        int sideWidth = (Theme.panelWidth - this.infoPanel.getWidth() - TextUtil.scaleX(2)) / 2 - TextUtil.scaleX(16);
        int headerHeight = this.headerHeight;
        int slideOffset;
        int x;
        // During a transition, progress eases from 0 to 100 and phase 2 runs it backwards, so
        // slideOffset moves between -headerHeight and 0. With header 22 and eased 50, this gives
        // 11-22 = -11. The strip also follows menu.posX.
        if (this.getPhase() != 0) {
            int progress = (int) (100.0F * MathUtil.ease(this.getElapsed() * 90 / this.getDuration()));
            int eased = this.getPhase() == 2 ? 100 - progress : progress;
            slideOffset = eased * headerHeight / 100 - headerHeight;
            x = this.menu.posX;
        } else {
            x = 0;
            slideOffset = 0;
        }

        g.setColor(Graphics.rgb(64, 32, 0));
        g.drawImage(this.background, TextUtil.scaleX(2) + this.posX, this.posY + TextUtil.scaleX(2) + slideOffset,
                sideWidth - TextUtil.scaleX(2), headerHeight - TextUtil.scaleX(2), 0, 0, 1, this.background.getFlags());
        g.fillRect(this.posX + TextUtil.scaleX(1), this.posY + slideOffset + TextUtil.scaleX(1),
                sideWidth - TextUtil.scaleX(1), headerHeight - TextUtil.scaleX(1));
        g.drawImage(this.background, this.width - sideWidth, this.posY + TextUtil.scaleX(2) + slideOffset,
                sideWidth - TextUtil.scaleX(2), headerHeight - TextUtil.scaleX(2), 0, 0, 1, this.background.getFlags());
        g.fillRect(this.width - sideWidth - TextUtil.scaleX(1), this.posY + slideOffset + TextUtil.scaleX(1),
                sideWidth - TextUtil.scaleX(1), headerHeight - TextUtil.scaleX(1));
        // Only the left box is saved, so only it counts as a click target in HoverMenuScreen.
        this.cursorBounds[0] = this.posX + TextUtil.scaleX(1);
        this.cursorBounds[1] = this.posY + slideOffset + TextUtil.scaleX(1);
        this.cursorBounds[2] = sideWidth - TextUtil.scaleX(1);
        this.cursorBounds[3] = headerHeight - TextUtil.scaleX(1);
        g.setFont(WorldScreen.instance.messageMenu.getFont());
        // Top of the box, plus half the spare height, plus the ascent, gives a vertically centred
        // baseline.
        int textY = this.posY + TextUtil.scaleX(1) + (headerHeight - Theme.defaultFont.getHeight()) / 2
                + Theme.defaultFont.getAscent() + slideOffset;
        g.drawText("*" + WorldScreen.instance.messageMenu.getLabel(), this.posX + TextUtil.scaleX(24), textY);
        // Centres infoPanel in the header and lets it slide with the header.
        this.infoPanel.posY = (this.headerHeight - this.infoPanel.getHeight()) / 2 + slideOffset +
                TextUtil.scaleX(1);
        this.infoPanel.render(g);

        int i;
        for (i = 0; i < this.basePositions.length; ++i) {
            this.drawPositions[i] = this.basePositions[i] + x;
        }

        g.setColor(this.accentColor);
        g.fillPolygon(this.drawPositions, this.rowBounds, 5);
        // The first boundary is the strip's left edge; x then moves past the leading gap to the
        // first label.
        this.rowTops[0] = x;
        x += this.rowGap;
        int top = this.rowBounds[0];
        // The labels take their baseline from the menu's top, not from rowBounds.
        int baseline = this.menu.posY + Theme.defaultFont.getAscent();
        int labelY = baseline + TextUtil.scaleX(5);

        // Draw one tab per filter; the selected tab is wider and highlighted
        for (int index = 0; index < buttonMasks.length; ++index) {
            int[] xs;
            // The highlight's edges slant like the strip's end. For tab 0 the left edge is pulled
            // to posX so that it closes the strip's left side.
            if (index == this.selectedIndex) {
                g.setColor(Theme.HIGHLIGHT);
                xs = new int[]{
                        x - this.rowGap + TextUtil.scaleX(1),
                        x + this.labelWidth,
                        x + this.labelWidth + this.rowGap - TextUtil.scaleX(2),
                        x - TextUtil.scaleX(1),
                        x - this.rowGap + TextUtil.scaleX(1)
                };
                int[] ys = new int[]{top, top, this.rowBounds[2], this.rowBounds[3], top};
                if (index == 0) {
                    xs[0] = this.posX;
                    xs[3] = this.posX;
                }

                g.fillPolygon(xs, ys, 5);
            }

            // Each label is coloured from its own tab's mask.
            g.setColor(TextLines.colorForFlag(buttonMasks[index]));
            if (index == this.selectedIndex) {
                g.drawText(selectedLabels[index], x + TextUtil.scaleX(1), labelY);
                // Advancing by labelWidth for the selected tab and rowSpacing otherwise matches
                // the total used for basePositions, so the tabs fill the background polygon.
                x += this.labelWidth;
            } else {
                g.drawText(labels[index], x, labelY);
                x += this.rowSpacing;
            }

            x += this.rowGap;
            g.setColor(this.highlightColor);
            // Two outlines, one pixel apart, mark the separator in the gap after each tab.
            g.drawRect(x - this.rowGap, this.rowBounds[0], x - TextUtil.scaleX(2), this.rowBounds[3]);
            g.drawRect(x - this.rowGap - TextUtil.scaleX(1), this.rowBounds[0], x - TextUtil.scaleX(2) -
                    TextUtil.scaleX(1), this.rowBounds[3]);
            // Midpoint of the trailing gap, e.g. tab 0 selected, starting at x=0: 10+60+10 = 80,
            // boundary 80-5 = 75.
            this.rowTops[index + 1] = x - this.rowGap / 2;
        }

        g.setColor(this.shadowColor);
        g.drawRect(this.drawPositions[0], this.rowBounds[0] + TextUtil.scaleX(1), this.drawPositions[1],
                this.rowBounds[1] + TextUtil.scaleX(1));
        g.setColor(this.highlightColor);
        g.drawPolygon(this.drawPositions, this.rowBounds, 4);
        g.drawRect(this.drawPositions[1] - TextUtil.scaleX(1), this.rowBounds[1], this.drawPositions[2] -
                TextUtil.scaleX(1), this.rowBounds[2]);
    }

    @Override
    protected void handleInput() {
        int previousIndex = this.selectedIndex;
        // handleHover may leave the index one past either end, e.g. 0 with delta -1 gives -1,
        // which wraps to 7.
        boolean clicked = this.handleHover();
        // Wrap the selection around both ends
        if (this.selectedIndex < 0) {
            this.selectedIndex = buttonMasks.length - 1;
        } else if (this.selectedIndex >= buttonMasks.length) {
            this.selectedIndex = 0;
        }

        // On a change, the cursor sound plays and the list refills with the new tab's mask;
        // fixedPosition is off only during that refill.
        if (this.selectedIndex != previousIndex) {
            SoundManager.instance.play("se_cursor2");
            this.menu.fixedPosition = false;
            this.menu.refreshLines(buttonMasks[this.selectedIndex], false, -1);
            this.menu.fixedPosition = true;
        }

        this.menu.activate();
        // Either held input 10 or a click on the header box from handleHover triggers the cursor
        // action.
        if (InputState.instance.isHeld(10) || clicked) {
            WorldScreen.instance.advanceCursorAction();
        }

        if (InputState.instance.isBackPressed()) {
            this.close();
        }
    }

    protected boolean handleHover() {
        // The base version only steps along the row of tabs and never reports a click.
        this.selectedIndex += InputState.instance.getTabDelta();
        return false;
    }

    @Override
    public void dispose() {
        super.dispose();
        // The sprite is nulled after it is recycled, so a second dispose skips the recycle.
        if (this.background != null) {
            this.background.recycle();
        }

        this.background = null;
    }

    @Override
    public void close() {
        // The menu is cleared and unhooked from ChatManager before the world is paused and the
        // base close runs.
        this.menu.clear();
        ChatManager.instance.setSecondListener(null);
        WorldScreen.instance.setPaused(true);
        super.close();
    }
}
