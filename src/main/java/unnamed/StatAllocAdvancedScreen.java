/*
 * Replaces the stat allocation screen's layout and input with a widget layout when
 * PlatformBridge.isEnabled2() is true; while it is false, drawDetails, drawContent, onActivate and
 * drawChart fall back to StatAllocScreen. setupView, run from the constructor, picks viewMode from
 * getScreenIndex(). Mode 0 keeps the inherited drawing but reads only cancel. Mode 1 builds
 * AdvancedWidgets, with nine labels, five row buttons, a points panel and a help menu. In mode 1,
 * touches pass through handleWidgetInput into adjustStat, which runs the inherited applyDelta and
 * then refreshes the widgets from allocated, remainingPoints and the preview arrays. dispose
 * releases whichever view was built before the base cleanup runs.
 */
package unnamed;

/**
 * Stat allocation screen with an alternative widget-based layout,
 * used when the platform bridge is enabled.
 */
public class StatAllocAdvancedScreen extends StatAllocScreen {

    /**
     * Set to the widgets.buttons array while a button has claimed a touch, and null otherwise;
     * handleWidgetInput compares it by identity.
     */
    private Object pendingSelection;
    /**
     * 0 for the inherited layout and 1 for the widget layout; fixed by setupView and only read
     * while isEnabled2() is true.
     */
    private int viewMode;
    /**
     * Row of the button that claimed the current touch, or -1 when no touch is in progress.
     */
    private int selectedRow;
    /**
     * Built only in view mode 1 and set back to null by disposeWidgets.
     */
    private AdvancedWidgets widgets;
    /**
     * Built only in view mode 0 and set back to null by releaseWindow.
     */
    private LegacyStatView legacyView;

    public StatAllocAdvancedScreen(int slot) {
        // setupView runs after the super constructor, so allocated, remainingPoints and the
        // preview arrays are already filled when the widgets read them.
        super(slot);
        this.setupView();
    }

    /**
     * Mode-0 cleanup: it only drops the LegacyStatView reference.
     */
    private void releaseWindow() {
        if (legacyView != null) {
            legacyView = null;
        }
    }

    /**
     * Releases the panel, each button, each label and the menu, then clears widgets so that a
     * second call does nothing.
     */
    private void disposeWidgets() {
        if (this.widgets != null) {
            this.widgets.panel.dispose();
            for (int localInt = 0; localInt < this.widgets.buttons.length; localInt++) {
                this.widgets.buttons[localInt].release();
            }
            for (int localInt = 0; localInt < this.widgets.labels.length; localInt++) {
                this.widgets.labels[localInt].release();
            }
            this.widgets.menu.dispose();
            this.widgets = null;
        }
    }

    /**
     * Closes the screen when cancel is pressed.
     */
    public void handleCancel() {
        if (InputState.instance.isCancelPressed()) {
            this.close();
        }
    }

    private void handleWidgetInput() {
        // While the help menu is open it takes all updates, and no stat or key input is read.
        if (!this.widgets.menu.active) {
            EffectSlot[] inputs = EffectSlot.getSlots();
            // Only the first effect slot is examined.
            for (int i = 0; i < 1; i++) {
                EffectSlot touch = inputs[i];
                // A button claimed an earlier touch, so the same slot keeps going to that button
                // until it reports a result.
                if (this.selectedRow != -1) {
                    if (this.pendingSelection == this.widgets.buttons) {
                        int clickAction = this.widgets.buttons[this.selectedRow].handleInput(touch);
                        // Code 0 does nothing, 100 raises the row's stat and 101 lowers it; any
                        // other code returns early and keeps the selection, so the button is asked
                        // again next frame.
                        switch (clickAction) {
                            case 0:
                                break;
                            case 100:
                                // applyDelta acts on cursor, so the cursor moves to the touched
                                // row first; selectRow also refreshes the button states.
                                if (this.cursor != this.selectedRow) {
                                    selectRow(this.selectedRow);
                                }
                                adjustStat(1);
                                break;
                            case 101:
                                if (this.cursor != this.selectedRow) {
                                    selectRow(this.selectedRow);
                                }
                                adjustStat(-1);
                                break;
                            default:
                                return;
                        }
                    }
                    // Reached after codes 0, 100 and 101, or when pendingSelection is not the
                    // button array; this ends the touch.
                    this.selectedRow = -1;
                    this.pendingSelection = null;
                    return;
                }
                // With no touch in progress, the first visible button that reports a nonzero code
                // becomes the selection, and the rest of this frame is skipped.
                for (int row = 0; row < this.widgets.buttons.length; row++) {
                    ChoicePanel button = this.widgets.buttons[row];
                    if (button.isVisible()) {
                        int activateAction = button.handleInput(touch);
                        if (activateAction != 0) {
                            this.selectedRow = row;
                            this.pendingSelection = this.widgets.buttons;
                            return;
                        }
                    }
                }
            }
            // Keys are read only when no button claimed the touch; confirm opens the inherited
            // confirmation menu only when at least one point is allocated.
            if (InputState.instance.isConfirmPressed()) {
                if (this.hasPendingAllocation()) {
                    this.confirmSubmit();
                }
            } else if (InputState.instance.isCancelPressed()) {
                this.close();
            }
            return;
        }
        this.widgets.menu.update();
    }

    private void updatePointsDisplay() {
        this.widgets.panel.setPoints(this.remainingPoints);
    }

    private void syncStatWidgets() {
        // Label i shows entry mapping[i] of the nine-entry preview arrays, so label 2 shows index
        // 3 and label 6 shows index 2. The mapping has one entry per label.
        int[] mapping = {0, 1, 3, 4, 6, 7, 2, 5, 8};
        for (int i = 0; i < this.widgets.labels.length; i++) {
            ArrowLabel label = this.widgets.labels[i];
            int mappedIndex = mapping[i];
            label.setBaseValue(this.baseStats[mappedIndex]);
            label.setDeltaValue(this.displayStats[mappedIndex]);
            label.setCompareValue(this.comparisonStats[mappedIndex]);
        }
    }

    /**
     * Each button gets state 0 in part 0 only when its total is below PlayerStatus.maxLevelCap and
     * remainingPoints covers the next point's cost, and 2 otherwise. Part 1 gets 0 only when the
     * row has allocated points. For example, 5 points left and a next cost of 6 give part 0 the
     * value 2.
     */
    private void refreshWidgets() {
        boolean canAllocate;
        for (int i = 0; i < this.widgets.buttons.length; i++) {
            ChoicePanel button = this.widgets.buttons[i];
            if (this.getTotalStat(i) < PlayerStatus.maxLevelCap) {
                canAllocate = true;
            } else {
                canAllocate = false;
            }
            int affordable = this.remainingPoints >= this.getStatCost(i, 1) && canAllocate ? 0 : 2;
            button.setButtonState(0, affordable);
            button.setButtonState(1, (this.allocated[i] > 0) ? 0 : 2);
            // A row that has reached the cap is disabled as a whole.
            button.setEnabled(canAllocate);
        }
    }

    /**
     * Moves the inherited cursor, which applyDelta and updateRow act on, and refreshes every
     * button.
     */
    private void selectRow(int idx) {
        this.cursor = idx;
        this.refreshWidgets();
    }

    /**
     * The order matters. applyDelta must change allocated and remainingPoints first, and updateRow
     * then reads them for the cursor row. refreshWidgets runs last because every row's
     * affordability depends on the new remainingPoints.
     */
    private void adjustStat(int sign) {
        this.applyDelta(sign);
        this.updatePointsDisplay();
        this.syncStatWidgets();
        this.updateRow(this.cursor);
        this.refreshWidgets();
    }

    /**
     * Calls StatAllocScreen.drawContent directly and bypasses this class's override; used in mode
     * 0.
     */
    private void drawBaseContent(Graphics graphics, int alpha) {
        super.drawContent(graphics, alpha);
    }

    /**
     * Shows base[idx] plus the row's allocated points, and the cost of one more point; idx must be
     * 0 to 4 to index both arrays.
     */
    private void updateRow(int idx) {
        Creature player = Player.instance;
        int[] base = new int[]{player.moveSpeed, player.turnRate, player.spawnCount, player.attackCooldown, player.chargeLevel};
        this.widgets.buttons[idx].setValue(base[idx] + this.allocated[idx]);
        this.widgets.buttons[idx].setCost(this.getStatCost(idx, 1));
    }

    /**
     * Labels, buttons and panel are drawn at the fade alpha, and the help menu is drawn last so it
     * sits on top.
     */
    private void drawWidgetSet(Graphics graphics, int alpha) {
        for (int i = 0; i < this.widgets.labels.length; i++) {
            ArrowLabel label = this.widgets.labels[i];
            label.setAlpha(alpha);
            label.draw(graphics);
        }
        for (int i = 0; i < this.widgets.buttons.length; i++) {
            ChoicePanel button = this.widgets.buttons[i];
            button.setAlpha(alpha);
            button.draw(graphics);
        }
        this.widgets.panel.setAlpha(alpha);
        this.widgets.panel.draw(graphics);
        this.widgets.menu.render(graphics);
    }

    private void setupView() {
        // When isEnabled2() is false, viewMode stays 0 and widgets and legacyView stay null; the
        // overrides never touch them because they fall back to the base class.
        if (PlatformBridge.isEnabled2()) {
            // Screen index 0 selects mode 0, and any other index selects mode 1.
            this.viewMode = this.getScreenIndex() != 0 ? 1 : 0;
            switch (this.viewMode) {
                case 0:
                    this.initLegacyView();
                    break;
                case 1:
                    this.initWidgetView();
                    break;
            }
        }
    }

    private void initLegacyView() {
        // This setDebug(false) is matched by the setDebug(true) at the end of dispose.
        DojaSystem.instance.setDebug(false);
        this.legacyView = new LegacyStatView(this);
    }

    private void initWidgetView() {
        DojaSystem.instance.setDebug(false);
        int centerX = Screen2.getWidth() / 2;
        int centerY = Screen2.getHeight() / 2;
        // Label i is titled by text entry order[i], so label 3 takes entry 4 and label 4 takes
        // entry 3.
        int[] order = {0, 1, 2, 4, 3, 5, 6, 7, 8};
        this.widgets = new AdvancedWidgets(this);
        this.widgets.labels = new ArrowLabel[9];
        for (int i = 0; i < this.widgets.labels.length; i++) {
            ArrowLabel label = new ArrowLabel(this.textTable[1][order[i]]);
            // Labels stack 28 pixels apart starting at centerY - 120, so label 3 sits at centerY -
            // 36.
            label.setPosition((float) (centerX - 178), (float) (centerY - 120 + i * 28), 0.0F);
            this.widgets.labels[i] = label;
        }
        this.widgets.buttons = new ChoicePanel[5];
        for (int i = 0; i < this.widgets.buttons.length; i++) {
            ChoicePanel panel = new ChoicePanel(this.textTable[2][i + 1]);
            panel.init();
            // Buttons stack from centerY - 140, each one placed its own height plus 10 below the
            // one before.
            panel.setPosition((float) (centerX - 40), (float) centerY - 140.0F + (float) i * (panel.getSize().y + 10.0F), 0.0F);
            this.widgets.buttons[i] = panel;
        }
        this.widgets.panel = new PointsPanel();
        this.widgets.panel.setPosition((float) (centerX - 66), (float) (centerY - 184), 0.0F);
        this.widgets.menu = GameLoop.getModuleCache().createChoiceWindow();
        this.widgets.menu.setButtonMode(1);
        this.widgets.menu.setStyle(UiBuilder.defaultStyle);
        this.widgets.menu.setLinesFitted(this.textTable[6]);
        this.widgets.menu.setDimBackground(true);
        this.widgets.menu.setListener((MenuListener) this);
        this.widgets.menu.cancelable = true;
        // The help menu opens only the first time. Bit 16 of counter 8 records that it was shown,
        // so later visits skip it.
        if (!QuestManager.instance.getCounterBit(8, 16)) {
            this.widgets.menu.show();
            QuestManager.instance.setCounterBit(8, 16, true);
        }
        // Starting state: cursor on row 0, every widget filled from the current allocation, and no
        // touch in progress.
        this.selectRow(0);
        this.updatePointsDisplay();
        this.syncStatWidgets();
        for (int i = 0; i < this.widgets.buttons.length; i++) {
            this.updateRow(i);
        }
        this.selectedRow = -1;
        this.pendingSelection = null;
    }

    /**
     * Reached in mode 0 through the inherited drawContent. It draws seven label rows 14 pixels
     * apart, each with entry labelOrder[i] drawn as baseStats minus comparisonStats alongside
     * comparisonStats. For i = 0 the row uses text entry 2 and stat index 3.
     */
    @Override
    protected void drawDetails(int windowX, int windowY, Graphics graphics, int alpha) {
        if (!PlatformBridge.isEnabled2()) {
            super.drawDetails(windowX, windowY, graphics, alpha);
        } else {
            graphics.setOrigin(windowX, windowY);
            this.drawFrame(graphics, alpha);
            int[] rowOrder = new int[]{2, 4, 3, 5, 6, 7, 8};
            int[] labelOrder = new int[]{3, 4, 6, 7, 2, 5, 8};
            graphics.setColor(Theme.getWhiteWithAlpha(alpha));
            for (int i = 0; i < rowOrder.length; i++) {
                TextUtil.drawString(graphics, this.textTable[1][rowOrder[i]], 3, i * 14 + 3);
                int idx = labelOrder[i];
                DigitRenderer.drawStatValue(this.baseStats[idx] - this.comparisonStats[idx], this.comparisonStats[idx], TextUtil.scaleX(84), TextUtil.scaleX(13) + TextUtil.scaleX(14) * i, graphics);
            }
        }
    }

    @Override
    protected void drawContent(Graphics graphics, int alpha) {
        if (!PlatformBridge.isEnabled2()) {
            super.drawContent(graphics, alpha);
        } else {
            // Mode 1 draws only the widgets, so the inherited panels, drawDetails and the chart do
            // not appear.
            switch (this.viewMode) {
                case 0:
                    this.drawBaseContent(graphics, alpha);
                    break;
                case 1:
                    this.drawWidgetSet(graphics, alpha);
                    break;
            }
        }
    }

    @Override
    protected void onActivate() {
        if (!PlatformBridge.isEnabled2()) {
            super.onActivate();
        } else {
            // Mode 0 watches only cancel, so the inherited key and touch allocation is not
            // reachable there.
            switch (this.viewMode) {
                case 0:
                    this.handleCancel();
                    break;
                case 1:
                    this.handleWidgetInput();
                    break;
            }
        }
    }

    @Override
    protected void drawChart(Graphics graphics, int alpha) {
        // When isEnabled2() is true, the chart below the panels is never drawn.
        if (!PlatformBridge.isEnabled2()) {
            super.drawChart(graphics, alpha);
        }
    }

    @Override
    public void dispose() {
        // Widget or legacy resources are released before the base cleanup, and debug is switched
        // back on whatever the mode.
        if (PlatformBridge.isEnabled2()) {
            switch (this.viewMode) {
                case 0:
                    this.releaseWindow();
                    break;
                case 1:
                    this.disposeWidgets();
                    break;
            }
        }
        super.dispose();
        DojaSystem.instance.setDebug(true);
    }

    @Override
    protected void submitAllocation() {
        // The base commit resets the allocation, so labels and button states are synced again
        // afterwards.
        super.submitAllocation();
        if (PlatformBridge.isEnabled2()) {
            this.syncStatWidgets();
            this.refreshWidgets();
        }
    }

    /**
     * Touch input over the allocation rows: moves the cursor to the touched row and,
     * when the tap lands on one of the arrows at the row's right edge, returns +1 or -1.
     * Falls back to key input when no row is touched.
     */
    @Override
    protected int readInput() {
        int changeDirection = 0;
        int slot = this.cursor;
        // Touch hit-testing happens only in fullscreen; otherwise key input alone is used.
        if (ViewHandler.instance.fullscreen) {
            for (int rowIdx = 0; rowIdx < this.allocated.length; rowIdx++) {
                // Row r spans x from contentX + barX over cellWidth, and y from contentY + labelX
                // + r * (rowGap + cellHeight) over that same row height.
                int rowHeight = this.rowGap + this.cellHeight;
                int rowX = this.contentX + this.barX;
                int rowY = this.contentY + this.labelX + rowIdx * rowHeight;
                for (int i = 0; i < EffectSlot.getSlots().length; i++) {
                    EffectSlot touch = EffectSlot.getSlots()[i];
                    if (touch.active && rowX <= touch.startX && touch.startX <= rowX + this.cellWidth && rowY <= touch.startY && touch.startY <= rowY + rowHeight) {
                        if (rowIdx != slot) {
                            this.cursor = rowIdx;
                            BurstRenderer.addBurst(rowX, rowY, this.cellWidth, rowHeight);
                        }
                        // With arrowWidth 18 and cellWidth 90, a delayed start beyond rowX + 72
                        // raises by one, and one in the range above rowX + 54 up to rowX + 72
                        // lowers by one; anything further left only moves the cursor.
                        if (touch.delayed) {
                            int arrowWidth = TextUtil.scaleX(18);
                            if (touch.delayedStartX > rowX + this.cellWidth - arrowWidth) {
                                changeDirection = 1;
                                BurstRenderer.addBurst(rowX + this.cellWidth - arrowWidth, rowY, arrowWidth, rowHeight);
                            } else if (touch.delayedStartX > rowX + this.cellWidth - arrowWidth * 2) {
                                changeDirection = -1;
                                BurstRenderer.addBurst(rowX + this.cellWidth - arrowWidth * 2, rowY, arrowWidth, rowHeight);
                            }
                        }
                        // Returns on the first touched row even with 0, so key input is skipped
                        // for that frame.
                        return changeDirection;
                    }
                }
            }
        }
        return super.readInput();
    }
}
