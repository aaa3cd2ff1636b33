/*
 * Runs a post-battle results screen that lists the player and up to three battle members and
 * animates each one's experience bar through any level-ups. It then offers the dropped items in a
 * picker and, when settling leaves items over, lets them be swapped against the inventory. show()
 * gathers the units and seeds the per-unit exp arrays. paintContent() draws every frame and,
 * through drawUnit(), moves each bar one step per paint, while updateFrame() finishes all bars at
 * once when input is ready and then opens the picker. onChange() routes events from the picker,
 * the two item lists and the dialogs, and the finished flag lets settling happen at most once.
 */
package unnamed;

import java.util.Vector;

public class CraftScreen2 extends BaseScreen implements MenuListener {

    // --- Constants & layout ---
    private static final int ROW_HEIGHT = Theme.getLineHeight() * 24;
    /**
     * Two RGB triplets: the first three values color the top bar, the last three the bottom bar,
     * and all six feed the bottom banner gradient built in the constructor.
     */
    private final int[] gradientColors = new int[] {50, 99, 103, 32, 41, 65};
    private final int panelWidth = TextUtil.scaleX(234);
    private final int headerHeight = 56;
    /**
     * offsetY, offsetX and bodyY are final but are set in the constructor from the screen size;
     * see the worked numbers there.
     */
    private final int offsetY;
    private final int panelHeight = 230;
    private final int offsetX;
    private final int bodyY;
    /**
     * Full bar length in unscaled pixels; progress[] runs from 0 to this, and the bar background
     * is drawn at scaleX(144).
     */
    private final int barWidth = 144;

    // --- UI components ---
    private ItemList2 itemPicker;
    /**
     * The battle whose members, dropped items and settle/refresh calls this screen relies on.
     */
    private Battle2 player;
    private Bitmap2 bottomBanner;
    private Bitmap2 sideBanner;
    /**
     * sprites[0] is the sheet that every label, badge and bar fill in drawUnit is cut from.
     */
    private Bitmap2[] sprites;
    /**
     * Rows of UI strings from ViewStrings.getStrings(5), read as labels[row][col] for status
     * hints, headers and dialog lines.
     */
    private String[][] labels;
    private ChoiceWindow headerBar;

    // --- Left panel (item list) ---
    private SelectionList leftList;

    // --- Right panel (inventory list) ---
    private ItemMenu rightList;

    // --- Dialog windows ---
    private ChoiceWindow popupDialog;
    private ChoiceWindow subDialog;

    // --- State tracking ---
    private boolean finished;
    /**
     * Always four slots: slot 0 is the player, slots 1 to unitCount-1 are members and the rest
     * stay null, so units[k] is non-null exactly when k < unitCount.
     */
    private Creature[] units;
    private int unitCount;
    /**
     * Set by advanceProgress while a bar is still filling and cleared on every paint; pointUpTimer
     * spaces the sound so it plays at most once every three paints.
     */
    private boolean pointUpPending;
    private int pointUpTimer;
    private int[] levels;
    /**
     * Exp not yet turned into bar fill or levels: it starts as expGained plus totalExp and loses
     * reqExp on each level-up.
     */
    private int[] expPool;
    /**
     * Exp already inside the current level when the screen opened; zeroed after the first
     * level-up.
     */
    private int[] expGained;
    /**
     * Grows by the exp consumed by level-ups, so totalExp - expStart + expGained always equals
     * expPool; drawUnit relies on this once a bar is done.
     */
    private int[] expStart;
    /**
     * Current bar fill in unscaled pixels, from 0 to barWidth; a float so the small per-frame
     * steps accumulate.
     */
    private float[] progress;
    /**
     * Milliseconds left of the level-up flash; set to 1200 on each level-up and counted down by
     * frame time in drawUnit.
     */
    private int[] bonusTimer;
    /**
     * The battle's dropped items, shown in itemPicker once all bars are done.
     */
    private ItemBag pendingItems;
    /**
     * Makes sure the picker is filled only once.
     */
    private boolean itemsAdded;
    /**
     * Items that player.settle adds to an empty vector; shown in the left list and swapped against
     * rightItems.
     */
    private Vector leftItems;
    /**
     * A new Vector filled from the inventory container; this is what the right list shows.
     */
    private Vector rightItems;
    /**
     * Left-list item marked red and waiting to be swapped.
     */
    private ItemStack selectedItem;
    /**
     * Exp figure shown per unit: the player's comes from getMaxEnergy, a pet's from memberExp.
     */
    private int[] totalExp;
    private int[] attackStats;
    private int[] defenseStats;
    private int[] itemCounts;
    /**
     * True once a unit's bar has reached its target or the unit is at the level cap;
     * advanceProgress returns at once after that.
     */
    private boolean[] maxedFlags;

    // --- Experience bar: advance one tick of level-up progress for a unit ---
    private void advanceProgress(int idx) {
        // Moves the bar of unit idx one frame forward. Progress grows by frame time, and the unit
        // levels up when the bar is full and the pool covers the level; otherwise the bar stops at
        // the fill the pool can pay for. Called once per paint from drawUnit and in a tight loop
        // by updateFrame.
        int reqExp = 0;
        if (maxedFlags[idx]) return;
        // At the level cap reqExp stays 0, which marks the unit done below.
        if (levels[idx] < PlayerStatus.maxLevel) {
            reqExp = GameLoop.instance.getRequiredExp(levels[idx], units[idx].maxLevel, units[idx].spawnDelay);
        }
        if (reqExp <= 0) {
            maxedFlags[idx] = true;
        } else {
            // The step is frameMs/100 bar pixels per call, so 33 ms adds 0.33 and a full 144-pixel
            // bar takes about 437 calls.
            progress[idx] += (float)GameLoop.frameMs / 100f;
            // A level-up needs both a full bar and enough pooled exp; if the pool is short, the
            // else branch caps the bar instead.
            if (levels[idx] < PlayerStatus.maxLevel
                    && progress[idx] >= barWidth
                    && expPool[idx] >= reqExp) {
                // Level up!
                levels[idx]++;
                expPool[idx] -= reqExp;
                // expStart grows by the part of this level paid from the pool, which keeps
                // totalExp - expStart + expGained equal to the new expPool.
                expStart[idx] += reqExp - expGained[idx];
                expGained[idx] = 0;
                // Starts the 1200 ms flash in drawUnit; progress restarts from 0 for the next
                // level.
                bonusTimer[idx] = 1200;
                progress[idx] = 0.0f;
                SoundManager.instance.play("se_levelup");
            } else {
                // Still filling the current level's bar
                int fill = 0;
                if (reqExp > 0) {
                    // Target fill is scaled to the pool, in long so the product cannot overflow
                    // int. With reqExp 200 and expPool 100 it is 144*100/200 = 72. A pool above
                    // reqExp gives more than 144, so the bar keeps growing until the level-up
                    // branch fires.
                    fill = (int)((long) barWidth * expPool[idx] / reqExp);
                }
                // Once the bar reaches the target it is snapped to it and flagged done; otherwise
                // the pointup sound is requested for this paint.
                if (progress[idx] >= fill) {
                    // Bar caught up with the available exp
                    progress[idx] = fill;
                    maxedFlags[idx] = true;
                } else {
                    pointUpPending = true;
                }
            }
        }
    }

    // --- Draw a single unit's info row (portrait + level/exp bars + stats) ---
    private void drawUnit(int idx, int alpha, Graphics g) {
        // Draws row idx and, for the player or an active pet, its level, exp figures and bar, and
        // advances that bar. paintContent calls it only for non-null slots and passes the fade
        // level as alpha.
        Creature unit = units[idx];
        // Rows are 57 unscaled pixels apart, matching the separators drawn in paintContent.
        int rowY = bodyY + TextUtil.scaleX(idx * 57);
        // Shadow strips behind the labels use about a quarter of the fade alpha: 63 at full alpha
        // 255.
        int dimColor = Graphics.rgba(0, 0, 0, 63 * alpha / 255);
        int barBgColor = Graphics.rgba(70, 62, 29, alpha);

        // Draw creature portrait
        if (unit.isSpecial()) {
            // Special units get a rendered model view instead of a flat portrait, in the same
            // 48x48 box.
            BurstRenderer.drawModelView(unit, -1, offsetX + TextUtil.scaleX(4), rowY + TextUtil.scaleX(9), TextUtil.scaleX(48), TextUtil.scaleX(48), 7f, 5f, 0f, 0.5f, 0f, 0f, g);
        } else {
            unit.drawPortrait(g, offsetX + TextUtil.scaleX(4), rowY + TextUtil.scaleX(9), TextUtil.scaleX(48), TextUtil.scaleX(48));
        }

        // Draw name banner
        sprites[0].setAlpha(alpha * 76 / 255);
        // The name banner is drawn at about 30% of the fade alpha (76/255), then the sheet alpha
        // is restored for the rest of the row.
        TextUtil.drawScaledImage(g, sprites[0], offsetX, rowY, TextUtil.scaleX(69), TextUtil.scaleX(13), 75, 4, 69, 13, 144, 112);
        sprites[0].setAlpha(alpha);
        g.setColor(Theme.WHITE);
        // The name text is skipped when SaveData2 is ready, unless ScreenshotTaker's flag is set.
        if (!SaveData2.instance.ready || ScreenshotTaker.instance.flag) {
            g.drawString(unit.label, offsetX + 1, Theme.defaultFont.getAscent() + rowY + 1);
        }

        // Level badge, exp values, progress bar
        if (idx == 0 || PetManager.instance.activePets.length > 0 && PetManager.instance.findActiveIndex(unit.getTimestamp()) != -1) {
            // Only the player (idx 0) or a unit found among the active pets gets the badge, the
            // exp figures and the bar. Other units show only portrait and name, and their bars are
            // not advanced here.
            TextUtil.drawScaledImage(g, sprites[0], offsetX + 1, rowY + TextUtil.scaleX(14), TextUtil.scaleX(14), TextUtil.scaleX(8), 0, 78, 14, 8, 144, 112);
            DigitRenderer.drawTitle(levels[idx], offsetX + TextUtil.scaleX(16), rowY + TextUtil.scaleX(28), g);

            // Exp value row
            g.setColor(dimColor);
            g.fillRect(offsetX + TextUtil.scaleX(70), rowY + TextUtil.scaleX(9), TextUtil.scaleX(90), TextUtil.scaleX(1));
            g.fillRect(offsetX + TextUtil.scaleX(70), rowY + TextUtil.scaleX(3), TextUtil.scaleX(28), TextUtil.scaleX(6));
            TextUtil.drawScaledImage(g, sprites[0], offsetX + TextUtil.scaleX(70), rowY + TextUtil.scaleX(3), TextUtil.scaleX(33), TextUtil.scaleX(6), 0, 35, 33, 6, 144, 112);
            DigitRenderer.drawTitle(totalExp[idx], offsetX + TextUtil.scaleX(159), rowY + TextUtil.scaleX(9), g);

            // Remaining exp needed for next level
            int reqExp = -1;
            // At the level cap reqExp stays -1, which hides the remaining row.
            if (levels[idx] < PlayerStatus.maxLevel) {
                reqExp = GameLoop.instance.getRequiredExp(levels[idx], units[idx].maxLevel, units[idx].spawnDelay);
            }
            if (reqExp >= 0) {
                int remaining;
                if (!maxedFlags[idx]) {
                    // While animating, the remaining value follows the bar and never counts less
                    // than expGained. With reqExp 200 and progress 72, 200*72/144 = 100 is shown
                    // as spent, so remaining reads 100.
                    int displayed = (int)(reqExp * progress[idx] / (float)barWidth);
                    if (displayed < expGained[idx]) displayed = expGained[idx];
                    remaining = reqExp - displayed;
                } else {
                    // Once done, the exact pool is used: totalExp - expStart + expGained equals
                    // expPool, so remaining is reqExp minus the pool.
                    remaining = reqExp - (totalExp[idx] - expStart[idx] + expGained[idx]);
                }
                // Clamped because a pool that pays for more than this level would otherwise give a
                // negative number.
                if (remaining < 0) remaining = 0;
                g.setColor(dimColor);
                g.fillRect(offsetX + TextUtil.scaleX(70), rowY + TextUtil.scaleX(18), TextUtil.scaleX(90), TextUtil.scaleX(1));
                g.fillRect(offsetX + TextUtil.scaleX(70), rowY + TextUtil.scaleX(12), TextUtil.scaleX(28), TextUtil.scaleX(6));
                TextUtil.drawScaledImage(g, sprites[0], offsetX + TextUtil.scaleX(69), rowY + TextUtil.scaleX(12), TextUtil.scaleX(33), TextUtil.scaleX(6), 0, 42, 33, 6, 144, 112);
                DigitRenderer.drawTitle(remaining, offsetX + TextUtil.scaleX(159), rowY + TextUtil.scaleX(18), g);
            }

            // Experience bar graphic
            g.setColor(dimColor);
            g.fillRect(offsetX + TextUtil.scaleX(70), rowY + TextUtil.scaleX(27), TextUtil.scaleX(163), TextUtil.scaleX(1));
            g.fillRect(offsetX + TextUtil.scaleX(70), rowY + TextUtil.scaleX(21), TextUtil.scaleX(12), TextUtil.scaleX(6));
            TextUtil.drawScaledImage(g, sprites[0], offsetX + TextUtil.scaleX(70), rowY + TextUtil.scaleX(21), TextUtil.scaleX(17), TextUtil.scaleX(6), 0, 49, 17, 6, 144, 112);
            g.setColor(barBgColor);
            g.fillRect(offsetX + TextUtil.scaleX(89), rowY + TextUtil.scaleX(23), TextUtil.scaleX(144), TextUtil.scaleX(4));
            // The fill is cut from the sheet at the whole-pixel progress width; below 1 nothing is
            // drawn, so no zero-width image is requested.
            if (progress[idx] >= 1.0f) {
                TextUtil.drawScaledImage(g, sprites[0], offsetX + TextUtil.scaleX(89), rowY + TextUtil.scaleX(23), TextUtil.scaleX((int)progress[idx]), TextUtil.scaleX(4), 0, 0, (int)progress[idx], 4, 144, 112);
            }
            // Advancing the bar here ties animation speed to the paint rate, one frame step per
            // paint.
            advanceProgress(idx);

            // Level-up flash animation
            int flashFrame;
            if (bonusTimer[idx] > 0) {
                // Flash frame: a timer of 1200 gives 12 - 12 = 0 and 700 gives 5; from 699 down
                // the result is 6 or more and falls back to frame 0.
                flashFrame = 12 - bonusTimer[idx] / 100;
                if (flashFrame > 5) flashFrame = 0;
                ((TintedGraphics)g).setBlend(1, 255 * bonusTimer[idx] / 1200, 255);
                // The surrounding casts throw ClassCastException unless g is a TintedGraphics; the
                // blend fades with the remaining time and is reset right after, so later drawing
                // is untinted.
                TextUtil.drawScaledImage(g, sprites[0], offsetX, rowY + TextUtil.scaleX(32), TextUtil.scaleX(54), TextUtil.scaleX(14), 42, 28 + flashFrame * 14, 54, 14, 144, 112);
                ((TintedGraphics)g).setBlend(0, 255, 0);
                // Counts down by frame time and is clamped at 0, which ends the flash.
                bonusTimer[idx] -= GameLoop.frameMs;
                if (bonusTimer[idx] < 0) bonusTimer[idx] = 0;
            }

            // Lead character: item count + attack/defense stats
            if (idx == 0) {
                // Lead-only extras: the dropped item count and the attack stat, plus the defense
                // stat under the condition below.
                g.setColor(dimColor);
                g.fillRect(offsetX + TextUtil.scaleX(40), rowY + TextUtil.scaleX(55), TextUtil.scaleX(83), TextUtil.scaleX(1));
                g.fillRect(offsetX + TextUtil.scaleX(40), rowY + TextUtil.scaleX(49), TextUtil.scaleX(32), TextUtil.scaleX(6));
                TextUtil.drawScaledImage(g, sprites[0], offsetX + TextUtil.scaleX(40), rowY + TextUtil.scaleX(49), TextUtil.scaleX(37), TextUtil.scaleX(6), 0, 56, 37, 6, 144, 112);
                if (itemCounts[idx] > 0) {
                    // Uses bodyY instead of rowY; the two are equal here because idx is 0.
                    TextUtil.drawScaledImage(g, sprites[0], offsetX + TextUtil.scaleX(78), bodyY + TextUtil.scaleX(47), TextUtil.scaleX(8), TextUtil.scaleX(8), 0, 26, 8, 8, 144, 112);
                    g.setColor(Theme.WHITE);
                    g.drawLine(offsetX + TextUtil.scaleX(90), bodyY + TextUtil.scaleX(50), offsetX + TextUtil.scaleX(94), bodyY + TextUtil.scaleX(54));
                    g.drawLine(offsetX + TextUtil.scaleX(90), bodyY + TextUtil.scaleX(54), offsetX + TextUtil.scaleX(94), bodyY + TextUtil.scaleX(50));
                    DigitRenderer.drawNumberDefault(itemCounts[idx], offsetX + TextUtil.scaleX(100), bodyY + TextUtil.scaleX(48), 4, 0, g);
                }
                g.setColor(dimColor);
                g.fillRect(offsetX + TextUtil.scaleX(127), rowY + TextUtil.scaleX(55), TextUtil.scaleX(107), TextUtil.scaleX(1));
                g.fillRect(offsetX + TextUtil.scaleX(127), rowY + TextUtil.scaleX(49), TextUtil.scaleX(20), TextUtil.scaleX(6));
                TextUtil.drawScaledImage(g, sprites[0], offsetX + TextUtil.scaleX(127), rowY + TextUtil.scaleX(49), TextUtil.scaleX(35), TextUtil.scaleX(6), 50, 18, 35, 6, 144, 112);
                TextUtil.drawScaledImage(g, sprites[0], offsetX + TextUtil.scaleX(226), rowY + TextUtil.scaleX(48), TextUtil.scaleX(8), TextUtil.scaleX(8), 0, 70, 8, 8, 144, 112);
                DigitRenderer.drawTitle(attackStats[idx], offsetX + TextUtil.scaleX(225), rowY + TextUtil.scaleX(55), g);

                // Defense stat, shown only under these conditions
                if (ArenaData.hasInstance() || PacketUtil.getLowWord() == 10980) {
                    // The defense row is drawn only when an ArenaData instance exists or
                    // PacketUtil's low word equals the constant tested above.
                    g.fillRect(offsetX + TextUtil.scaleX(127), rowY + TextUtil.scaleX(45), TextUtil.scaleX(107), TextUtil.scaleX(1));
                    g.fillRect(offsetX + TextUtil.scaleX(127), rowY + TextUtil.scaleX(39), TextUtil.scaleX(20), TextUtil.scaleX(6));
                    g.setColor(-1);
                    TextUtil.drawScaledImage(g, sprites[0], offsetX + TextUtil.scaleX(127), rowY + TextUtil.scaleX(39), TextUtil.scaleX(35), TextUtil.scaleX(8), 0, 96, 33, 8, 144, 112);
                    TextUtil.drawScaledImage(g, sprites[0], offsetX + TextUtil.scaleX(228), rowY + TextUtil.scaleX(39), TextUtil.scaleX(7), TextUtil.scaleX(8), 27, 96, 7, 8, 144, 112);
                    DigitRenderer.drawTitle(defenseStats[idx], offsetX + TextUtil.scaleX(225), rowY + TextUtil.scaleX(45), g);
                    g.setColor(dimColor);
                }
            }
        }
    }

    // --- Show item detail popup when "detail" action triggered ---
    private void showItemDetail(ItemStack item) {
        // At most one detail dialog is open at a time: subDialog is cleared only when the dialog
        // reports event 5 in onChange. A null result from buildMessageDialog leaves nothing open.
        if (subDialog == null) {
            subDialog = UiBuilder.buildMessageDialog(item);
            if (subDialog != null) {
                subDialog.setListener((MenuListener) this);
                // Centered vertically, then moved down by 20 scaled pixels.
                subDialog.y = (Screen2.getHeight() - subDialog.getHeight()) / 2 + TextUtil.scaleX(20);
                subDialog.setOwner(this);
            }
        }
    }

    // --- Show "select item" hint in status bar ---
    private void showSelectHint() {
        // After a left item is marked, focus moves to the inventory list and its cursor is shown
        // with style 0.
        rightList.select();
        rightList.cursorStyle = 0;
        Screen2.getInstance().setStatusText(0, labels[0][1]);
    }

    // --- Show default status bar hint ---
    private void updateStatusHint() {
        // The default hint depends on input mode: labels[0][0] normally, labels[4][0] with
        // alternate input.
        if (!Platform.isAlternateInput()) {
            Screen2.getInstance().setStatusText(0, labels[0][0]);
        } else {
            Screen2.getInstance().setStatusText(0, labels[4][0]);
        }
    }

    /**
     * Gives focus and a visible cursor back to the left list and restores the default hint.
     */
    private void resetLeftList() {
        leftList.select();
        leftList.cursorStyle = 0;
        updateStatusHint();
    }

    // --- Swap selected item between left and right lists ---
    private void transferItem() {
        // Swaps the marked left item with the item under the right cursor, so each takes the
        // other's position.
        ItemStack selected = ((ItemSlot)rightList.getValue()).getItem();
        int cursorIdx = leftList.getIndex();
        // Inserting before removing keeps the old positions. Left [A,B,C] with B marked at 1 and
        // right [X,Y] with Y at 1 become left [A,Y,B,C] then [A,Y,C], and right [X,B,Y] then
        // [X,B]. removeElement drops the first equal element.
        leftItems.insertElementAt(selected, cursorIdx);
        rightItems.insertElementAt(selectedItem, rightList.getIndex());
        rightItems.removeElement(selected);
        leftItems.removeElement(selectedItem);
        // Rebuilds both lists, puts the left cursor back where the swap happened and hides the
        // right cursor.
        refillLeftList();
        leftList.setCursor(cursorIdx);
        rightList.cursorStyle = -1;
        resetLeftList();
    }

    // --- Rebuild the left-side item list after a change ---
    private void refillLeftList() {
        // Rebuilds the left list from leftItems in order and refreshes the right panel's current
        // tab, so both lists match the vectors after a change.
        leftList.clearItems();
        for (int i = 0; i < leftItems.size(); i++) {
            ItemSlot slot = new ItemSlot((ItemStack)leftItems.elementAt(i), ROW_HEIGHT, TextUtil.scaleX(12));
            slot.applyMode(4);
            leftList.add(slot);
        }
        rightList.fillList(rightList.tabIndex);
    }

    // --- Build all panels once item selection is done ---
    private void buildPanels() {
        // Runs after the picker closes with items left over. It stacks a disabled header, the
        // five-row left list and the inventory panel vertically, then activates the left list
        // last.
        headerBar = new ChoiceWindow(0);
        headerBar.setRenderer(Theme.session);
        headerBar.setLines(labels[3]);
        headerBar.width = TextUtil.scaleX(230);
        headerBar.setPosition(TextUtil.scaleX(5), offsetY + TextUtil.scaleX(2));
        headerBar.drawEvenIfCovered = true;
        headerBar.setOwner(this);
        headerBar.enabled = false;

        // Left panel: item list with scroll bar
        ScrollBar sb = new ScrollBar(TextUtil.scaleX(16), 0);
        leftList = new SelectionList();
        // Five visible rows of ROW_HEIGHT, with a scroll bar and a TextLabel of labels[4][0].
        leftList.setupWithListener(5, ROW_HEIGHT, sb, new TextLabel(labels[4][0]), 0);
        leftList.subOffsetY = TextUtil.scaleX(2);
        leftList.setPosition(TextUtil.scaleX(1), headerBar.y + headerBar.getHeight() + TextUtil.scaleX(20));
        leftList.setListener(this);
        leftList.drawEvenIfCovered = true;
        leftList.wrap = false;
        addChild(leftList);

        // Right panel: inventory
        rightItems = new Vector();
        // rightItems is a fresh Vector holding the container's items in index order, so swaps edit
        // this vector.
        ItemBag inventory = PlayerData.instance.container;
        int count = 0;
        while (count < inventory.size()) {
            rightItems.addElement(inventory.getItem(count));
            count++;
        }
        rightList = GameLoop.getModuleCache().createBattlePanel(4, rightItems, GameLoop.instance);
        rightList.setPosition(TextUtil.scaleX(1), leftList.y + leftList.getHeight() + TextUtil.scaleX(24));
        rightList.setListener(this);
        rightList.showTitle = false;
        rightList.wrap = false;
        // The right cursor stays hidden until a left item is marked.
        rightList.cursorStyle = -1;
        addChild(rightList);
        refillLeftList();
        rightList.activate();
        leftList.activate();
        updateStatusHint();
    }

    // --- Check if all exp bars have finished ---
    private boolean allLevelsDone() {
        // Returns false at the first unit whose bar is still running, and true when every flag is
        // set.
        boolean allDone = false;
        int i = 0;
        while (i < maxedFlags.length) {
            if (!maxedFlags[i]) {
                return allDone;
            }
            i++;
        }
        allDone = true;
        return allDone;
    }

    // --- Event handling: ListSelection/ChoiceWindow callbacks ---
    @Override
    public void onChange(Component source, int eventType, int childEventType) {
        // Picker confirm (event 5) settles the battle at most once; the same finished flag also
        // blocks updateFrame's no-drop path.
        if (source == itemPicker && eventType == 5) {
            // Item picker confirmed: move to selection phase
            if (finished) return;
            finished = true;
            leftItems = new Vector();
            // settle is given an empty vector, and whatever it adds becomes the left list.
            player.settle(leftItems);
            if (leftItems.size() > 0) {
                // The swap panels are built only while the container holds no more than its
                // capacity; otherwise the intro is shown and the screen is disabled and
                // deselected.
                if (PlayerData.instance.container.size() <= PlayerData.instance.container.capacity) {
                    buildPanels();
                } else {
                    UiBuilder.showIntro();
                    enabled = false;
                    deselect();
                }
            } else {
                // Nothing left over, so the screen closes at once.
                enabled = false;
                deselect();
            }
            return;
        }

        if (source == leftList) {
            // Left list events
            ItemSlot slot = (ItemSlot)leftList.getCursorItem();
            // The cursor item can be null, for example on an empty list; only the hint and detail
            // branches read it.
            ItemStack mutableItem = slot != null ? slot.getItem() : null;

            if (eventType == 1) {
                // Cursor selected an item: mark it for transfer
                ItemSlot confirmed = (ItemSlot)leftList.getValue();
                // Marks the chosen left item red and hides the left cursor before focus moves to
                // the right list.
                selectedItem = confirmed.getItem();
                confirmed.enabledColor = Theme.RED;
                leftList.cursorStyle = -1;
                showSelectHint();
            }
            // Back on the left list opens a popup that lists every left item together with
            // labels[2], and blanks the status text while it is up.
            if (eventType == 8) {
                // Cancel / back
                ItemList2 itemList = new ItemList2(26, 4, Theme.session);
                // An index of -1 leaves no row selected.
                itemList.setSelectedIndex(-1);
                itemList.autoScroll = false;
                int i = 0;
                while (i < leftItems.size()) {
                    itemList.addItem(new ItemSlot((ItemStack)leftItems.elementAt(i), TextUtil.scaleY(Theme.getLineHeight() * 24), Theme.defaultFont.getHeight()));
                    ++i;
                }
                itemList.show();
                TextLabel title = new TextLabel(labels[2]);
                LinearLayout2 layout = new LinearLayout2(new Object[]{itemList, title}, new int[]{TextUtil.scaleX(8), TextUtil.scaleX(8)}, 1, 1);
                layout.enabled = true;
                popupDialog = new ChoiceWindow(2);
                popupDialog.setListener((MenuListener) this);
                popupDialog.setRenderer(UiBuilder.defaultStyle);
                popupDialog.setAlpha(255);
                popupDialog.setContentWindow(layout);
                popupDialog.setOwner(this);
                popupDialog.delay = 1;
                Screen2.getInstance().setStatusText(0, "");
            }
            if (eventType == 2) {
                // Cursor moved: show context hint
                if (mutableItem != null && mutableItem.def instanceof EquipItem && ((EquipItem)mutableItem.def).type == KindTable.kindA) {
                    Screen2.getInstance().setStatusText(1, labels[0][2]);
                } else {
                    Screen2.getInstance().setStatusText(1, "");
                }
            }
            if (eventType == 9) {
                // Show item detail
                showItemDetail(mutableItem);
            }

        } else if (source == rightList) {
            // Right list events
            ItemSlot slot = (ItemSlot)rightList.getCursorItem();
            ItemStack mutableItem = slot != null ? slot.getItem() : null;

            if (eventType == 1) {
                // Cursor selected an item: check for slots (popup) or direct transfer
                ItemSlot confirmed = (ItemSlot)rightList.getValue();
                // Unusable slots ignore confirm. An item with slots asks first through a labels[5]
                // popup, while one without slots is swapped at once.
                if (confirmed.usable) {
                    if (confirmed.getItem().slots.length > 0) {
                        popupDialog = new ChoiceWindow(2);
                        popupDialog.setListener((MenuListener) this);
                        popupDialog.setRenderer(UiBuilder.defaultStyle);
                        popupDialog.setAlpha(255);
                        popupDialog.setLines(labels[5]);
                        popupDialog.setOwner(this);
                        popupDialog.delay = 0;
                        Screen2.getInstance().setStatusText(0, "");
                    } else {
                        transferItem();
                    }
                }
            }
            // Cancel unmarks the left item and hands focus back to the left list.
            if (eventType == 8) {
                // Cancel: revert left item color
                ((ItemSlot)leftList.getValue()).enabledColor = Theme.WHITE;
                rightList.cursorStyle = -1;
                resetLeftList();
            }
            if (eventType == 2) {
                // Cursor moved: show context hint
                if (mutableItem != null && mutableItem.def instanceof EquipItem && ((EquipItem)mutableItem.def).type == KindTable.kindA) {
                    // Same test as on the left list, but the hint text comes from MessageLog.
                    Screen2.getInstance().setStatusText(1, MessageLog.getMessage(390));
                } else {
                    Screen2.getInstance().setStatusText(1, "");
                }
            }
            if (eventType == 9) {
                // Show item detail
                showItemDetail(mutableItem);
            }

        } else if (source == popupDialog) {
            // Popup dialog result
            if (eventType == 1) {
                // Both popups report here. With index 0, child event 0 performs the swap and child
                // event 1 merges the vectors through ItemUtil2 and disables the screen; either way
                // the screen is then deselected. Any other index only restores the hint.
                if (popupDialog.getIndex() == 0) {
                    // Yes / No on item choice
                    if (childEventType == 0) {
                        // Accept: swap the items
                        transferItem();
                    } else if (childEventType == 1) {
                        // Cancel: merge and close
                        ItemUtil2.mergeVectors(rightItems, leftItems);
                        enabled = false;
                    }
                    deselect();
                } else {
                    updateStatusHint();
                }
            }

        } else if (source == subDialog) {
            // Sub-dialog events
            if (eventType == 5) {
                // Disposed and cleared on event 5 so showItemDetail can open a new dialog; event 9
                // only hides it.
                subDialog.dispose();
                subDialog = null;
            } else if (eventType == 9) {
                subDialog.hide();
            }
        }
    }

    // --- Gather participating units ---
    @Override
    public void show() {
        // Resets finished and rebuilds units and every per-unit array, so each show starts the bar
        // animation over.
        finished = false;
        super.show();

        // Slot 0 is always the player; the other slots are cleared so no unit from an earlier show
        // remains.
        units = new Creature[4];
        units[0] = Player.instance;
        int i;
        for (i = 1; i < units.length; ++i) {
            units[i] = null;
        }

        unitCount = 1;
        Vector creatures = player.getMembers();
        // Members are taken in list order. Idle or stunned members are skipped, and dead ones are
        // skipped on both sides of the pet check.
        if (creatures != null && creatures.size() > 0) {
            int j = 0;
            l1:
            while (j < creatures.size()) {
                Creature c = (Creature)creatures.elementAt(j);
                // Skip idle, stunned or dead creatures
                if (c.isIdle || c.isStunned) {
                    j++;
                    continue;
                }
                if (PetManager.instance.activePets.length > 0 && PetManager.instance.findActiveIndex(c.getTimestamp()) != -1) {
                    if (c.isDead) {
                        j++;
                        continue;
                    }
                } else if (c.isDead) {
                    j++;
                    continue;
                }
                // Skip if already in units array
                i = 0;
                // An identity check against all four slots keeps a member that is already in slot
                // 0, or listed twice, from appearing twice.
                boolean found = false;
                while (i < units.length) {
                    if (units[i] == c) {
                        found = true;
                        break;
                    }
                    ++i;
                }
                if (!found) {
                    units[unitCount] = c;
                    ++unitCount;
                    // Stops once all four slots are filled; any later members are not shown.
                    if (unitCount >= units.length) break l1;
                }
                j++;
            }
        }

        // Arrays are sized to unitCount, so units[k] and each array's [k] refer to the same drawn
        // row.
        levels = new int[unitCount];
        expPool = new int[unitCount];
        expGained = new int[unitCount];
        expStart = new int[unitCount];
        progress = new float[unitCount];
        bonusTimer = new int[unitCount];
        totalExp = new int[unitCount];
        attackStats = new int[unitCount];
        defenseStats = new int[unitCount];
        itemCounts = new int[unitCount];

        for (int x = 0; x < unitCount; x++) {
            Creature e = units[x];
            boolean hasExp = false;
            // Only the player and active pets get exp data; other members keep zeros in every
            // array.
            if (x == 0) {
                // Lead character
                totalExp[x] = ((Player)e).getMaxEnergy();
                attackStats[x] = ((Player)e).getBonusCap();
                defenseStats[x] = ((Player)e).getPowerBonus();
                itemCounts[x] = player.itemList.size();
                hasExp = true;
            } else if (PetManager.instance.activePets.length > 0 && PetManager.instance.findActiveIndex(e.getTimestamp()) != -1) {
                // Active pet
                totalExp[x] = player.memberExp[player.indexOfMember(e)];
                hasExp = true;
            }
            if (hasExp) {
                levels[x] = e.getBaseLevel();
                // expGained is read from getCurrentHealth and is treated as exp already inside the
                // current level.
                expGained[x] = e.getCurrentHealth();
                expStart[x] = 0;
                int reqExp = GameLoop.instance.getRequiredExp(levels[x], e.maxLevel, e.spawnDelay);
                // The bar starts at that share of the level: reqExp 200 and expGained 50 give
                // 144*50/200 = 36. If expGained is not below reqExp, the bar starts at 0.
                if (reqExp > e.getCurrentHealth()) {
                    progress[x] = (int)((long)barWidth * (long)expGained[x] / reqExp);
                }
                // The pool to animate: expGained 50 and totalExp 120 give 170, so against reqExp
                // 200 the bar climbs from 36 to 144*170/200 = 122.
                expPool[x] = expGained[x] + totalExp[x];
            }
        }

        // All flags start false, so every unit is animated again.
        maxedFlags = new boolean[unitCount];
        // updateFrame reads these once all bars finish.
        pendingItems = player.itemList;
    }

    // --- Main draw loop: background, units, borders ---
    @Override
    protected void paintContent(Graphics g) {
        // Every sprite and banner gets the current fade alpha so the whole screen fades together;
        // buttonBase goes back to 255 after the units are drawn.
        int baseAlpha = getFadeAlpha(255);
        for (int k = 0; k < sprites.length; ++k) {
            sprites[k].setAlpha(baseAlpha);
        }
        UiImages.buttonBase.setAlpha(baseAlpha);
        bottomBanner.setAlpha(baseAlpha);
        sideBanner.setAlpha(baseAlpha);

        // Top bar gradient
        g.setColor(Graphics.rgba(gradientColors[0], gradientColors[1], gradientColors[2], baseAlpha));
        g.fillRect(0, 0, Screen2.getWidth(), offsetY);

        // Bottom bar gradient
        g.setColor(Graphics.rgba(gradientColors[3], gradientColors[4], gradientColors[5], baseAlpha));
        // The top and bottom bars are each offsetY tall and fill the margins outside the scaled
        // 240-pixel content area.
        g.fillRect(0, Screen2.getHeight() - offsetY, Screen2.getWidth(), offsetY);

        // Bottom banner sprite
        g.drawImage(bottomBanner, 0, Screen2.getHeight() - offsetY - TextUtil.scaleX(230), Screen2.getWidth(), TextUtil.scaleX(230), 0, 0, 1, 230);

        // Side banner sprite (stretched)
        int sh = sideBanner.getWidth();
        // The side banner fills the gap between the top bar and the bottom banner: screen height
        // minus scaled 230 minus both bars. Its one-pixel-tall source is stretched to that height.
        int boxH = Screen2.getHeight() - TextUtil.scaleX(230) - offsetY * 2;
        g.drawImage(sideBanner, 0, offsetY, Screen2.getWidth(), boxH, 0, 0, sh, 1);

        // Header icon
        TextUtil.drawScaledImage(g, sprites[0], 0, offsetY + TextUtil.scaleX(2), TextUtil.scaleX(51), TextUtil.scaleX(8), 0, 4, 51, 8, 144, 112);

        // Draw all units
        UiImages.buttonBase.setAlpha(baseAlpha);
        // All four slots are visited, and the null slots past unitCount are skipped.
        for (int k = 0; k < units.length; k++) {
            if (units[k] != null) {
                drawUnit(k, baseAlpha, g);
            }
        }
        UiImages.buttonBase.setAlpha(255);

        // Exp bar sound trigger
        if (pointUpPending) {
            // Sound pacing: pointup plays, then two paints are skipped. The request is cleared
            // every paint, so only bars still filling keep it going.
            if (pointUpTimer <= 0) {
                SoundManager.instance.play("se_pointup1");
                pointUpTimer = 2;
            } else {
                pointUpTimer--;
            }
            pointUpPending = false;
        }

        // Border frame around the unit panel
        g.setColor(Graphics.rgba(91, 129, 133, baseAlpha));
        // Frame around the four-row unit panel, sized from panelWidth and the scaled 230 body
        // height.
        g.drawRect(offsetX - 1, bodyY - 1, panelWidth + 1, TextUtil.scaleX(230) - 2);

        // Row separators between units
        for (int k = 1; k <= 3; k++) {
            // Three separators at multiples of 57 scaled pixels, drawn whether or not those rows
            // hold a unit.
            int ly = bodyY + TextUtil.scaleX(k * 57) - 1;
            g.drawLine(offsetX, ly, offsetX + panelWidth, ly);
        }
    }

    // --- Game loop tick: fast-forward exp bars or proceed to next phase ---
    @Override
    protected void updateFrame() {
        // Does nothing until InputState reports ready. After that, in order: finish the bars, open
        // the item picker once, or close the screen if nothing dropped.
        if (!InputState.instance.isReady()) return;

        if (!allLevelsDone()) {
            // Fast-forward all exp bars
            int i = 0;
            while (i < unitCount) {
                // Calls advanceProgress until the unit's flag is set, which completes every
                // pending level-up within this one frame.
                while (!maxedFlags[i]) {
                    advanceProgress(i);
                }
                i++;
            }
        } else if (!itemsAdded && pendingItems.size() > 0) {
            // Show item picker
            itemsAdded = true;
            // itemsAdded lets this branch run once; each dropped item becomes a picker row.
            int i = 0;
            while (i < pendingItems.size()) {
                itemPicker.addItem(new ItemSlot(pendingItems.getItem(i), TextUtil.scaleY(Theme.getLineHeight() * 24), Theme.defaultFont.getHeight()));
                ++i;
            }
            itemPicker.show();
            SoundManager.instance.play("se_getitem");
        } else if (pendingItems.size() == 0 && !finished) {
            // Setting finished here keeps onChange's picker path from settling as well.
            finished = true;
            // Nothing dropped: the battle is paid out (exp and money) as the picker's close does.
            player.refresh();
            enabled = false;
            deselect();
        }
    }

    // --- Dispose all resources ---
    @Override
    public void dispose() {
        // Releases the picker and the two banners made in the constructor; sprites come from
        // UiImages.iconSets and are not released here.
        super.dispose();
        itemPicker.dispose();
        bottomBanner.release();
        bottomBanner = null;
        sideBanner.release();
        sideBanner = null;
    }

    // --- Constructor ---
    public CraftScreen2(Battle2 plr) {
        // Final fields with initializers, such as panelWidth, are already set at this point.
        // offsetY centers a scaled 240-pixel area vertically: with height 320 and scaleX(240) at
        // 240, it is 40.
        offsetY = (Screen2.getHeight() - TextUtil.scaleX(240)) / 2;
        offsetX = (Screen2.getWidth() - panelWidth) / 2;
        // bodyY is the top of the scaled 230-pixel unit panel just above the bottom bar; with the
        // numbers above it is 320 - 40 - 230 + 1 = 51.
        bodyY = Screen2.getHeight() - offsetY - TextUtil.scaleX(230) + 1;
        subDialog = null;
        player = plr;
        drawEvenIfCovered = true;
        initLayout();
        setDelay(500);
        setPadding(6, 0, 6, 0);

        // A 230-pixel gradient built from both color triplets; paintContent takes one source
        // column of it and stretches it across the screen.
        bottomBanner = TextUtil.createSprite(230, gradientColors[0], gradientColors[1], gradientColors[2], gradientColors[3], gradientColors[4], gradientColors[5]);
        sideBanner = TextUtil.createBar(Screen2.getWidth(), 30, 50, 82, 50, 99, 103);
        sprites = UiImages.iconSets[3];
        labels = ViewStrings.getStrings(5);

        TextLabel headerLabel = new TextLabel(labels[1][0]);
        headerLabel.align = 96;
        Button2 closeBtn = new Button2(0, 0, Theme.getLineHeight() * 24, 0, Theme.MOSS, 1);
        LinearLayout2 titleLayout = new LinearLayout2(new Object[]{headerLabel, closeBtn}, null, 1, 1);

        // The drop picker. updateFrame fills and shows it later, and its confirm reaches onChange
        // as event 5.
        itemPicker = new ItemList2(24, 4, UiBuilder.defaultStyle);
        itemPicker.setAlpha(255);
        itemPicker.setListener(this);
        // marginLeft is widened by the title layout's height plus 6 before layout(), and the width
        // and height computed there are used to center the picker below.
        itemPicker.marginLeft += titleLayout.getHeight() + TextUtil.scaleX(6);
        itemPicker.layout();
        itemPicker.scrollBar = titleLayout;
        itemPicker.gap = -(titleLayout.getHeight() + TextUtil.scaleX(4));
        itemPicker.setPosition((Screen2.getWidth() - itemPicker.width) / 2, (Screen2.getHeight() - itemPicker.height) / 2);
        itemPicker.setPadding(5, 0, 5, 0);
        addChild(itemPicker);
    }
}
