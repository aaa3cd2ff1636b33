/*
 * Runs an equipment shop that buys from a Shop catalog or sells tradeable equipment from the
 * player's bag. setup loads strings, icon sets, the frame, the dialogs and a tabbed ArrowSelector.
 * populate fills the list for one tab, and updateSelection derives selected, selectedItem, price,
 * statsA and descLines from the cursor row, which onChange and draw then read. onChange routes
 * events from the list, the confirmation dialog, the message box and the description popup. draw
 * polls the Shop's asynchronous work started by show (catalog refresh) or by action 9 (the pending
 * item), then paints the frame, an eased model preview, currency, price, stat grid and details.
 */
package unnamed;

// Equipment purchase / sale screen. mode 0 = buy, mode 1 = sell.
public class EquipShopScreen extends BaseScreen implements MenuListener {

    protected StringTable shopText;

    // sprites of icon set 13
    private Bitmap2[] sprites;
    private String[][] messages;

    // player shown in the equipment preview
    private Creature scene;

    // item list with category tabs
    private ArrowSelector itemList;
    // confirmation dialog
    private ChoiceWindow confirmMenu;
    // generic notification dialog
    private ChoiceWindow messageBox;
    // content of the confirmation dialog (item / price / currency)
    private ItemListPanel buyRequest;
    // wait dialog shown while the shop data is pending
    private ChoiceWindow cursor;

    private String[] titles;
    private int[] itemIds;
    private int listX;
    private int listY;

    /**
     * In sell mode this is a fresh Shop; its priceMode still selects the currency icons and the
     * value passed to confirmation entries.
     */
    private Shop playerData = null;      // catalog for buy mode
    private ChoiceWindow detailMenu = null;    // item description popup

    // layout constants
    private final int slotWidth = TextUtil.scaleX(140);
    private final int panelWidth = Screen2.screenWidth();
    private final int dialogWidth = TextUtil.scaleX(240);
    private final int dialogLeft = (panelWidth - dialogWidth) / 2;
    private final int contentTop = (Screen2.getHeight() - dialogWidth) / 2;

    // currently selected item
    private ItemStack selectedItem = null;
    /**
     * Equipment definition behind the cursor row in both modes; null when the current tab is
     * empty.
     */
    private EquipItem selected = null;
    private String[] descLines = null;
    /**
     * Buy price stamped into the slot by populate in buy mode, or the definition's value in sell
     * mode.
     */
    private int price;

    // numeric stat arrays for the 3x3 grid
    private int[] statsA = new int[9];
    private int[] statsB = new int[9];
    /**
     * Parallel to itemImages: entry i pairs with image data i, and upsertItem keeps both the same
     * length.
     */
    private EquipItem[] items = null;
    private byte[][][][] itemImages = null;

    private boolean refreshPending = false;
    private boolean purchasePending = false;
    private EquipItem pendingItem = null;

    /**
     * Index handed to the effect helpers; it starts at the first empty index of bankA.
     */
    private int selectedIndex;

    // animation state for the model view
    private float[] animValues = {4, -1, 0, 10, 10};
    private float[] animTargets = { 4, 0, 0, 10, 10 };
    private static final float[] BUY_ANIM_TARGETS = { 2, -0.08f, -0.4f, 10, 0 };
    private static final float[] SELL_ANIM_TARGETS = { 4,    0,    0, 10, 10 };

    private String lastText;
    private String[] wrappedLines = new String[2];

    // 0 = buy, 1 = sell
    private int mode;
    private int shopType;

    public EquipShopScreen(Shop playerData, String title) {
        this.playerData = playerData;
        this.mode = 0;
        this.shopType = 0;
        setup(title);
    }

    public EquipShopScreen(String title, int type) {
        playerData = new Shop();
        mode = 1;
        shopType = type;
        setup(title);
    }

    private void populate(int kindIndex) {

        // Saved before clearing so that the cursor can return to the same row after a rebuild.
        int savedIdx = itemList.getCursorIndex();

        itemList.clearItems();

        int size = 0;
        ItemStack[] stacks = null;
        ItemDef[] defs = null;

        if (mode == 0) {
            size = playerData.count;
            defs = new ItemDef[size];
            for (int i = 0; i < size; i++) {
                defs[i] = playerData.getItem(i);
            }
        } else {
            ItemBag bag = PlayerData.instance.container;
            size = bag.size();
            stacks = new ItemStack[size];
            for (int i = 0; i < size; i++) {
                stacks[i] = bag.getItem(i);
            }
        }

        // Turns the tab's id into the type value that items must match to appear under this tab.
        int kind = KindTable.valueForKey(itemIds[kindIndex]);

        for (int i = 0; i < size; i++) {
            if (defs != null) {
                // buy catalog: filter by item kind
                if (((EquipItem) defs[i]).type == kind) {
                    // build a read-only ItemSlot wrapping the source def,
                    // stamping in the buy price for this slot
                    ItemSlot s = new ItemSlot(defs[i], slotWidth, TextUtil.scaleX(12), 1);
                    if (playerData != null) {
                        // The price travels in the slot's level field; updateSelection reads it
                        // back as price.
                        s.level = playerData.getPrice(i);
                    }
                    s.showCount = false;
                    s.resize(TextUtil.scaleX(1), 1, TextUtil.scaleX(0), TextUtil.scaleX(0));
                    itemList.add((Object) s);
                }
            } else if (stacks != null) {
                // sell bag: pick tradeable equipment matching the kind
                if (shopType == 0 && KindTable.kindOf(stacks[i].def) == 1 ||
                    shopType == 1 && KindTable.kindOf(stacks[i].def) == 2) {
                    if (stacks[i].def.isTradeable()) {
                        if (((EquipItem) stacks[i].def).type == kind) {
                            ItemSlot s = new ItemSlot(stacks[i], slotWidth, TextUtil.scaleX(12));
                            s.showCount = false;
                            s.resize(TextUtil.scaleX(1), 1, TextUtil.scaleX(0), TextUtil.scaleX(0));
                            itemList.add((Object) s);
                        }
                    }
                }
            }
        }

        int total = itemList.getItemCount();
        // Clamps the saved cursor to the new list: a saved 7 with 3 rows gives 2, a saved -1 gives
        // 0. An empty list gives total - 1 = -1.
        int cursorIdx = savedIdx < 0 ? 0 : (savedIdx >= total) ? total - 1 : savedIdx;
        itemList.setCursor(cursorIdx);
    }

    /**
     * Draws the details box at (x, y): an outline with an end cap from sprites[3], then, only
     * while an item is selected, its wrapped options text, a separator, two flag icons, the
     * counter, the required level and the description lines.
     */
    private void drawDetails(int x, int y, int alpha, Graphics g) {
        g.translate(x, y);
        g.setColor(Theme.getGrayWithAlpha(alpha));
        TextUtil.drawRect(g, 0, 0, 0, 61);
        TextUtil.drawRect(g, 0, 0, 228, 0);
        TextUtil.drawRect(g, 0, 61, 228, 61);
        TextUtil.drawScaledImageAt(g, sprites[3], 228, 0, 9, 62, 0, 0, 9, 62, 9, 62);
        if (selected != null) {
            drawText(selected.options, TextUtil.scaleX(5), TextUtil.scaleX(4), g, alpha);
            g.setColor(Theme.getHighlightWithAlpha(alpha));
            TextUtil.drawRect(g, 8, 31, 217, 31);
            TextUtil.drawScaledImageAt(g, sprites[6], 4, 36, 39, 10, 0, 30, 39, 10, 39, 130);
            EquipItem equip = selected;
            // Bit 0 of equipMask picks source row 70 of the icon sheet when set and row 80 when
            // clear; bit 1 does the same for the next icon.
            int src_y = (equip.equipMask & 1) != 0 ? 70 : 80;
            TextUtil.drawScaledImageAt(g, sprites[6], 47, 36, 8, 10, 0, src_y, 8, 10, 39, 130);
            int src_y1 = (equip.equipMask & 2) != 0 ? 70 : 80;
            TextUtil.drawScaledImageAt(g, sprites[6], 57, 36, 9, 10, 16, src_y1, 9, 10, 39, 130);
            DigitRenderer.drawCounter(TextUtil.scaleX(72), TextUtil.scaleX(40) - 2, 4, g);
            TextUtil.drawScaledImageAt(g, sprites[6], 47, 46, 11, 10, 0, 60, 11, 10, 39, 130);
            DigitRenderer.drawNumberDefault(equip.requiredLevel, TextUtil.scaleX(59), TextUtil.scaleX(52) - 2, 0, 0, g);
            if (descLines != null) {
                g.setColor(Theme.getWhiteWithAlpha(alpha));
                for (int i = 0; i < descLines.length; i++) {
                    // Description lines start at y 35 and step 12 per line.
                    TextUtil.drawTextLine(g, descLines[i], 80, i * 12 + 35);
                }
            }
        }
    }

    /**
     * Puts item into items, replacing the entry of the same type or appending a new one. The
     * Shop's current buffer is stored as that entry's image data, and the effects of the whole set
     * are then applied to scene.
     */
    private void upsertItem(EquipItem item) {
        boolean found = false;
        for (int i = 0; i < items.length; i++) {
            if (items[i].type == item.type) {
                items[i] = item;
                itemImages[i] = playerData.buffer;
                found = true;
                break;
            }
        }
        if (!found) {
            // grow parallel arrays by one slot and append
            EquipItem[] newItems = new EquipItem[items.length + 1];
            // Both arrays grow together so that an item and its image data keep the same index;
            // for example two entries of other types become three, with item last.
            byte[][][][] newImgs = new byte[newItems.length][][][];
            System.arraycopy(items, 0, newItems, 0, items.length);
            System.arraycopy(itemImages, 0, newImgs, 0, itemImages.length);
            newItems[newItems.length - 1] = item;
            newImgs[newImgs.length - 1] = playerData.buffer;
            items = newItems;
            itemImages = newImgs;
        }
        // Equipping a kindA item resets the preview's selected index to 0 before the effects are
        // applied again.
        if (item.type == KindTable.kindA) {
            selectedIndex = 0;
        }
        BattleUtils.applyEffectsWith(scene, items, itemImages, selectedIndex, null);
    }

    private void setup(String title) {

        scene = Player.instance;
        messages = ViewStrings.getStrings(11);

        shopText = TextUtil.loadConfig("ui/txt/equip_shop.msg", ResourceLoader.getInstance());

        // Each bankA stack seeds items with its definition and null image data; upsertItem later
        // fills in data for items taken through action 9.
        ItemStack[] stacks = PlayerData.instance.bankA.toArray();
        items = new EquipItem[stacks.length];
        itemImages = new byte[stacks.length][][][];
        for (int i = 0; i < stacks.length; i++) {
            items[i] = (EquipItem) stacks[i].def;
            itemImages[i] = null;
        }

        // Runs collection before loading the two icon sets below.
        GameLoop.runGc();

        UiImages.loadIconSet(13);
        sprites = UiImages.getIconSet(13);
        // The list's frame (EntryRenderer) draws from set 10.
        UiImages.loadIconSet(10);

        // background frame
        TextLabel label = new TextLabel(title);
        // Passing the font height as the offset places the title label just above the frame's
        // content band.
        frame = new EquipFrame(label, Theme.defaultFont.getHeight());
        frame.applyBounds(this);
        drawEvenIfCovered = true;

        layout();

        setTransitionTime(300);
        setBounds(6, 0, 6, 0);
        SpriteCache.loadTileSheets();

        // category lists for buy / sell
        if (shopType == 0) {
            // Tab titles and itemIds must line up index by index, since the list's tab index
            // selects from itemIds. The last tab differs between the two shop types.
            titles = messages[2];
            itemIds = new int[] {
                KindTable.kindA, KindTable.kindB, KindTable.kindC, KindTable.kindD, KindTable.kindE, KindTable.kindF
            };
        } else {
            titles = messages[3];
            itemIds = new int[] {
                KindTable.kindA, KindTable.kindB, KindTable.kindC, KindTable.kindD, KindTable.kindE, KindTable.kindG
            };
        }

        PanelRenderer renderer = new PanelRenderer();

        confirmMenu = new ChoiceWindow(2);
        confirmMenu.setAlpha(255);
        confirmMenu.setRenderer(renderer);
        confirmMenu.addListener(this);
        confirmMenu.forceSubmit = true;

        buyRequest = new ItemListPanel();

        messageBox = GameLoop.getModuleCache().createChoiceWindow();
        messageBox.setStyle(UiBuilder.defaultStyle);
        messageBox.setDimBackground(true);
        messageBox.addListener(this);

        cursor = new ChoiceWindow(0, ViewStrings.getStrings(32)[0][0]);
        cursor.setAlpha(255);
        cursor.setRenderer(renderer);
        cursor.inputLocked = true;
        cursor.animated = true;
        cursor.setDimBackground(true);

        itemList = new ArrowSelector(titles, 5, new EntryRenderer(),
                TextUtil.scaleX(155), 4);
        itemList.setLayout(5, slotWidth, TextUtil.scaleX(14));
        itemList.setBounds(-1, 0, -1, 0);
        itemList.drawEvenIfCovered = true;
        itemList.skipSound = true;
        // Right-aligns the list inside the centered dialog width: the same dialogLeft gap is left
        // on the right, plus two scaled pixels.
        listX = panelWidth - dialogLeft - itemList.getWidth() - TextUtil.scaleX(2);
        listY = contentTop + TextUtil.scaleX(8);
        itemList.setPosition(listX, listY);
        itemList.delay = 1;
        itemList.tag = -1;
        itemList.addListener(this);
        addChild(itemList);

        // For shopType 0 the preview first shows bankA's load array with its effects applied.
        if (shopType == 0) {
            EquipItem[] bls = PlayerData.instance.bankA.toLoadArray();
            int emptyIndex = ItemUtil2.findEmptyIndex(PlayerData.instance.bankA);
            BattleUtils.applyEffects(scene, bls, emptyIndex, null);
        }

        selectedIndex = ItemUtil2.findEmptyIndex(PlayerData.instance.bankA);
    }

    private void drawText(String text, int x, int y, Graphics g, int alpha) {
        // The wrapping is cached in wrappedLines under lastText, so a string is wrapped again only
        // when it differs from the previous call's string.
        if (text != null && text.length() > 0) {
            if (!text.equals(lastText)) {
                lastText = text;
                wrappedLines = TextUtil.wrapText(text, Theme.getLineHeight() * 36, true);
            }
            g.setColor(Theme.getWhiteWithAlpha(alpha));
            for (int i = 0; i < wrappedLines.length; i++) {
                g.drawString(wrappedLines[i], x, Theme.defaultFont.getHeight() * i + y + Theme.defaultFont.getAscent());
            }
        }
    }

    /**
     * Gates the action 9 path and the status hint: the item must exist, the tab must not be kindF,
     * and scene must be able to equip it.
     */
    private boolean canBuyItem(EquipItem item, int kind) {
        return item != null && kind != KindTable.kindF && ItemSlots.canEquip(item, scene);
    }

    private int selectedItemId() {
        // The list's fitToScreen result is used as the current tab index, as populate also uses
        // it.
        return itemIds[itemList.fitToScreen()];
    }

    /**
     * Derives the selection from the cursor row, fills statsA through measureDrop and wraps the
     * item's joined text keys into descLines. An empty list clears selected, selectedItem and
     * price but leaves descLines and statsA as they were, which draw does not show while selected
     * is null. In buy mode it also sets or clears the status hint.
     */
    private void updateSelection() {
        if (itemList.getItemCount() > 0) {
            ItemSlot s = (ItemSlot) itemList.getCursorItem();
            if (mode == 0) {
                selected = (EquipItem) s.getSource();
                price = s.level;
                ItemUtil.measureDrop(selected, false, statsA);
            } else {
                selectedItem = s.getItem();
                selected = (EquipItem) selectedItem.def;
                price = selected.value;
                ItemUtil.measureDrop(selectedItem, shopType == 1, statsA);
            }
            String[] lines = ItemTextUtil.keysOf(selected);
            String joined = "";
            for (int i = 0; i < lines.length; i++) {
                joined = joined + lines[i];
            }
            // The wrap width is 24 line-height units.
            descLines = TextUtil.wrapText(joined, Theme.getLineHeight() * 12 * 2);
        } else {
            selectedItem = null;
            selected = null;
            price = 0;
        }
        if (mode == 0) {
            if (canBuyItem(selected, selectedItemId())) {
                Screen2.getInstance().setStatus(1, messages[0][2]);
            } else {
                Screen2.getInstance().setStatus(1, "");
            }
        }
    }

    @Override
    public void onChange(Component caller, int action, int value) {

        // ── item list events ────────────────────────────────────────
        if (caller == itemList) {
            if (action == 10) {
                // category changed: rebuild the item list
                populate(itemList.fitToScreen());

                // An empty tab gets a cleared selection, and statsA is recomputed with a null item
                // for this tab.
                if (itemList.getItemCount() <= 0) {
                    selectedItem = null;
                    selected = null;
                    price = 0;
                    ItemUtil.measureMove(selectedItem, selectedItemId(), shopType == 1, statsA);
                }

                // pick the appropriate animation curve
                int itemId = selectedItemId();
                // kindC and kindG tabs use the BUY_ANIM_TARGETS curve and every other tab uses the
                // other one; draw eases toward the chosen curve.
                if (itemId == KindTable.kindC || itemId == KindTable.kindG) {
                    animTargets = BUY_ANIM_TARGETS;
                } else {
                    animTargets = SELL_ANIM_TARGETS;
                }

                if (mode == 1) {
                    if (selectedItem != null && ((EquipItem) selectedItem.def).type == KindTable.kindA) {
                        Screen2.getInstance().setStatus(1, messages[0][1]);
                    } else {
                        Screen2.getInstance().setStatus(1, "");
                    }
                }

            } else if (action == 2) {
                updateSelection();
            } else if (action == 4) {
                hide();
                BattleUtils.recalcStats(scene);
            } else if (action == 1) {

                // only act when the cursor sits on a real item
                if (itemList.getIndex() >= 0) {
                    if (mode == 0) {
                        // open confirm-buy panel
                        SoundManager.instance.play("se_submit2");
                        ItemSlot selectedSlot = (ItemSlot) itemList.getValue();
                        int equipId = selectedSlot.getSource().id;
                        // Buy checks run in order and the first failure wins: the threshold flag,
                        // then bag space, then whether price exceeds the currency for priceMode.
                        // Each failure shows a one-button message that returns to the list.
                        if (PlayerData.isThreshold(equipId) == 1) {
                            messageBox.delay = 0;
                            messageBox.setButtonMode(0);
                            messageBox.setLine(messages[4][1]);
                            messageBox.setListener(itemList);
                        } else if (!PlayerData.instance.container.hasRoomFor(selected, 1)) {
                            messageBox.delay = 0;
                            messageBox.setButtonMode(0);
                            messageBox.setLine(messages[4][0]);
                            messageBox.setListener(itemList);
                        } else if (price > PlayerData.instance.getLevel(playerData.priceMode)) {
                            messageBox.delay = 0;
                            messageBox.setButtonMode(0);
                            messageBox.setLine(messages[5][playerData.priceMode]);
                            messageBox.setListener(itemList);
                        } else {
                            buyRequest.setEntries(0, new String[] {selected.name}, null,
                                    price, (short) playerData.priceMode);
                            confirmMenu.setContentWindow(buyRequest);
                            confirmMenu.setCursorStyle(1);
                            confirmMenu.setListener(this);
                        }
                    } else if (mode == 1) {
                        SoundManager.instance.play("se_submit2");
                        // Stacks that PlayerData reports as in the bank cannot be sold.
                        if (PlayerData.instance.isInBank(selectedItem)) {
                            messageBox.delay = 0;
                            messageBox.setButtonMode(0);
                            messageBox.setLine(messages[6][0]);
                            messageBox.setListener(itemList);
                        } else {
                            // The confirmation content is filled before the gold cap check, so the
                            // confirmation opened later from the cap dialog already shows this
                            // item.
                            buyRequest.setEntries(1, new String[] {selected.name}, null,
                                    price, (short) playerData.priceMode);
                            confirmMenu.setContentWindow(buyRequest);
                            confirmMenu.setCursorStyle(1);
                            // The sum is taken in long so that it cannot wrap around in int; for
                            // example 999999000 points plus a price of 5000 gives 1000004000,
                            // which is over the cap and opens the warning.
                            long projected = (long) PlayerData.instance.getPoints() + price;
                            if (projected > 999999999L) {
                                // would exceed the global gold cap
                                messageBox.delay = 1;
                                messageBox.setButtonMode(2);
                                messageBox.setLine(ArrayUtil.formatWith(shopText.getLabel(0),
                                        new String[] {"$1", String.valueOf(999999999)}));
                                messageBox.setListener(itemList);
                            } else {
                                confirmMenu.setListener(this);
                            }
                        }
                    }
                }
            } else if (action == 9) {
                if (mode == 0 && canBuyItem(selected, selectedItemId())) {
                    // Remembered because selected can change before the Shop finishes; draw passes
                    // this item to upsertItem once the Shop is no longer busy.
                    pendingItem = selected;
                    SoundManager.instance.play("se_submit2");
                    Screen2.getInstance().setStatus(0, "");
                    purchasePending = true;
                    cursor.setListener(itemList);
                    TuusinManager.instance.reset();
                    playerData.beginSave(pendingItem.id);
                } else if (detailMenu == null) {
                    detailMenu = UiBuilder.buildMessageDialog(selectedItem);
                    if (detailMenu != null) {
                        detailMenu.addListener(this);
                        detailMenu.y = contentTop + TextUtil.scaleX(180);
                        detailMenu.setListener(this);
                    }
                }
            }

        // ── description-popup events ────────────────────────────────
        } else if (caller == detailMenu) {
            if (action == 5) {
                detailMenu.dispose();
                detailMenu = null;
            } else if (action == 9) {
                detailMenu.hide();
            }

        // ── buy-confirmation events ─────────────────────────────────
        } else if (caller == confirmMenu) {
            // Index 0 is the first choice of the two-choice dialog.
            if (action == 1 && confirmMenu.getIndex() == 0) {
                if (mode == 0) {
                    PlayerData.instance.tradeItem(price, selected, 1, playerData.priceMode);
                } else if (mode == 1) {
                    PlayerData.instance.sellStack(price, selectedItem, 1);
                    // bag changed: rebuild list and reselect
                    populate(itemList.fitToScreen());
                    updateSelection();
                }
                SoundManager.instance.play("se_itembuy");
            }

        // ── gold-cap dialog closed with the first choice ────────────
        } else if (caller == messageBox) {
            if (action == 1 && messageBox.delay == 1 && messageBox.getIndex() == 0) {
                confirmMenu.setListener(this);
            }
        }
    }

    @Override
    public void show() {
        super.show();
        itemList.show();
        // Buy mode starts a catalog rebuild and shows the wait dialog; draw fills the list once
        // flushItems reports completion. Sell mode fills the list at once from the bag.
        if (mode == 0) {
            refreshPending = true;
            cursor.setListener(itemList);
            TuusinManager.instance.reset();
            playerData.rebuildTable(0);
        } else {
            populate(0);
            Screen2.getInstance().setStatus(1, messages[0][1]);
        }
    }

    @Override
    protected void draw(Graphics sb1) {

        // ── sync after the shop catalog refresh completes ───────────
        if (refreshPending && playerData.flushItems()) {
            TextUtil.setScreenTexts(messages[0][0], "");
            refreshPending = false;
            populate(0);
            cursor.hide();
        }

        // ── sync after a purchase completes ─────────────────────────
        if (purchasePending && !playerData.busy) {
            Screen2.getInstance().setStatus(0, messages[0][0]);
            purchasePending = false;
            upsertItem(pendingItem);
            cursor.hide();
        }

        // apply fade alpha to every layer
        int alpha = fadeAlpha(255);
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].setAlpha(alpha);
        }
        // buttonBase is a shared static image, so its alpha is set to 255 again at the end of
        // draw.
        UiImages.buttonBase.setAlpha(alpha);
        setAlpha(alpha);

        // background panel chrome
        frame.paint(this, sb1);

        // animated model preview
        if (getTransition() == 0) {
            // advance toward target
            for (int i = 0; i < animValues.length; i++) {
                float currentVal = animValues[i];
                float targetVal = animTargets[i];
                // Each frame closes a share of the gap equal to frameMs * 2 / 300: at 30 ms that
                // is 0.2, so 10 toward 0 becomes 8, then 6.4, and so on.
                currentVal += (targetVal - currentVal) * GameLoop.frameMs * 2.0f / 3.0f / 100.0f;
                // Snaps to the target within 0.01 so that the values settle exactly instead of
                // approaching it forever.
                if (Math.abs(targetVal - currentVal) < 0.01f) {
                    currentVal = targetVal;
                }
                animValues[i] = currentVal;
            }
            BurstRenderer.drawModelView(scene, scene.resolveName("Equipment"), dialogLeft - TextUtil.scaleX(16), contentTop - TextUtil.scaleX(24),
                    TextUtil.scaleX(116), TextUtil.scaleX(188), 1.0f,
                    animValues[0], animValues[1], animValues[2], animValues[3], animValues[4], sb1);
        }

        itemList.setAlpha(alpha);

        // currency counter
        sb1.translate(listX - TextUtil.scaleX(78), listY + itemList.getHeight() + TextUtil.scaleX(2));
        // The currency label and its end piece come from row 0 of sprites[1] for priceMode 0 and
        // row 10 for priceMode 1.
        if (playerData.priceMode == 0) {
            TextUtil.drawScaledImageAt(sb1, sprites[1], 0, 0, 25, 10, 0, 0, 25, 10, 32, 20);
            TextUtil.drawScaledImageAt(sb1, sprites[1], 98, 1, 5, 10, 26, 0, 5, 10, 32, 20);
        } else if (playerData.priceMode == 1) {
            TextUtil.drawScaledImageAt(sb1, sprites[1], 0, 0, 26, 10, 0, 10, 26, 10, 32, 20);
            TextUtil.drawScaledImageAt(sb1, sprites[1], 98, 1, 6, 10, 26, 10, 6, 10, 32, 20);
        }
        DigitRenderer.drawNumberAt(
                PlayerData.instance.getLevel(playerData.priceMode),
                TextUtil.scaleX(95), TextUtil.scaleX(10), 4, sb1);

        // price readout
        sb1.translate(listX + itemList.getWidth() - TextUtil.scaleX(140), listY + itemList.getHeight());
        TextUtil.drawScaledImageAt(sb1, sprites[0], 0, 0, 40, 25, 0, 0, 40, 25, 71, 25);
        TextUtil.drawScaledImageAt(sb1, sprites[0], 133, 0, 7, 25, 47, 0, 7, 25, 71, 25);
        // Stretches a one-pixel column of the price frame to 93 pixels to join the left and right
        // pieces.
        TextUtil.drawScaledImageAt(sb1, sprites[0], 40, 23, 93, 2, 40, 23, 1, 2, 71, 25);
        if (mode == 0) {
            if (playerData.priceMode == 0) {
                TextUtil.drawScaledImageAt(sb1, sprites[2], 32, 2, 34, 10, 0, 30, 34, 10, 34, 70);
                TextUtil.drawScaledImageAt(sb1, sprites[1], 128, 1, 5, 10, 26, 0, 5, 10, 32, 20);
            } else if (playerData.priceMode == 1) {
                TextUtil.drawScaledImageAt(sb1, sprites[2], 32, 2, 34, 10, 0, 60, 34, 10, 34, 70);
                TextUtil.drawScaledImageAt(sb1, sprites[1], 128, 1, 6, 10, 26, 10, 6, 10, 32, 20);
            }
        } else {
            TextUtil.drawScaledImageAt(sb1, sprites[2], 32, 2, 34, 10, 0, 40, 34, 10, 34, 70);
        }
        DigitRenderer.drawNumberAt(price, TextUtil.scaleX(126), TextUtil.scaleX(10), 4, sb1);

        // 3x3 stat grid: "before" = statsB, "after" = statsA
        int[] statsC = selected != null ? statsA : null;
        BurstRenderer.drawGrid3x3(statsB, statsC, null, false, dialogLeft + TextUtil.scaleX(76), contentTop + TextUtil.scaleX(127), sprites[7], sb1, alpha);

        drawDetails(dialogLeft + TextUtil.scaleX(2), listY + itemList.getHeight() + TextUtil.scaleX(65), alpha, sb1);

        sb1.translate(0, 0);
        UiImages.buttonBase.setAlpha(255);
    }

    /**
     * Releases what setup loaded (tile sheets and icon sets 13 and 10) as well as the dialogs this screen
     * owns.
     */
    @Override
    public void dispose() {
        super.dispose();
        SpriteCache.unloadTiles();
        confirmMenu.dispose();
        messageBox.dispose();
        cursor.dispose();
        UiImages.unloadIconSet(13);
        UiImages.unloadIconSet(10);
        GameLoop.runGc();
    }
}
