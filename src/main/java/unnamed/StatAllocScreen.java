/*
 * Runs the stat allocation screen, where the player spends points on five stats, sees a preview
 * and commits through a confirmation menu. The constructor loads icons, text and gauge bitmaps,
 * sets up the frame, menu and layout offsets, and ends with initStatRows. That leads to
 * resetAllocation, which takes remainingPoints from PlayerStatus.totalExp and builds the preview.
 * allocated and remainingPoints are the pending state: applyDelta changes them, and updatePreview
 * derives baseStats, displayStats and comparisonStats by applying them to PlayerStatus for a
 * moment. Each frame, draw goes through drawContent into the panels, drawDetails and drawChart.
 * onActivate reads input, and onChange submits.
 */
package unnamed;

/**
 * UI screen for allocating stat points to attributes.
 * Displays the current stats together with a preview of the allocated points.
 */
public class StatAllocScreen extends ActionWidget implements MenuListener {

    /**
     * Set each frame by drawDetails; onActivate reads allocation input only while it is true, so
     * input waits until a frame has been drawn.
     */
    private boolean hasPending;
    /**
     * Milliseconds accumulated by drawDetails to bob the cursor arrows.
     */
    private int animTick;
    /**
     * Row 0 to 4 being edited; readInput may push it out of range, and onActivate wraps it back.
     */
    protected int cursor;
    protected int remainingPoints;
    private ItemSlot[] statRows;
    /**
     * panelX reads windowHeight, so windowHeight must stay declared before it.
     */
    private final int windowHeight = TextUtil.scaleX(234);
    private final int panelX = (Screen2.getWidth() - windowHeight) / 2;
    /**
     * Pending points per stat row, in the row order used by getBaseStat.
     */
    protected int[] allocated;
    /**
     * displayStats holds the preview change over baseStats for each entry, and comparisonStats is
     * derived in updatePreview; all three take nine entries from ItemUtil.readStats.
     */
    protected int[] displayStats;
    protected int[] comparisonStats;
    protected int[] baseStats;
    private final int gaugeWidth;
    private final int gaugeHeight;
    /**
     * Starts at -1, and each frame it is passed to KindTable.drawTargetList and replaced by the
     * result.
     */
    private int gaugeState;
    private int index;
    private Creature player;
    protected Bitmap2[] sprites;
    private String[][] labels;
    protected String[][] textTable;
    private Bitmap2 gaugeImage;
    private Graphics gaugeBuffer;
    private Bitmap2 gaugeImage2;
    private Graphics gaugeBuffer2;
    private ChoiceWindow confirmMenu;
    protected int contentX;
    protected int contentY;
    protected int barX;
    protected int labelX;
    protected int cellWidth;
    protected int cellHeight;
    protected int rowGap;
    /**
     * One lower-panel row per entry, each looked up in the item bank by initStatRows.
     */
    private static final int[] spriteIds = {
            KindTable.kindA,
            KindTable.kindB,
            KindTable.kindC,
            KindTable.kindD,
            KindTable.kindE,
            KindTable.kindF,
            KindTable.kindG
    };

    public StatAllocScreen(int baseIndex) {
        this.allocated = new int[5];
        this.displayStats = new int[9];
        this.comparisonStats = new int[9];
        this.baseStats = new int[9];
        this.gaugeWidth = TextUtil.scaleX(73);
        this.gaugeHeight = TextUtil.scaleX(5);
        this.gaugeState = -1;
        this.index = baseIndex;
        this.player = Player.instance;
        GameLoop.runGc();
        UiImages.loadIconSet(9);
        this.sprites = UiImages.getIconSet(9);
        this.labels = ViewStrings.getStrings(25);
        this.textTable = TextUtil.wrapTextRows("ui/txt/pe_status.txt", ResourceLoader.getInstance());
        // Two gauge bitmaps, each filled once with different gradient stops; drawUpperPanel shows
        // a width-clipped part of each.
        this.gaugeImage = Bitmap2.create(this.gaugeWidth, this.gaugeHeight);
        this.gaugeBuffer = this.gaugeImage.getGraphics();
        TextUtil.drawGradientStops(this.gaugeImage, this.gaugeBuffer, KindTable.defaultStops);
        this.gaugeImage2 = Bitmap2.create(this.gaugeWidth, this.gaugeHeight);
        this.gaugeBuffer2 = this.gaugeImage2.getGraphics();
        TextUtil.drawGradientStops(this.gaugeImage2, this.gaugeBuffer2, KindTable.altStops);
        LayoutBounds bounds = new LayoutBounds(
                this.sprites[0], 0, 0, 85, 12, 0, 0, 85, 12, 85, 12
        );
        this.frame = new EquipFrame(bounds, TextUtil.scaleX(10));
        this.frame.applyBounds(this);
        // The confirmation menu is a child of this widget; only confirmSubmit opens it, and
        // onChange reacts to its choice.
        this.confirmMenu = GameLoop.getModuleCache().createChoiceWindow();
        this.confirmMenu.setButtonMode(2);
        this.confirmMenu.setStyle(UiBuilder.defaultStyle);
        this.confirmMenu.setLinesFitted(this.textTable[5]);
        this.confirmMenu.setDimBackground(true);
        this.confirmMenu.setListener((MenuListener) this);
        this.addChild(this.confirmMenu);
        this.confirmMenu.cancelable = true;
        // Detail box origin and row geometry; drawDetails and the touch code in
        // StatAllocAdvancedScreen hit-test and highlight rows with these values.
        this.contentX = panelX + TextUtil.scaleX(137);
        this.contentY = this.marginLeft + TextUtil.scaleX(77);
        this.barX = TextUtil.scaleX(2);
        this.labelX = TextUtil.scaleX(16);
        this.cellWidth = TextUtil.scaleX(90);
        this.cellHeight = TextUtil.scaleX(11);
        this.rowGap = TextUtil.scaleX(1);
        this.drawEvenIfCovered = true;
        show();
        this.setFadeTime(300);
        this.setPadding(6, 0, 6, 0);
        SpriteCache.loadTileSheets();
        // Runs last: it builds the rows and sets the starting points and preview.
        this.initStatRows();
    }

    private void drawUpperPanel(int windowX, int windowY, Graphics graphics, int alpha) {
        graphics.setOrigin(windowX, windowY);
        graphics.setColor(Theme.getSageWithAlpha(alpha));
        TextUtil.drawLine(graphics, 0, 0, 0, 72);
        TextUtil.drawLine(graphics, 0, 0, 221, 0);
        TextUtil.drawLine(graphics, 0, 72, 221, 72);
        TextUtil.drawRegion(graphics, this.sprites[2], 222, 0, 13, 73, 0, 0, 13, 73, 13, 73);
        TextUtil.drawRegion(graphics, this.sprites[9], 2, 3, 17, 10, 0, 0, 17, 10, 58, 60);
        TextUtil.drawRegion(graphics, this.sprites[9], 91, 3, 13, 10, 0, 10, 13, 10, 58, 60);
        TextUtil.drawRegion(graphics, this.sprites[9], 125, 3, 17, 10, 0, 20, 17, 10, 58, 60);
        TextUtil.drawRegion(graphics, this.sprites[9], 2, 17, 25, 10, 0, 40, 25, 10, 58, 60);
        TextUtil.drawRegion(graphics, this.sprites[7], 128, 61, 25, 10, 0, 0, 25, 10, 32, 20);
        TextUtil.drawRegion(graphics, this.sprites[10], 209, 63, 5, 8, 0, 0, 5, 8, 5, 8);
        TextUtil.drawRegion(graphics, this.sprites[5], 4, 30, 16, 10, 0, 0, 16, 10, 32, 10);
        TextUtil.drawRegion(graphics, this.sprites[5], 4, 40, 16, 10, 16, 0, 16, 10, 32, 10);
        TextUtil.drawRegion(graphics, this.sprites[6], 4, 63, 22, 8, 0, 4, 22, 8, 81, 12);
        graphics.setColor(Theme.getWhiteWithAlpha(alpha));
        // The player label is drawn only when SaveData2 is not ready or the screenshot flag is
        // set.
        if (!SaveData2.instance.ready || ScreenshotTaker.instance.flag) {
            TextUtil.drawString(graphics, this.player.label, 23, 2);
        }
        DigitRenderer.drawPaddedNumber(this.player.comboCount, TextUtil.scaleX(106), TextUtil.scaleX(6), 4, 0, graphics);
        TextUtil.drawString(graphics, this.player.title, 146, 2);
        TextUtil.drawString(graphics, GameConfig.instance.jobNames[this.player.pendingAction], 32, 16);
        this.gaugeState = KindTable.drawTargetList(this.player, this.gaugeState, this.gaugeImage, this.gaugeBuffer);
        // Gauge fill is proportional. With gaugeWidth 73 and 1 of 100 HP the width is 0, and it is
        // raised to 1 so a nonzero value always shows; both widths are then clamped to 0 through
        // gaugeWidth.
        int hpWidth = this.gaugeWidth * this.player.getHp() / this.player.maxHp;
        int mpWidth = this.gaugeWidth * this.player.mp / this.player.maxMp;
        if (this.player.getHp() > 0 && hpWidth <= 0) {
            hpWidth = 1;
        }
        if (this.player.mp > 0 && mpWidth <= 0) {
            mpWidth = 1;
        }
        if (hpWidth >= 0) {
            if (hpWidth > this.gaugeWidth) {
                hpWidth = this.gaugeWidth;
            }
        } else {
            hpWidth = 0;
        }
        if (mpWidth >= 0) {
            if (mpWidth > this.gaugeWidth) {
                mpWidth = this.gaugeWidth;
            }
        } else {
            mpWidth = 0;
        }
        this.gaugeImage.setAlpha(alpha);
        TextUtil.drawImagePart(graphics, this.gaugeImage, 19, 33, 0, 0, hpWidth, this.gaugeHeight);
        this.gaugeImage2.setAlpha(alpha);
        TextUtil.drawImagePart(graphics, this.gaugeImage2, 19, 43, 0, 0, mpWidth, this.gaugeHeight);
        // drawDifference returns the width it drew, and the slash and the current value shift left
        // by that width to stay beside it.
        int delta = DigitRenderer.drawDifference(this.baseStats[0], this.displayStats[0], TextUtil.scaleX(91), TextUtil.scaleX(37), graphics);
        DigitRenderer.drawSlash(TextUtil.scaleX(85) - delta, TextUtil.scaleX(31), 0, graphics);
        DigitRenderer.drawStatValue(this.player.getHp(), 0, TextUtil.scaleX(84) - delta, TextUtil.scaleX(37), graphics);
        delta = DigitRenderer.drawDifference(this.baseStats[1], this.displayStats[1], TextUtil.scaleX(91), TextUtil.scaleX(47), graphics);
        DigitRenderer.drawSlash(TextUtil.scaleX(85) - delta, TextUtil.scaleX(41), 0, graphics);
        DigitRenderer.drawStatValue(this.player.mp, 0, TextUtil.scaleX(84) - delta, TextUtil.scaleX(47), graphics);
        graphics.setColor(Graphics.toColor(77, 111, 118, alpha));
        TextUtil.fillRect(graphics, 26, 65, 82, 5);
        // The experience bar appears only below the maximum level. barWidth = exp * 82 /
        // requiredExp, at least 1 when exp is positive and at most 81, so 50 of 100 gives 41.
        if (this.player.level < PlayerStatus.maxLevel) {
            int exp = this.player.getCurrentHealth();
            int requiredExp = GameLoop.instance.getRequiredExp(this.player.level, this.player.maxLevel, this.player.spawnDelay);
            int barWidth = exp * 82 / requiredExp;
            if (barWidth <= 0 && exp > 0) {
                barWidth = 1;
            }
            if (barWidth >= 82) {
                barWidth = 81;
            }
            TextUtil.drawRegion(graphics, this.sprites[6], 27, 66, barWidth, 4, 0, 0, barWidth, 4, 81, 12);
            // Remaining experience is floored at 0, and its drawn width places the label image to
            // its left.
            int remainingExp = requiredExp - exp;
            if (remainingExp < 0) {
                remainingExp = 0;
            }
            int numberWidth = DigitRenderer.drawPaddedNumber(remainingExp, TextUtil.scaleX(108), TextUtil.scaleX(66), 0, 1, graphics);
            TextUtil.drawScaledImage(
                    graphics, this.sprites[6],
                    TextUtil.scaleX(86) - numberWidth, TextUtil.scaleX(60),
                    TextUtil.scaleX(21), TextUtil.scaleX(6),
                    22, 4, 21, 6,
                    81, 12
            );
        }
        TextUtil.drawRegion(graphics, this.sprites[7], 128, 50, 26, 10, 0, 10, 26, 10, 32, 20);
        TextUtil.drawRegion(graphics, this.sprites[7], 209, 51, 6, 10, 26, 10, 6, 10, 32, 20);
        DigitRenderer.drawNumber(PlayerData.instance.getBonus(), TextUtil.scaleX(207), TextUtil.scaleX(60), graphics);
        DigitRenderer.drawNumber(PlayerData.instance.getPoints(), TextUtil.scaleX(207), TextUtil.scaleX(70), graphics);
    }

    /**
     * Rows 0 to 4 map to attack, defense, magic attack, magic defense and hit; any other row gives
     * -1.
     */
    private int getBaseStat(int row) {
        PlayerStatus status = PlayerStatus.instance;
        int value = -1;
        switch (row) {
            case 0:
                value = status.attackStat;
                break;
            case 1:
                value = status.defenseStat;
                break;
            case 2:
                value = status.magicAttackStat;
                break;
            case 3:
                value = status.magicDefenseStat;
                break;
            case 4:
                value = status.hitStat;
                break;
        }
        return value;
    }

    private void drawLowerPanel(int windowX, int windowY, Graphics graphics, int alpha) {
        int i = 0;
        graphics.setOrigin(windowX, windowY);
        graphics.setColor(Theme.getSageWithAlpha(alpha));
        TextUtil.fillRect(graphics, 0, 0, 135, 104);
        for (; i < this.statRows.length; i++) {
            this.statRows[i].posX = TextUtil.scaleX(3);
            // Positions are recomputed every frame, with row i at y = scaleX(4) + i * (height +
            // scaleX(2)).
            this.statRows[i].posY = TextUtil.scaleX(4) + (this.statRows[i].getHeight() + TextUtil.scaleX(2)) * i;
            this.statRows[i].setAlpha(alpha);
            this.statRows[i].render(graphics);
        }
    }

    /**
     * Drops every pending point, takes the spendable total again from totalExp and rebuilds the
     * preview.
     */
    private void resetAllocation() {
        for (int i = 0; i < this.allocated.length; i++) {
            this.allocated[i] = 0;
        }
        this.remainingPoints = PlayerStatus.instance.totalExp;
        this.updatePreview();
    }

    // Temporarily applies the allocated points to compute the preview arrays, then restores the stats.
    private void updatePreview() {
        // baseStats is the current result without any allocation.
        ItemUtil.readStats(this.baseStats);
        PlayerStatus status = PlayerStatus.instance;
        int atk = status.attackStat;
        int def = status.defenseStat;
        int matk = status.magicAttackStat;
        int mdef = status.magicDefenseStat;
        int hit = status.hitStat;
        // The pending points go onto the live PlayerStatus fields, and the originals exist only in
        // the locals above, so the restore step below must always be reached.
        status.attackStat += this.allocated[0];
        status.defenseStat += this.allocated[1];
        status.magicAttackStat += this.allocated[2];
        status.magicDefenseStat += this.allocated[3];
        status.hitStat += this.allocated[4];
        // First recalculation, with the last flag true: displayStats becomes the change that the
        // allocation gives each entry.
        BattleUtils.recalcFull(
                this.player, status,
                PlayerData.instance.bankA.toArray(), PlayerData.instance.bankB,
                false, true, true, true
        );
        ItemUtil.readStats(this.displayStats);
        for (int i = 0; i < this.displayStats.length; i++) {
            this.displayStats[i] -= this.baseStats[i];
        }
        // The second recalculation differs only in the last flag, and comparisonStats becomes base
        // plus change minus its result. For example, base 10 and a first read of 13 give a change
        // of 3, and a second read of 12 gives 13 - 12 = 1.
        BattleUtils.recalcFull(
                this.player, status,
                PlayerData.instance.bankA.toArray(), PlayerData.instance.bankB,
                false, true, true, false
        );
        ItemUtil.readStats(this.comparisonStats);
        for (int i = 0; i < this.comparisonStats.length; i++) {
            this.comparisonStats[i] = this.displayStats[i] + this.baseStats[i] - this.comparisonStats[i];
        }
        // Restores the fields and recalculates so the player's derived stats match the unallocated
        // status again.
        status.attackStat = atk;
        status.defenseStat = def;
        status.magicAttackStat = matk;
        status.magicDefenseStat = mdef;
        status.hitStat = hit;
        BattleUtils.recalcFull(
                this.player, status,
                PlayerData.instance.bankA.toArray(), PlayerData.instance.bankB,
                false, true, true, true
        );
    }

    /**
     * Valid only for rows 0 to 4.
     */
    protected int getTotalStat(int row) {
        return this.getBaseStat(row) + this.allocated[row];
    }

    protected void drawDetails(int windowX, int windowY, Graphics graphics, int alpha) {
        graphics.setOrigin(windowX, windowY);
        this.drawFrame(graphics, alpha);
        TextUtil.drawLine(graphics, 4, 14, 88, 14);
        TextUtil.drawLine(graphics, 4, 76, 88, 76);
        TextUtil.drawLine(graphics, 4, 90, 88, 90);
        // Also decides hasPending, which gates onActivate. It is true when any point is allocated,
        // in which case the soft key label is set, or when points remain; the label is cleared
        // when nothing is allocated.
        this.hasPending = false;
        int needed = 0;
        if (this.hasPendingAllocation()) {
            this.hasPending = true;
            Screen2.getInstance().setSoftKeyLabel(1, this.labels[0][0]);
        }
        if (!this.hasPending) {
            Screen2.getInstance().setSoftKeyLabel(1, "");
            if (this.remainingPoints > 0) {
                this.hasPending = true;
            }
        }
        if (this.hasPending) {
            // needed stays 0 once the cursor's base stat, without pending points, reaches
            // maxLevelCap. The arrows and cost line are then hidden and nextCost stays 0.
            if (this.getBaseStat(this.cursor) < PlayerStatus.maxLevelCap) {
                needed = 1;
            }
            graphics.setColor(Theme.getHighlightWithAlpha(alpha));
            // The highlight covers the cursor row at y = cursor * 12 + 16.
            graphics.fillRect(
                    TextUtil.scaleX(2),
                    TextUtil.scaleX(this.cursor * 12 + 16),
                    this.cellWidth, this.cellHeight
            );
        }
        graphics.setColor(Theme.getWhiteWithAlpha(alpha));
        TextUtil.drawString(graphics, this.labels[1][0], 2, 2);
        TextUtil.drawRegion(graphics, this.sprites[8], 4, 16, 25, 10, 0, 20, 25, 10, 25, 70);
        TextUtil.drawRegion(graphics, this.sprites[8], 4, 28, 25, 10, 0, 30, 25, 10, 25, 70);
        TextUtil.drawRegion(graphics, this.sprites[8], 4, 40, 25, 10, 0, 40, 25, 10, 25, 70);
        TextUtil.drawRegion(graphics, this.sprites[8], 4, 52, 25, 10, 0, 50, 25, 10, 25, 70);
        TextUtil.drawRegion(graphics, this.sprites[8], 4, 64, 25, 10, 0, 60, 25, 10, 25, 70);
        TextUtil.drawRegion(graphics, this.sprites[9], 3, 92, 58, 10, 0, 50, 58, 10, 58, 60);
        DigitRenderer.drawStatValue(this.player.moveSpeed, 0, TextUtil.scaleX(55), TextUtil.scaleX(25), graphics);
        DigitRenderer.drawStatValue(this.player.turnRate, 0, TextUtil.scaleX(55), TextUtil.scaleX(37), graphics);
        DigitRenderer.drawStatValue(this.player.spawnCount, 0, TextUtil.scaleX(55), TextUtil.scaleX(49), graphics);
        DigitRenderer.drawStatValue(this.player.attackCooldown, 0, TextUtil.scaleX(55), TextUtil.scaleX(61), graphics);
        DigitRenderer.drawStatValue(this.player.chargeLevel, 0, TextUtil.scaleX(55), TextUtil.scaleX(73), graphics);
        int nextCost = 0;
        if (needed != 0) {
            // The arrows bob over a 500 ms cycle, with angle = (animTick % 500) * 180 / 500 and an
            // offset between 0 and -3. For example, animTick 250 gives 90 degrees and offset -3,
            // moving the left arrow 3 left and the right arrow 3 right.
            int offset = -(int) (3.0F * MathUtil.sinDeg(this.animTick % 500 * 180 / 500));
            TextUtil.drawRegion(
                    graphics, this.sprites[4],
                    offset + 57, this.cursor * 12 + 17,
                    5, 9, 0, 0, 5, 9, 10, 9
            );
            TextUtil.drawRegion(
                    graphics, this.sprites[4],
                    87 - offset, this.cursor * 12 + 17,
                    5, 9, 5, 0, 5, 9, 10, 9
            );
            TextUtil.drawString(graphics, this.labels[2][0], 8, 78);
            nextCost = this.getStatCost(this.cursor, 1);
            DigitRenderer.drawNumber(nextCost, TextUtil.scaleX(85), TextUtil.scaleX(87), graphics);
        }
        // Remaining points use style 1 when they cannot pay for the next point.
        int lacking = this.remainingPoints < nextCost ? 1 : 0;
        DigitRenderer.drawStyledNumber(this.remainingPoints, TextUtil.scaleX(85), TextUtil.scaleX(101), lacking, graphics);
        // For each of the five rows a marker appears when points are allocated, and the count is
        // always drawn.
        for (int i = 0; i < 5; i++) {
            if (this.allocated[i] > 0) {
                DigitRenderer.drawCounterPadded(
                        TextUtil.scaleX(62),
                        TextUtil.scaleX(19) + TextUtil.scaleX(12) * i,
                        1, 0, graphics
                );
            }
            DigitRenderer.drawStyledNumber(
                    this.allocated[i], TextUtil.scaleX(86),
                    TextUtil.scaleX(25) + TextUtil.scaleX(12) * i, 1, graphics
            );
        }
        this.animTick = this.animTick + GameLoop.frameMs;
        // animTick goes back to 0 if the addition wraps negative.
        if (this.animTick < 0) {
            this.animTick = 0;
        }
    }

    @Override
    public void onChange(Component component, int action, int data) {
        // Only choice 0 of the confirm menu, reported with action 1, commits the allocation.
        if (component == this.confirmMenu && action == 1 && this.confirmMenu.getIndex() == 0) {
            this.submitAllocation();
        }
    }

    protected void drawContent(Graphics graphics, int alpha) {
        // baseStats is reread every frame before drawing; drawDetails and drawChart are
        // overridable, so subclass versions run here.
        ItemUtil.readStats(this.baseStats);
        this.drawUpperPanel(this.panelX, this.marginLeft + 2, graphics, alpha);
        this.drawLowerPanel(this.panelX, this.contentY, graphics, alpha);
        this.drawDetails(this.contentX, this.contentY, graphics, alpha);
        this.drawChart(graphics, alpha);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    protected void draw(Graphics graphics) {
        // The fade alpha is pushed onto every icon and the shared button image. The button image
        // goes back to 255 and the origin back to 0,0 afterwards, so later drawing is unaffected.
        int alpha = this.getAlpha(255);
        for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i].setAlpha(alpha);
        }
        UiImages.buttonBase.setAlpha(alpha);
        this.refresh(alpha);
        this.frame.paint(this, graphics);
        this.drawContent(graphics, alpha);
        graphics.setOrigin(0, 0);
        UiImages.buttonBase.setAlpha(255);
    }

    protected void drawFrame(Graphics graphics, int alpha) {
        graphics.setColor(Theme.getSageWithAlpha(alpha));
        TextUtil.drawLine(graphics, 0, 0, 0, 104);
        TextUtil.drawLine(graphics, 0, 0, 84, 0);
        TextUtil.drawLine(graphics, 0, 104, 84, 104);
        TextUtil.drawRegion(graphics, this.sprites[3], 85, 0, 14, 105, 0, 0, 14, 105, 14, 105);
    }

    protected boolean applyDelta(int delta) {
        boolean saved = true;
        int cost;
        if (delta != 0) {
            // An increase costs getStatCost(cursor, 1), the price of the next level. A decrease
            // refunds getStatCost(cursor, 0), the price of the current level, which equals what
            // the last increase paid.
            cost = this.getStatCost(this.cursor, delta >= 1 ? 1 : 0);
        } else {
            cost = 0;
        }
        // Returns false when delta is 0 or an increase cannot be paid. An affordable increase at
        // maxLevelCap, and any decrease, return true even when nothing changes.
        if (delta >= 1 && this.remainingPoints >= cost) {
            if (this.getTotalStat(this.cursor) < PlayerStatus.maxLevelCap) {
                SoundManager.instance.play("se_cursor2");
                this.allocated[this.cursor]++;
                this.remainingPoints -= cost;
                this.updatePreview();
            }
        } else if (delta <= -1) {
            if (this.allocated[this.cursor] > 0) {
                SoundManager.instance.play("se_cursor2");
                this.allocated[this.cursor]--;
                this.remainingPoints = cost + this.remainingPoints;
                this.updatePreview();
            }
        } else {
            saved = false;
        }
        return saved;
    }

    @Override
    protected void onActivate() {
        // Allocation input is read only after drawDetails has set hasPending.
        if (this.hasPending) {
            int previousCursor = this.cursor;
            int delta = this.readInput();
            // The cursor wraps, so -1 becomes 4 and 5 becomes 0.
            if (this.cursor < 0) {
                this.cursor = 4;
            } else if (this.cursor >= 5) {
                this.cursor = 0;
            }
            if (previousCursor != this.cursor) {
                SoundManager.instance.play("se_cursor2");
            }
            // Key 22 opens the confirmation only when applyDelta returned false and some point is
            // allocated.
            if (!this.applyDelta(delta)) {
                if (InputState.instance.isPressed(22) && this.hasPendingAllocation()) {
                    this.confirmSubmit();
                }
            }
        }
        // Cancel closes the screen in any state and clears the soft key label.
        if (InputState.instance.isCancelPressed()) {
            this.close();
            Screen2.getInstance().setSoftKeyLabel(1, "");
        }
    }

    /**
     * Price of raising the stat to total + step.
     */
    protected int getStatCost(int row, int step) {
        // Step 0 gives the price of the current level, which applyDelta uses as the refund.
        return PlayerStatus.halfExpStep(this.getTotalStat(row) + step);
    }

    public void initStatRows() {
        this.statRows = new ItemSlot[spriteIds.length];
        for (int i = 0; i < this.statRows.length; i++) {
            // An item missing from the bank gives a null stack, and hasDef is then false.
            ItemStack itemStack = PlayerData.instance.bankA.findByItemId(spriteIds[i]);
            int kind = KindTable.valueForKey(spriteIds[i]);
            boolean hasDef = itemStack != null && itemStack.def.members;
            this.statRows[i] = new ItemSlot(itemStack, SpriteCache.getIconTile(kind, hasDef), TextUtil.scaleX(134), TextUtil.scaleX(12));
            this.statRows[i].active3 = false;
            this.statRows[i].showCount = false;
        }
        // Ends with resetAllocation, so calling initStatRows again throws away any pending points.
        this.resetAllocation();
    }

    protected void drawChart(Graphics graphics, int alpha) {
        // Plots the base, change and comparison arrays in a grid below the panels.
        BurstRenderer.drawGrid3x3(
                this.baseStats, this.displayStats, this.comparisonStats,
                true, this.panelX + TextUtil.scaleX(65),
                this.marginLeft + TextUtil.scaleX(187),
                this.sprites[11], graphics, alpha
        );
    }

    protected int getScreenIndex() {
        return this.index;
    }

    @Override
    public void dispose() {
        super.dispose();
        SpriteCache.unloadTiles();
        this.sprites = null;
        UiImages.unloadIconSet(9);
        // Each Graphics buffer is disposed before its bitmap; sprites is nulled, so draw must not
        // run after dispose.
        this.gaugeBuffer.dispose();
        this.gaugeBuffer = null;
        this.gaugeImage.dispose();
        this.gaugeImage = null;
        this.gaugeBuffer2.dispose();
        this.gaugeBuffer2 = null;
        this.gaugeImage2.dispose();
        this.gaugeImage2 = null;
        GameLoop.runGc();
    }

    protected boolean hasPendingAllocation() {
        boolean has = false;
        // True as soon as any of the five rows has a point.
        for (int i = 0; i < 5; i++) {
            if (this.allocated[i] > 0) {
                has = true;
                break;
            }
        }
        return has;
    }

    protected void submitAllocation() {
        // The loop only checks that some row has points. The first hit commits all five totals and
        // remainingPoints in one setStats call and then breaks, so the sound and the commit happen
        // once; with nothing allocated, nothing happens.
        for (int i = 0; i < 5; i++) {
            if (this.allocated[i] > 0) {
                SoundManager.instance.play("se_submit1");
                int attack = PlayerStatus.instance.attackStat + this.allocated[0];
                int defense = PlayerStatus.instance.defenseStat + this.allocated[1];
                int magicAttack = PlayerStatus.instance.magicAttackStat + this.allocated[2];
                int magicDefense = PlayerStatus.instance.magicDefenseStat + this.allocated[3];
                int hit = PlayerStatus.instance.hitStat + this.allocated[4];
                PlayerStatus.instance.setStats(attack, defense, magicAttack, magicDefense, hit, this.remainingPoints);
                // resetAllocation reloads remainingPoints from totalExp and rebuilds the preview;
                // displayStats is zeroed afterwards so no change is shown.
                this.resetAllocation();
                ItemUtil.readStats(this.baseStats);
                for (int j = 0; j < this.displayStats.length; j++) {
                    this.displayStats[j] = 0;
                }
                break;
            }
        }
    }

    protected void confirmSubmit() {
        // The commit itself happens later in onChange, when choice 0 is picked.
        SoundManager.instance.play("se_submit2");
        this.confirmMenu.show();
    }

    protected int readInput() {
        // The cursor moves by the vertical key delta with no bounds, and onActivate wraps it. The
        // horizontal delta is returned as the change for applyDelta.
        this.cursor += InputState.instance.getVerticalDelta();
        return InputState.instance.getHorizontalDelta();
    }

}
