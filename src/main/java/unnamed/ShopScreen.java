/*
 * Runs either a buy screen (mode 0, with items and prices from a Shop) or a sell screen (mode 1,
 * with the tradeable items in the player's bag) over a SelectionList. Each row stores the item's
 * chosen count, its stack limit or owned count, and its price in the frame indices of
 * AnimatedSprite cells. handleCursor runs from draw on every frame; it reads the input delta and
 * changes the chosen count on the cursor row, checking bag space and funds in buy mode. Submitting
 * opens purchaseDialog with a summary, and confirming it commits through PlayerData, rebuilds the
 * rows and clears the selection. In buy mode, the rows are built only after draw sees
 * Shop.flushItems succeed.
 */
package unnamed;

/**
 * 商店/售卖窗口，支持数量选择、提示文本和购买确认。
 */
public class ShopScreen extends ActionWidget implements CursorListener {

    /**
     * Loaded from ui/txt/item_shop.msg. Labels 1 to 3 caption the footer, and label 0 is the
     * over-cap warning, filled in with 999999999.
     */
    protected StringTable messages;
    private SelectionList itemList;
    /**
     * Confirmation window that shows the purchaseRequest summary; confirming option 0 commits the
     * trade in onChange.
     */
    private ChoiceWindow purchaseDialog;
    /**
     * Shared notice box for the out-of-space, funds and threshold messages. Its delay is set to 1
     * only for the sell cap warning, which lets onChange tell that warning apart.
     */
    private ChoiceWindow messageBox;
    private ItemListPanel purchaseRequest;
    /**
     * Shown over the list while buy-mode shop data loads; draw hides it once flushItems succeeds.
     */
    private ChoiceWindow confirmDialog;
    /**
     * The last text that drawText wrapped, so wrapping is redone only when the text changes.
     */
    private String cachedText;
    private int selectedCount;
    /**
     * Total price of the chosen counts. draw shows it in the footer, and onChange passes it to the
     * confirmation summary.
     */
    private int selectedTotal;
    /**
     * Left edge of the horizontally centered list; draw reuses it to place the header and footer.
     */
    private int originX;
    private int originY;
    private Bitmap2[] sprites;
    /**
     * Strings from ViewStrings set 14. Rows 2 and 3 hold the notices used by handleCursor, and row
     * 3 is indexed by priceMode.
     */
    private String[][] labels;
    private String[] wrappedLines = new String[2];
    private ItemDef selectedItem = null;
    /**
     * Item under the cursor, shown in the description area; it is null once rebuildItems finds no
     * rows.
     */
    private ItemDef hoveredItem = null;
    /**
     * Set by show in buy mode; draw builds the rows once the shop data is flushed, then clears it.
     */
    private boolean pendingRefresh = false;
    private Shop shopData;
    // 0：购买，1：出售
    private int mode;

    /**
     * Buy mode: rows come from the given shop's items after show and the flush in draw.
     */
    public ShopScreen(Shop shop, String helpText) {
        shopData = shop;
        mode = 0;
        loadScreen(helpText);
    }

    /**
     * Sell mode: rows come from the player's bag, and a fresh Shop supplies priceMode and the
     * other shopData reads.
     */
    public ShopScreen(String helpText) {
        shopData = new Shop();
        mode = 1;
        loadScreen(helpText);
    }

    /**
     * Sums price (cell 4) times chosen count (cell 1) over all rows. In buy mode the excluded row
     * is skipped, so callers can add that row's new count themselves; for example, rows at price
     * 10 with count 2 and price 5 with count 3, with the second excluded, give 20. In sell mode
     * every row is counted, including the excluded one.
     */
    private int sumCost(LinearLayout2 excluded) {
        int total;
        if (mode == 1) {
            total = 0;
            for (int r = 0; r < this.itemList.getItemCount(); r++) {
                LinearLayout2 row = (LinearLayout2) this.itemList.getItem(r);
                int price = ((AnimatedSprite) row.getItem(4)).getFrameIndex();
                total += ((AnimatedSprite) row.getItem(1)).getFrameIndex() * price;
            }
        } else if (mode == 0) {
            total = 0;
            for (int r = 0; r < this.itemList.getItemCount(); r++) {
                LinearLayout2 row = (LinearLayout2) this.itemList.getItem(r);
                if (row.equals(excluded)) {
                    continue;
                }
                int price = ((AnimatedSprite) row.getItem(4)).getFrameIndex();
                total += ((AnimatedSprite) row.getItem(1)).getFrameIndex() * price;
            }
        } else {
            total = 0;
        }
        return total;
    }

    private void loadScreen(String helpText) {
        GameLoop.runGc();
        // Icon set 12 must be loaded before getIconSet reads it; dispose unloads it again.
        UiImages.loadIconSet(12);
        sprites = UiImages.getIconSet(12);
        labels = ViewStrings.getStrings(14);
        messages = TextUtil.loadConfig("ui/txt/item_shop.msg", ResourceLoader.getInstance());
        TextLabel titleLabel = new TextLabel(helpText);
        renderer = new EquipFrame(titleLabel, Theme.defaultFont.getHeight());
        renderer.applyBounds(this);
        drawEvenIfCovered = true;
        layout();
        setHeight(300);
        setBounds(6, 0, 6, 0);
        SpriteCache.loadTileSheets();
        PanelBorder border = new PanelBorder();
        purchaseDialog = new ChoiceWindow(2);
        purchaseDialog.setAlpha(255);
        purchaseDialog.setBorder(border);
        // Both purchaseDialog and messageBox report to onChange, which tells them apart by source.
        purchaseDialog.addListener(this);
        purchaseDialog.forceSubmit = true;
        purchaseRequest = new ItemListPanel(purchaseDialog);
        messageBox = GameLoop.getModuleCache().createChoiceWindow();
        messageBox.setBorder(UiBuilder.defaultStyle);
        messageBox.setDimBackground(true);
        messageBox.addListener(this);
        confirmDialog = new ChoiceWindow(0, labels[1][0]);
        confirmDialog.setAlpha(255);
        confirmDialog.setBorder(border);
        confirmDialog.inputLocked = true;
        confirmDialog.animated = true;
        confirmDialog.setDimBackground(true);
        // Nine visible rows with a scroll bar; ShopGridRenderer paints the grid lines and cursor
        // arrows.
        itemList = new SelectionList(9, 0, new ScrollBarRenderer(), 4);
        itemList.listener = new ShopGridRenderer();
        itemList.setBounds(-1, 0, -1, 0);
        itemList.addListener(this);
        itemList.drawEvenIfCovered = true;
        itemList.skipSound = true;
        itemList.setLayout(9, TextUtil.scaleX(217), TextUtil.scaleX(14));
        // Centers the list horizontally. For example, a 240-wide screen and a 217-wide list give
        // (240-217)/2 = 11 with integer division.
        originX = (Screen2.getScreenWidth() - itemList.getWidth()) / 2;
        originY = marginLeft + TextUtil.scaleX(7);
        itemList.setPosition(originX, originY);
        addChild(itemList);
    }

    private void drawText(String text, int x, int y, Graphics g, int alpha) {
        if (text == null || text.length() <= 0) return;
        // cachedText starts null and empty text has already returned, so the first call always
        // wraps, and the two null placeholders in wrappedLines are never drawn.
        if (!text.equals(this.cachedText)) {
            this.cachedText = text;
            wrappedLines = TextUtil.wrapText(text, Theme.getLineHeight() * 36, true);
        }
        g.setColor(Theme.getWhiteWithAlpha(alpha));
        for (int i = 0; i < wrappedLines.length; i++) {
            // Lines step down one font height, and adding the ascent turns the top y into a
            // baseline.
            g.drawString(wrappedLines[i], x, Theme.defaultFont.getHeight() * i + y + Theme.defaultFont.getAscent());
        }
    }

    /**
     * In buy mode, builds the whole list's items and counts with this row replaced by item and
     * newCount, then asks the bag whether everything fits together. Sell mode always allows the
     * change.
     */
    private boolean canSetCount(LinearLayout2 row, ItemDef item, int newCount) {
        if (mode == 0) {
            ItemDef[] items = new ItemDef[this.itemList.getItemCount()];
            int[] counts = new int[this.itemList.getItemCount()];
            for (int i = 0; i < this.itemList.getItemCount(); i++) {
                LinearLayout2 other = (LinearLayout2) this.itemList.getItem(i);
                int otherCount = ((AnimatedSprite) other.getItem(1)).getFrameIndex();
                ItemDef otherItem = ((ItemSlot) other.getItem(0)).getSource();
                if (other.equals(row)) {
                    items[i] = item;
                    counts[i] = newCount;
                } else {
                    items[i] = otherItem;
                    counts[i] = otherCount;
                }
            }
            if (!PlayerData.instance.container.canFitAll(items, counts)) {
                return false;
            }
        }
        return true;
    }

    private void rebuildItems() {
        // Saved so the cursor can be restored, clamped, after the rows are replaced.
        int prevCursor = this.itemList.getCursorIndex();
        ItemDef[] defs;
        int[] counts;
        ItemStack[] slots;
        int total;
        if (mode == 0) {
            // Buy mode: each shop entry's price goes into counts, which becomes the price cell of
            // its row.
            total = shopData.count;
            defs = new ItemDef[total];
            counts = new int[total];
            for (int j = 0; j < total; j++) {
                defs[j] = shopData.getItem(j);
                counts[j] = shopData.getPrice(j);
            }
            slots = null;
        } else {
            // Sell mode keeps tradeable items that are kind 6 or not an EquipItem, using each
            // item's value as its price. Kept entries are packed into temporary arrays, then
            // copied into arrays of the exact size.
            ItemBag bag = PlayerData.instance.container;
            int bagSize = bag.size();
            ItemStack[] tmpSlots = new ItemStack[bagSize];
            int[] tmpCounts = new int[bagSize];
            total = 0;
            for (int j = 0; j < bagSize; j++) {
                ItemStack slot = bag.getItem(j);
                if (slot.def.isTradeable() && (KindTable.kindOf(slot.def) == 6 || !(slot.def instanceof EquipItem))) {
                    tmpSlots[total] = slot;
                    tmpCounts[total] = slot.def.value;
                    total++;
                }
            }
            slots = new ItemStack[total];
            counts = new int[total];
            System.arraycopy(tmpSlots, 0, slots, 0, total);
            System.arraycopy(tmpCounts, 0, counts, 0, total);
            defs = null;
        }
        LinearLayout2[] rows = new LinearLayout2[total];
        // frameB's source offset depends on priceMode: 10 when it is 1, otherwise 0.
        int costIconX = shopData.priceMode == 1 ? 10 : 0;
        int[] widths = {TextUtil.scaleX(5), TextUtil.scaleX(1), TextUtil.scaleX(1), TextUtil.scaleX(6), TextUtil.scaleX(2)};
        Border frameA = DigitRenderer.createFrame(4);
        Border frameB = new Border(sprites[1], 0, 0, 6, 10, 26, costIconX, 6, 10, 32, 20);
        for (int i = 0; i < total; i++) {
            ItemSlot slotOpt = null;
            if (defs != null) {
                slotOpt = new ItemSlot(defs[i], TextUtil.scaleX(108), TextUtil.scaleX(12), 1);
            } else if (slots != null) {
                slotOpt = new ItemSlot(slots[i], TextUtil.scaleX(108), TextUtil.scaleX(12));
            }
            if (slotOpt != null) {
                slotOpt.active3 = false;
                slotOpt.showCount = false;
            }
            // Row cells used throughout this class: 0 item slot, 1 chosen count starting at 0, 2
            // frame, 3 stack limit (buy) or owned count (sell), 4 price, 5 price frame. Each
            // number is held in a frame index.
            AnimatedSprite markerSprite = new AnimatedSprite(2, 4);
            AnimatedSprite sprite = new AnimatedSprite(2, 4, 1);
            if (defs != null) {
                sprite.setFrameIndex(defs[i].stackLimit);
            } else if (slots != null) {
                sprite.setFrameIndex(slots[i].getCount());
            }
            AnimatedSprite countSprite = new AnimatedSprite(10, 4);
            countSprite.setFrameIndex(counts[i]);
            Object[] cells = {slotOpt, markerSprite, frameA, sprite, countSprite, frameB};
            rows[i] = new LinearLayout2(cells, widths);
            rows[i].marginLeft = TextUtil.scaleX(1);
            rows[i].marginTop = 1;
            rows[i].marginBottom = TextUtil.scaleX(2);
            rows[i].measure();
        }
        this.itemList.setItems(rows);
        this.itemList.setLayout(9, TextUtil.scaleX(217), TextUtil.scaleX(14));
        int rowCount = this.itemList.getItemCount();
        // Clamps the cursor to the new rows. For example, cursor 11 becomes 9 after selling down
        // to 10 rows, and with no rows it becomes -1.
        if (prevCursor < 0) {
            prevCursor = 0;
        } else if (prevCursor >= rowCount) {
            prevCursor = rowCount - 1;
        }
        this.itemList.setCursor(prevCursor);
        // Clearing hoveredItem with no rows makes draw skip the description panel, which reads the
        // cursor row.
        if (total == 0) {
            hoveredItem = null;
        }
    }

    private void handleCursor() {
        int dy = InputState.instance.getDelta();
        // Returns when there is no vertical delta, the list is empty, or a dialog or notice is
        // open, so counts cannot change behind a window.
        if (dy == 0 || this.itemList.getItemCount() <= 0) return;
        if (purchaseDialog.active || messageBox.active) {
            return;
        }
        LinearLayout2 row = (LinearLayout2) this.itemList.getCursorItem();
        ItemDef item = ((ItemSlot) row.getItem(0)).getSource();
        int price = ((AnimatedSprite) row.getItem(4)).getFrameIndex();
        int current = ((AnimatedSprite) row.getItem(1)).getFrameIndex();
        int stackLimit = ((AnimatedSprite) row.getItem(3)).getFrameIndex();
        // Items flagged by isThreshold get a notice. current is left unchanged, and the code below
        // applies it again.
        if (PlayerData.isThreshold(item.id) != 0) {
            messageBox.delay = 0;
            messageBox.setButtonMode(0);
            messageBox.setLine(labels[2][1]);
            messageBox.setOwner(this.itemList);
        } else if (current == 0 && dy < 0) {
            if (mode == 0) {
                int maxAffordable;
                if (price == 0) {
                    maxAffordable = 99;
                } else {
                    maxAffordable = (PlayerData.instance.getLevel(shopData.priceMode) - sumCost(row)) / price;
                }
                if (stackLimit <= maxAffordable || maxAffordable == 0) {
                    maxAffordable = stackLimit;
                }
                // Lowers the count until the whole list fits in the bag.
                for (current = maxAffordable; current >= 0 && !this.canSetCount(row, item, current); current--) {
                }
                // A result of 0 means no more fits, so the out-of-space notice is shown.
                if (dy < 0 && current == 0) {
                    messageBox.delay = 0;
                    messageBox.setButtonMode(0);
                    messageBox.setLine(labels[2][0]);
                    messageBox.setOwner(this.itemList);
                }
            } else {
                current = stackLimit;
            }
        } else if (current == stackLimit && dy > 0 && mode == 1) {
            current = 0;
        } else if (current != stackLimit && current != (price == 0 ? 99 : (PlayerData.instance.getLevel(shopData.priceMode) - sumCost(row)) / price) || dy <= 0 || mode != 0) {
            current += dy;
        } else if (sumCost(row) + (current + 1) * price > PlayerData.instance.getLevel(shopData.priceMode) && current == 0) {
            messageBox.delay = 0;
            messageBox.setButtonMode(0);
            messageBox.setLine(labels[3][shopData.priceMode]);
            messageBox.setOwner(this.itemList);
        } else {
            current = 0;
        }
        // A step outside 0..stackLimit is dropped silently; for example, count 8 with dy 3 and
        // limit 10 gives 11.
        if (current < 0 || current > stackLimit) return;
        if (mode == 0) {
            if (!canSetCount(row, item, current)) {
                messageBox.delay = 0;
                messageBox.setButtonMode(0);
                messageBox.setLine(labels[2][0]);
                messageBox.setOwner(this.itemList);
            } else {
                // sumCost leaves this row out, so adding price*current gives the new total.
                int nextTotal = sumCost(row) + price * current;
                if (nextTotal > PlayerData.instance.getLevel(shopData.priceMode)) {
                    messageBox.delay = 0;
                    messageBox.setButtonMode(0);
                    messageBox.setLine(labels[3][shopData.priceMode]);
                    messageBox.setOwner(this.itemList);
                } else {
                    SoundManager.instance.play("se_cursor2");
                    selectedItem = item;
                    selectedCount = current;
                    selectedTotal = nextTotal;
                    ((AnimatedSprite) row.getItem(1)).setFrameIndex(current);
                }
            }
        } else {
            if (mode != 1) return;
            SoundManager.instance.play("se_cursor2");
            ((AnimatedSprite) row.getItem(1)).setFrameIndex(current);
            // Computed after the row is updated, because sell-mode sumCost includes this row.
            selectedTotal = sumCost(row);
        }
    }

    private void commitSell() {
        if (mode == 1) {
            // Rows with a count are packed into the front of the arrays, each delta being price
            // times count; changed tells updateSlots how many entries are filled.
            int[] deltaCounts = new int[this.itemList.getItemCount()];
            ItemStack[] sellItems = new ItemStack[this.itemList.getItemCount()];
            int[] sellCounts = new int[this.itemList.getItemCount()];
            int changed = 0;
            for (int i = 0; i < this.itemList.getItemCount(); i++) {
                LinearLayout2 row = (LinearLayout2) this.itemList.getItem(i);
                ItemStack stack = ((ItemSlot) row.getItem(0)).getItem();
                int price = ((AnimatedSprite) row.getItem(4)).getFrameIndex();
                int sellCount = ((AnimatedSprite) row.getItem(1)).getFrameIndex();
                if (sellCount > 0) {
                    deltaCounts[changed] = price * sellCount;
                    sellItems[changed] = stack;
                    sellCounts[changed] = sellCount;
                    changed++;
                }
            }
            PlayerData.instance.updateSlots(deltaCounts, sellItems, sellCounts, changed);
            // Rebuilds from the bag, so the rows reflect it after updateSlots, with every chosen
            // count back at 0.
            rebuildItems();
        }
    }

    private void commitBuy() {
        if (mode == 0) {
            for (int i = 0; i < this.itemList.getItemCount(); i++) {
                LinearLayout2 row = (LinearLayout2) this.itemList.getItem(i);
                ItemDef item = ((ItemSlot) row.getItem(0)).getSource();
                int price = ((AnimatedSprite) row.getItem(4)).getFrameIndex();
                int buyCount = ((AnimatedSprite) row.getItem(1)).getFrameIndex();
                if (buyCount > 0) {
                    // Each chosen row is traded separately, charged price times count in the
                    // shop's priceMode.
                    PlayerData.instance.tradeItem(price * buyCount, item, buyCount, shopData.priceMode);
                }
            }
            // The new rows start with chosen counts of 0.
            rebuildItems();
        }
    }

    /**
     * Only buy mode sums the chosen counts; onChange uses the sum to skip the summary when nothing
     * is chosen.
     */
    private int countItems() {
        int total;
        if (mode == 0) {
            total = 0;
            for (int i = 0; i < itemList.getItemCount(); i++) {
                LinearLayout2 row = (LinearLayout2) itemList.getItem(i);
                total += ((AnimatedSprite) row.getItem(1)).getFrameIndex();
            }
        } else {
            total = 0;
        }
        return total;
    }

    /**
     * Resets the tracked totals and every row's chosen count. After a commit, the rebuilt rows
     * already start at 0, so this mainly clears selectedItem, selectedCount and selectedTotal.
     */
    private void clearSelection() {
        if (itemList != null) {
            selectedItem = null;
            selectedCount = 0;
            selectedTotal = 0;
            for (int i = 0; i < itemList.getItemCount(); i++) {
                LinearLayout2 row = (LinearLayout2) this.itemList.getItem(i);
                ((AnimatedSprite) row.getItem(1)).setFrameIndex(0);
            }
        }
    }

    @Override
    public void onChange(Component src, int index, int value) {
        if (src == this.itemList) {
            // From the list, index 2 follows cursor moves, 4 closes the screen and 1 submits.
            if (index == 2) {
                if (this.itemList.getItemCount() > 0) {
                    LinearLayout2 row = (LinearLayout2) this.itemList.getCursorItem();
                    hoveredItem = ((ItemSlot) row.getItem(0)).getSource();
                } else {
                    hoveredItem = null;
                }
            } else if (index == 4) {
                hide();
            } else if (index == 1) {
                // A buy submit needs at least one chosen item. The names and counts of the chosen
                // rows are packed and passed, with the total and priceMode, to the summary.
                if (mode == 0 && this.countItems() > 0) {
                    SoundManager.instance.play("se_submit2");
                    int rows = this.itemList.getItemCount();
                    String[] names = new String[rows];
                    int[] amounts = new int[rows];
                    int kept = 0;
                    for (int i = 0; i < rows; i++) {
                        LinearLayout2 row = (LinearLayout2) this.itemList.getItem(i);
                        int count = ((AnimatedSprite) row.getItem(1)).getFrameIndex();
                        if (count > 0) {
                            names[kept] = ((ItemSlot) row.getItem(0)).getSource().name;
                            amounts[kept] = count;
                            kept++;
                        }
                    }
                    if (kept > 0) {
                        String[] keptNames = new String[kept];
                        int[] keptAmounts = new int[kept];
                        System.arraycopy(names, 0, keptNames, 0, kept);
                        System.arraycopy(amounts, 0, keptAmounts, 0, kept);
                        purchaseRequest.setEntries(0, keptNames, keptAmounts, selectedTotal, shopData.priceMode);
                        purchaseDialog.setContentWindow(purchaseRequest);
                        purchaseDialog.setCursorStyle(1);
                        purchaseDialog.setOwner(this);
                    }
                } else if (mode == 1) {
                    // A sell submit plays the sound even when nothing is chosen, but opens a
                    // window only when some row has a count.
                    SoundManager.instance.play("se_submit2");
                    int rows = this.itemList.getItemCount();
                    String[] names = new String[rows];
                    int[] amounts = new int[rows];
                    int kept = 0;
                    for (int i = 0; i < rows; i++) {
                        LinearLayout2 row = (LinearLayout2) this.itemList.getItem(i);
                        int count = ((AnimatedSprite) row.getItem(1)).getFrameIndex();
                        if (count > 0) {
                            names[kept] = ((ItemSlot) row.getItem(0)).getSource().name;
                            amounts[kept] = count;
                            kept++;
                        }
                    }
                    if (kept > 0) {
                        String[] keptNames = new String[kept];
                        int[] keptAmounts = new int[kept];
                        System.arraycopy(names, 0, keptNames, 0, kept);
                        System.arraycopy(amounts, 0, keptAmounts, 0, kept);
                        purchaseRequest.setEntries(1, keptNames, keptAmounts, selectedTotal, shopData.priceMode);
                        purchaseDialog.setContentWindow(purchaseRequest);
                        purchaseDialog.setCursorStyle(1);
                        // The sum is computed as a long so that points plus total cannot wrap
                        // before it is compared with the 999999999 cap. Over the cap, a warning
                        // with delay 1 is shown first, and confirming it opens purchaseDialog in
                        // the last branch below.
                        if ((long) PlayerData.instance.getPoints() + selectedTotal > 999999999L) {
                            messageBox.delay = 1;
                            messageBox.setButtonMode(2);
                            messageBox.setLine(ArrayUtil.format(messages.getLabel(0), new String[] { "$1", String.valueOf(999999999) }));
                            messageBox.setOwner(this.itemList);
                        } else {
                            purchaseDialog.setOwner(this);
                        }
                    }
                }
            }
        } else if (src == purchaseDialog) {
            if (index == 1 && purchaseDialog.getIndex() == 0) {
                if (mode == 0) {
                    // The commit reads the chosen counts, so it must run before clearSelection.
                    commitBuy();
                    clearSelection();
                } else if (mode == 1) {
                    commitSell();
                    clearSelection();
                }
                SoundManager.instance.play("se_itembuy");
            }
        } else if (src == messageBox && index == 1 && messageBox.delay == 1 && messageBox.getIndex() == 0) {
            purchaseDialog.setOwner(this);
        }
    }

    @Override
    public void show() {
        super.show();
        this.itemList.show();
        // Buy mode asks shopData to rebuild its table and keeps confirmDialog over the list until
        // draw sees the data flushed. Sell mode reads the bag at once.
        if (mode == 0) {
            pendingRefresh = true;
            confirmDialog.setOwner(this.itemList);
            shopData.rebuildTable(0);
        } else {
            rebuildItems();
        }
    }

    @Override
    protected void draw(Graphics g) {
        // Polled on every frame. Once flushItems returns true, the rows are built, confirmDialog
        // is hidden, and clearing the flag stops further rebuilds.
        if (pendingRefresh && shopData.flushItems()) {
            TextUtil.setScreenTexts(labels[0][0], "");
            pendingRefresh = false;
            this.rebuildItems();
            this.confirmDialog.hide();
        }
        // The fade alpha goes to every shared sprite, and buttonBase is set back to 255 at the
        // end.
        int alpha = this.computeAlpha(255);
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].setAlpha(alpha);
        }
        UiImages.buttonBase.setAlpha(alpha);
        this.setAlpha(alpha);
        renderer.paint(this, g);
        g.translate(itemList.posX, originY);
        // Column headers come from sprites[2], with the source row chosen by mode and, in buy
        // mode, by priceMode.
        TextUtil.drawScaledImageAt(g, sprites[2], 53, 1, 16, 10, 0, 0, 16, 10, 34, 70);
        if (mode == 0) {
            TextUtil.drawScaledImageAt(g, sprites[2], 125, 1, 26, 10, 0, 10, 26, 10, 34, 70);
            if (shopData.priceMode == 0) {
                TextUtil.drawScaledImageAt(g, sprites[2], 178, 1, 34, 10, 0, 30, 34, 10, 34, 70);
            } else if (shopData.priceMode == 1) {
                TextUtil.drawScaledImageAt(g, sprites[2], 178, 1, 34, 10, 0, 60, 34, 10, 34, 70);
            }
        } else {
            TextUtil.drawScaledImageAt(g, sprites[2], 126, 1, 26, 10, 0, 20, 26, 10, 34, 70);
            TextUtil.drawScaledImageAt(g, sprites[2], 178, 1, 34, 10, 0, 40, 34, 10, 34, 70);
        }
        itemList.setAlpha(alpha);
        // Count changes are handled inside draw, at most once per frame.
        this.handleCursor();
        g.translate(originX + TextUtil.scaleX(2), originY + itemList.getHeight() + TextUtil.scaleX(26 - 25));
        // Left footer: the balance for priceMode 0 (points) or 1 (bonus), and below it how many of
        // the hovered item the bag holds.
        if (shopData.priceMode == 0) {
            TextUtil.drawText(g, messages.getLabel(1), 0, 10);
            DigitRenderer.drawNumberAt(PlayerData.instance.getPoints(), TextUtil.scaleX(95), TextUtil.scaleX(10), 4, g);
            TextUtil.drawScaledImageAt(g, sprites[1], 98, 1, 5, 10, 26, 0, 5, 10, 32, 20);
        } else if (shopData.priceMode == 1) {
            TextUtil.drawText(g, messages.getLabel(3), 0, 10);
            DigitRenderer.drawNumberAt(PlayerData.instance.getBonus(), TextUtil.scaleX(95), TextUtil.scaleX(10), 4, g);
            TextUtil.drawScaledImageAt(g, sprites[1], 98, 1, 6, 10, 26, 10, 6, 10, 32, 20);
        }
        ItemBag bag = PlayerData.instance.container;
        TextUtil.drawText(g, messages.getLabel(2), 0, 22);
        if (hoveredItem != null && bag != null) {
            DigitRenderer.drawNumberAt(bag.countOf(hoveredItem), TextUtil.scaleX(95), TextUtil.scaleX(22), 4, g);
        }
        // Right footer: the total of the chosen counts with its currency icon.
        g.translate(itemList.getWidth() - TextUtil.scaleX(124) + originX, originY + itemList.getHeight());
        TextUtil.drawScaledImageAt(g, sprites[0], 0, 0, 40, 25, 0, 0, 40, 25, 71, 25);
        TextUtil.drawScaledImageAt(g, sprites[0], 117, 0, 7, 25, 47, 0, 7, 25, 71, 25);
        TextUtil.drawScaledImageAt(g, sprites[0], 40, 23, 77, 2, 40, 23, 1, 2, 71, 25);
        TextUtil.drawScaledImageAt(g, sprites[2], 32, 3, 17, 10, 0, 50, 17, 10, 34, 70);
        DigitRenderer.drawNumberAt(selectedTotal, TextUtil.scaleX(110), TextUtil.scaleX(11), 4, g);
        if (shopData.priceMode == 0) {
            TextUtil.drawScaledImageAt(g, sprites[1], 112, 2, 5, 10, 26, 0, 5, 10, 32, 20);
        } else if (shopData.priceMode == 1) {
            TextUtil.drawScaledImageAt(g, sprites[1], 112, 2, 6, 10, 26, 10, 6, 10, 32, 20);
        }
        g.translate(originX, originY + itemList.getHeight() + TextUtil.scaleX(25));
        // Drawn only while an item is hovered. It reads the cursor row, relying on rebuildItems
        // clearing hoveredItem when there are no rows.
        if (hoveredItem != null) {
            TextUtil.drawTextLine(g, KindTable.kinds[KindTable.kindOf(hoveredItem)], 5, 3);
            this.drawText(hoveredItem.options, TextUtil.scaleX(5), TextUtil.scaleX(18), g, alpha);
            LinearLayout2 row = (LinearLayout2) itemList.getCursorItem();
            ItemStack slot = ((ItemSlot) row.getItem(0)).getItem();
            if (slot != null && slot.def instanceof ItemSlot3) {
                ItemSlot3 zenni = (ItemSlot3) slot.def;
                if (zenni.slot >= 0) {
                    // Shows the stack's own index when it is 0 or more, otherwise the definition's
                    // slot.
                    String msg = ArrayUtil.format(MessageLog.getMessage(465), "$1", slot.index < 0 ? zenni.slot : slot.index);
                    g.drawString(msg, TextUtil.scaleX(40), TextUtil.scaleX(3) + Theme.defaultFont.getAscent());
                }
            }
        }
        // Frame lines and corner pieces around the description area.
        int right = itemList.getWidth() - TextUtil.scaleX(1);
        g.setColor(Theme.getSageWithAlpha(alpha));
        g.drawLine(0, 0, TextUtil.scaleX(103 - 1) + TextUtil.scaleX(1), 0);
        g.drawLine(0, 0, 0, TextUtil.scaleX(44 - 1));
        g.drawLine(TextUtil.scaleX(120), TextUtil.scaleX(10), right, TextUtil.scaleX(10));
        g.drawLine(TextUtil.scaleX(0), TextUtil.scaleX(43), TextUtil.scaleX(1) + right, TextUtil.scaleX(43));
        g.drawLine(right, TextUtil.scaleX(10), right, TextUtil.scaleX(43));
        TextUtil.drawScaledImage(g, sprites[0], TextUtil.scaleX(103), TextUtil.scaleX(0), TextUtil.scaleX(17), TextUtil.scaleX(11), 54, 0, 17, 11, 71, 25);
        TextUtil.drawScaledImage(g, sprites[3], right - TextUtil.scaleX(11), TextUtil.scaleX(11), TextUtil.scaleX(11), TextUtil.scaleX(32), 0, 0, 11, 32, 11, 32);
        g.translate(0, 0);
        UiImages.buttonBase.setAlpha(255);
    }

    @Override
    public void dispose() {
        // Releases what loadScreen acquired: the tiles, the three windows and icon set 12.
        super.dispose();
        SpriteCache.unloadTiles();
        purchaseDialog.dispose();
        messageBox.dispose();
        confirmDialog.dispose();
        UiImages.unloadIconSet(12);
        GameLoop.runGc();
    }
}
