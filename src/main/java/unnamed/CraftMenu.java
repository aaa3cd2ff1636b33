/*
 * Shows one entry's node grid as a crafting board, with a scrolling map of nodes and their links,
 * a list of the nodes on offer, and a detail panel for the node under the cursor. In mode 0,
 * choosing a node opens a buy dialog that crafts it through tryBuy. In mode 1, choosing a node
 * attaches a held item with id 14930 to it. onOpen starts world.init() and shows a locked loading
 * dialog, and the first onDraw after world.hasPending() returns true builds the list through
 * refreshList. After that, list events fill the detail fields that onDraw paints each frame.
 * drawGrid sets the scroll targets from the cursor node, then eases scrollX/scrollY toward them on
 * later frames.
 */
package unnamed;

public class CraftMenu extends BaseScreen implements MenuListener {
    /**
     * Links are drawn in this colour when their parent node is unlocked, and in NORMAL_COLOR
     * otherwise. DARK_BG_COLOR fills the panel and the patch behind each node icon.
     */
    private static final int HIGHLIGHT_COLOR = Graphics.rgb(255, 158, 0);
    private static final int NORMAL_COLOR = Graphics.rgb(145, 164, 179);
    private static final int DARK_BG_COLOR = Graphics.rgb(25, 53, 62);

    /**
     * Node table for cityId, looked up in the constructor; it supplies the grid map, the parent
     * links, the unlocked flags and the coin costs read throughout.
     */
    private CoreNodeTable world;
    private int cityId;
    private String cityName;
    private SelectionList itemList;
    private Button2 separator = new Button2(0, 0, TextUtil.scaleX(163), 0, Theme.MOSS, 1);
    private ChoiceWindow resultDialog;
    private ItemList2 infoList;
    private Bitmap2[] icons;
    private Bitmap2[] buttonSprites;
    /**
     * 0 means buy/craft and 1 means attach the 14930 item. It picks the title, the list filter,
     * the dialog opened on selection and which detail panel onDraw paints.
     */
    private int mode;
    /**
     * Current grid offset in unscaled units. drawGrid eases it toward targetScrollX/targetScrollY,
     * which are set while the cursor node is drawn.
     */
    private int scrollX;
    private int scrollY;
    private int targetScrollX;
    private int targetScrollY;
    /**
     * Set by onOpen and cleared by the first onDraw in which world.hasPending() is true; that
     * frame hides loadingDialog and fills the list.
     */
    private boolean pendingLoad;
    private ChoiceWindow loadingDialog;
    /**
     * Rows of cc_menu.txt indexed [row][column]; rows 0 to 12 are read for titles, dialogs and
     * messages.
     */
    private String[][] texts;
    /**
     * Offscreen canvas of panelBackground, 112x92 scaled; drawGrid paints into it except on
     * platform type 3, where it paints straight onto the screen.
     */
    private Graphics panelGraphics;
    private Bitmap2 panelBackground;
    private String titleText;
    /**
     * The fields from here to descLines are filled by onChange on a cursor event (type 2) and read
     * by onDraw on every frame; the stat arrays stay null until the first such event.
     */
    private int itemPrice;
    private int itemStat;
    private String costText;
    private String[] statNames = null;
    private int[] statValues = null;
    private int[] statIcons = null;
    private String[] descLines = null;
    /**
     * Level of the cursor node, shown only by the mode 1 panel.
     */
    private int itemLevel;
    /**
     * Reused for every purchase: delay carries the cell index and tag carries the ItemDef to the
     * result branch of onChange.
     */
    private ChoiceWindow buyDialog;
    private ChoiceWindow confirmDialog;
    private ChoiceWindow statusLabel;
    /**
     * When true at load time, onDraw shows infoList and gives it focus while itemList keeps
     * drawing underneath it.
     */
    public boolean needsRebuild = false;

    public CraftMenu(int cityId, int mode) {
        this.mode = mode;
        this.icons = UiImages.getIconSet(14);
        // Six sprites taken in the order 3, 4, 6, 9, 10, 7 from icon set 14, handed to
        // BurstRenderer for both detail panels.
        this.buttonSprites = new Bitmap2[]{this.icons[3], this.icons[4], this.icons[6], this.icons[9], this.icons[10], this.icons[7]};
        this.texts = TextUtil.wrapTextRows("ui/txt/cc_menu.txt", ResourceLoader.getInstance());
        String titleKey = this.texts[0][0];
        if (mode == 1) {
            titleKey = this.texts[0][1];
        }

        TextLabel titleLabel = new TextLabel(titleKey);
        super.frame = new EquipFrame(titleLabel, Theme.defaultFont.getFont());
        super.frame.setOwner(this);
        // Many positions below use marginLeft as a vertical offset, so mode 1 shifts those parts
        // of the layout by 12 scaled units.
        if (mode == 1) {
            super.marginLeft += TextUtil.scaleX(12);
        }

        super.drawEvenIfCovered = true;
        this.start();
        super.setWidth(300);
        super.setMargins(6, 0, 6, 0);
        // One border renderer is shared by buyDialog, statusLabel and infoList.
        PanelBorder border = new PanelBorder();
        border.setBounds(TextUtil.scaleX(8), TextUtil.scaleX(8), TextUtil.scaleX(28), TextUtil.scaleX(28));
        this.buyDialog = new ChoiceWindow(2);
        this.buyDialog.setCursorStyle(1);
        this.buyDialog.setAlpha(255);
        this.buyDialog.setRenderer(border);
        this.buyDialog.setListener((MenuListener) this);
        this.buyDialog.forceSubmit = true;
        this.statusLabel = new ChoiceWindow(0);
        this.statusLabel.setAlpha(255);
        this.statusLabel.setRenderer(border);
        this.cityId = cityId;
        this.cityName = GameConfig.instance.jobNames[cityId];
        this.world = PlayerData.instance.findEntry(cityId);
        GaugeBarRenderer renderer = new GaugeBarRenderer();
        this.itemList = new SelectionList(null, 7, renderer, TextUtil.scaleX(119), 2);
        this.itemList.setLayout(7, TextUtil.scaleX(112), TextUtil.scaleX(12));
        // Right-aligned inside the panel with a 2-unit gap, and placed vertically under the
        // 13-unit header.
        this.itemList.setPosition(Theme.panelRight - this.itemList.getWidth() - TextUtil.scaleX(2), super.marginLeft + TextUtil.scaleX(13));
        this.itemList.setListener(this);
        byte panelOffset = 4;
        byte rowOverlap = 8;
        this.itemList.setMargins(panelOffset, rowOverlap, 3, 0);
        super.addChild(this.itemList);
        this.panelBackground = Bitmap2.create(TextUtil.scaleX(112), TextUtil.scaleX(92));
        this.panelGraphics = this.panelBackground.getGraphics();
        this.infoList = new ItemList2(36, 15, border);
        // Centred horizontally and bottom-anchored inside a 240-unit band centred on the screen: y
        // = H - (H - 240s)/2 - height - 1s, so when H equals 240s it is just H - height - 1s.
        this.infoList.setPosition((Screen2.getWidth() - this.infoList.getWidth()) / 2, Screen2.getHeight() - (Screen2.getHeight() - TextUtil.scaleX(240)) / 2 - this.infoList.getHeight() - TextUtil.scaleX(1));
        this.infoList.setMargins(4, 4, 3, 0);
        this.infoList.setAlpha(255);
        this.infoList.setListener(this);
        super.addChild(this.infoList);
        // Only the first line of first_msg.txt is used, wrapped with width -1 and appended in
        // white.
        String rawText = TextUtil.readLinesFrom("ui/txt/first_msg.txt", ResourceLoader.getInstance())[0];
        String[] wrappedLines = TextUtil.wrapText(rawText, -1, true);

        for (int i = 0; i < wrappedLines.length; ++i) {
            this.infoList.appendString(wrappedLines[i], Theme.WHITE);
        }

    }

    private void drawGrid(Graphics screenGfx, int alpha) {
        // Nodes sit 24 units apart and are 12 wide, so the last one ends at (w-1)*24+12 =
        // (2w-1)*12; for example width 9 gives maxX 204.
        int maxX = (this.world.width * 2 - 1) * 12;
        int maxY = (this.world.height * 2 - 1) * 12;
        Graphics gridCanvas = this.panelGraphics;
        // Off platform type 3 the offscreen bitmap is cleared and drawn into. On type 3 the screen
        // itself is used, and the fill and translate happen below.
        if (Platform.getType() != 3) {
            this.panelGraphics.setColor(DARK_BG_COLOR);
            this.panelGraphics.fillRect(TextUtil.scaleX(0), TextUtil.scaleX(0), TextUtil.scaleX(112), TextUtil.scaleX(92));
        } else {
            gridCanvas = screenGfx;
        }

        int centerOffset;
        // Nodes and links are drawn only once the table reports it is ready; before that only the
        // frame is drawn. centerOffset holds the cursor node index, or -1 when there is no cursor
        // row.
        if (this.world.hasPending()) {
            LabelWindow selectedRow = (LabelWindow)this.itemList.getCursorItem();
            centerOffset = -1;
            if (selectedRow != null) {
                centerOffset = selectedRow.index;
            }

            // ease the scroll position towards its target
            int dx;
            if (this.scrollX != this.targetScrollX) {
                // Each frame moves two thirds of the remaining gap, using integer division, and
                // snaps once the step is within ±1. From 0 to 30 the steps give 20, 26, 28 and
                // then 30.
                dx = (this.targetScrollX - this.scrollX) * 2 / 3;
                if (-1 <= dx && dx <= 1) {
                    this.scrollX = this.targetScrollX;
                } else {
                    this.scrollX += dx;
                }
            }

            if (this.scrollY != this.targetScrollY) {
                dx = (this.targetScrollY - this.scrollY) * 2 / 3;
                if (-1 <= dx && dx <= 1) {
                    this.scrollY = this.targetScrollY;
                } else {
                    this.scrollY += dx;
                }
            }

            if (Platform.getType() == 3) {
                gridCanvas.setColor(DARK_BG_COLOR);
                gridCanvas.fillRect(TextUtil.scaleX(3), super.marginLeft + TextUtil.scaleX(13), TextUtil.scaleX(112), TextUtil.scaleX(92));
                gridCanvas.drawRect(TextUtil.scaleX(3), super.marginLeft + TextUtil.scaleX(13), TextUtil.scaleX(112), TextUtil.scaleX(92));
                // Fills and frames the panel rectangle directly on screen, then moves the origin
                // to the panel corner plus the scroll offset.
                gridCanvas.translate(Theme.panelX + TextUtil.scaleX(this.scrollX) + TextUtil.scaleX(3), TextUtil.scaleX(this.scrollY) + super.marginLeft + TextUtil.scaleX(13));
            } else {
                gridCanvas.translate(TextUtil.scaleX(this.scrollX), TextUtil.scaleX(this.scrollY));
            }

            // connections between nodes
            for(int i = 0; i < this.world.width; ++i) {
                for(int j = 0; j < this.world.height; ++j) {
                    int linkIdx = this.world.getMapValue(i, j);
                    if (linkIdx >= 0) {
                        int[] linkTargets = this.world.parents[linkIdx];

                        for(int k = 0; k < linkTargets.length; ++k) {
                            if (this.world.unlocked[linkTargets[k]]) {
                                gridCanvas.setColor(HIGHLIGHT_COLOR);
                            } else {
                                gridCanvas.setColor(NORMAL_COLOR);
                            }

                            int lineSx = i * 24 + 6;
                            int lineSy = j * 24 + 6 - 1;
                            int lineEx = lineSx;
                            int lineEy = lineSy;

                            // The break only leaves the row loop, so the column scan goes on and
                            // the last column holding the parent wins. If the parent is not on the
                            // map, the end stays equal to the start.
                            for(int li = 0; li < this.world.width; ++li) {
                                for(int lj = 0; lj < this.world.height; ++lj) {
                                    if (this.world.getMapValue(li, lj) == linkTargets[k]) {
                                        lineEx = li * 24 + 6;
                                        lineEy = lj * 24 + 6 - 1;
                                        break;
                                    }
                                }
                            }

                            // Takes start and end points in unscaled grid units.
                            TextUtil.drawRect(gridCanvas, lineSx, lineSy, lineEx, lineEy);
                        }
                    }
                }
            }

            // node icons
            int bahamut2xFrame;
            for(int i = 0; i < this.world.width; ++i) {
                for(int j = 0; j < this.world.height; ++j) {
                    int linkIdx = this.world.getMapValue(i, j);
                    if (linkIdx >= 0) {
                        ItemSlot3 link = (ItemSlot3)this.world.getNode(linkIdx);
                        // Frames of the 13x84 strip are 12 rows apart. Frame 0 is unlocked and
                        // equipped, 1 is unlocked, 2 is locked with every parent unlocked in the
                        // city matching Player.pendingAction, and 3 is any other node.
                        if (this.world.unlocked[linkIdx]) {
                            if (link.equipped) {
                                bahamut2xFrame = 0;
                            } else {
                                bahamut2xFrame = 1;
                            }
                        } else if (this.isUnlocked(linkIdx) && this.cityId == Player.instance.pendingAction) {
                            bahamut2xFrame = 2;
                        } else {
                            bahamut2xFrame = 3;
                        }

                        int px = i * 24;
                        int py = j * 24;
                        gridCanvas.setColor(DARK_BG_COLOR);
                        // Clears a patch slightly larger than the icon so that link lines do not
                        // show through it.
                        gridCanvas.fillRect(TextUtil.scaleX(px) - 1, TextUtil.scaleX(py) - 1, TextUtil.scaleX(12) + TextUtil.scaleX(3), TextUtil.scaleX(12) + TextUtil.scaleX(2));
                        TextUtil.drawScaledImageAt(gridCanvas, this.icons[0], px, py, 13, 12, 0, bahamut2xFrame * 12, 13, 12, 13, 84);
                        int selOffX;
                        int selOffY;
                        int selLeft;
                        int selW;
                        // The cursor node gets a 17x16 highlight 2 units up and left, and sets the
                        // scroll targets. These keep it near (50,40) in the 112x92 view, clamped
                        // at both ends. With maxX 204, px 96 gives -46, while px 144 passes 134
                        // and gives -(204+8-112) = -100.
                        if (linkIdx == centerOffset) {
                            selOffX = px - 2;
                            selOffY = py - 2;
                            selLeft = 17;
                            selW = 16;
                            TextUtil.drawScaledImageAt(gridCanvas, this.icons[1], selOffX, selOffY, selLeft, selW, 0, 0, selLeft, selW, 17, 16);
                            if (px + 8 < 50) {
                                this.targetScrollX = 8;
                            } else if (px > maxX - 50 - 12 - 8) {
                                this.targetScrollX = -(maxX + 8 - 112);
                            } else {
                                this.targetScrollX = 50 - px;
                            }

                            if (py + 8 < 40) {
                                this.targetScrollY = 8;
                            } else if (py > maxY - 40 - 12 - 8) {
                                this.targetScrollY = -(maxY + 8 - 92);
                            } else {
                                this.targetScrollY = 40 - py;
                            }
                        }

                        // Nodes with a coin cost get a badge 4 left and 5 up, using frame 4 when
                        // locked and frame 5 when unlocked.
                        if (this.world.coinCost[linkIdx] > 0) {
                            if (this.world.unlocked[linkIdx]) {
                                bahamut2xFrame = 1;
                            } else {
                                bahamut2xFrame = 0;
                            }

                            Bitmap2 costIcon = this.icons[0];
                            selOffX = px - 4;
                            selOffY = py - 5;
                            bahamut2xFrame += 4;
                            selLeft = 13;
                            selW = 12;
                            TextUtil.drawScaledImageAt(gridCanvas, costIcon, selOffX, selOffY, selLeft, selW, 0, bahamut2xFrame * 12, 13, 12, 13, 84);
                        }
                    }
                }
            }
        }

        // Resets the origin and draws the olive frame. On type 3 the clip is cleared first and the
        // origin goes back to panelX.
        if (Platform.getType() != 3) {
            gridCanvas.translate(0, 0);
            gridCanvas.setColor(Theme.LIGHT_OLIVE);
            gridCanvas.drawRect(TextUtil.scaleX(0), TextUtil.scaleX(0), TextUtil.scaleX(112) - 1, TextUtil.scaleX(92) - 1);
        } else {
            gridCanvas.resetClip();
            gridCanvas.translate(Theme.panelX, 0);
            gridCanvas.setColor(Theme.LIGHT_OLIVE);
            gridCanvas.drawRect(TextUtil.scaleX(3), super.marginLeft + TextUtil.scaleX(13), TextUtil.scaleX(112) - 1, TextUtil.scaleX(92) - 1);
        }

        // The bitmap is faded to the screen alpha and blitted at (3, marginLeft+13) scaled, the
        // same spot type 3 paints on directly.
        if (Platform.getType() != 3) {
            this.panelBackground.applyAlpha(alpha);
            screenGfx.drawImage(this.panelBackground, TextUtil.scaleX(3), super.marginLeft + TextUtil.scaleX(13));
        }

    }

    /**
     * Returns false as soon as one parent is locked. It returns true when every parent in
     * parents[nodeIndex] is unlocked, including a node with no parents.
     */
    private boolean isUnlocked(int nodeIndex) {
        boolean hasUnlockedLink = false;
        int[] linkTargets = this.world.parents[nodeIndex];

        for(int i = 0; i < linkTargets.length; ++i) {
            if (!this.world.unlocked[linkTargets[i]]) {
                return hasUnlockedLink;
            }
        }

        hasUnlockedLink = true;
        return hasUnlockedLink;
    }

    /**
     * Shared result buffer for findCellOf. Each call overwrites it, so callers read it before
     * calling again.
     */
    private int[] cellPos = new int[2];

    /**
     * Scans column by column and returns the first cell holding nodeIndex, or null when no cell
     * holds it.
     */
    private int[] findCellOf(int nodeIndex) {
        for(int i = 0; i < this.world.width; ++i) {
            for(int j = 0; j < this.world.height; ++j) {
                if (this.world.getMapValue(i, j) == nodeIndex) {
                    this.cellPos[0] = i;
                    this.cellPos[1] = j;
                    return this.cellPos;
                }
            }
        }

        return null;
    }

    // walks the columns with wrap-around, searching each column outward from the current row
    private void moveSelection(int dx) {
        // A positive dx steps to lower columns, because dx is subtracted from the column; the
        // column wraps around at both edges.
        if (dx != 0) {
            LabelWindow selectedRow = (LabelWindow)this.itemList.getCursorItem();
            int nodeIndex = selectedRow != null ? selectedRow.index : -1;
            int[] pos = this.findCellOf(nodeIndex);
            if (dx != 0 && pos != null) {
                int x = pos[0] - dx;
                if (x < 0) {
                    x = this.world.width - 1;
                } else if (x >= this.world.width) {
                    x = 0;
                }

                // Stops on returning to the starting column, so a grid one column wide never
                // searches.
                while (x != pos[0]) {
                    int i = pos[1];
                    int spiral = 0;
                    boolean goingUp = false;

                    while (true) {
                        // Rows are tried as r, r-1, r+1, r-2, r+2 and so on while either side is
                        // still on the grid. For row 2 of 4 rows that is 2, 1, 3, 0, then 4 is off
                        // the grid and gives -1.
                        if (pos[1] - spiral >= 0 || pos[1] + spiral < this.world.height) {
                            int nodeValue = -1;
                            if (i >= 0 && i < this.world.height) {
                                nodeValue = this.world.getMapValue(x, i);
                            }

                            // Only the first occupied cell found in a column counts. If its node
                            // has no list row, the search moves on to the next column.
                            if (nodeValue >= 0) {
                                for(int k = 0; k < this.itemList.getItemCount(); ++k) {
                                    if (((LabelWindow)this.itemList.getItem(k)).index == nodeValue) {
                                        this.itemList.setCursor(k);
                                        return;
                                    }
                                }
                                break;
                            }

                            if (goingUp) {
                                i = pos[1] + spiral;
                                goingUp = false;
                            } else {
                                ++spiral;
                                i = pos[1] - spiral;
                                goingUp = true;
                            }
                            continue;
                        }
                        break;
                    }

                    x -= dx;
                    if (x < 0) {
                        x = this.world.width - 1;
                    } else if (x >= this.world.width) {
                        x = 0;
                    }
                }
            }
        }

    }

    /**
     * Puts the list cursor on the first row for nodeIndex; nothing is removed, and the cursor
     * stays put when no row matches.
     */
    private void removeFromList(int nodeIndex) {
        for(int i = 0; i < this.itemList.getItemCount(); ++i) {
            if (((LabelWindow)this.itemList.getItem(i)).index == nodeIndex) {
                this.itemList.setCursor(i);
                break;
            }
        }

    }

    /**
     * Unlocked nodes craft through canCraft/craftNow. Locked ones also need
     * PlayerData.instance.mode, the left number of the points display, to reach coinCost, and
     * craft through craftWithRecycle. A false result makes the caller show the failure message.
     */
    private boolean tryBuy(int nodeIndex) {
        if (this.world.unlocked[nodeIndex]) {
            if (this.world.canCraft(nodeIndex)) {
                this.world.craftNow(nodeIndex);
                return true;
            }
        } else if (PlayerData.instance.mode >= this.world.coinCost[nodeIndex] && this.world.canCraftByStock(nodeIndex)) {
            this.world.craftWithRecycle(nodeIndex);
            return true;
        }

        return false;
    }

    @Override
    public void onChange(Component source, int eventType, int value) {
        // itemList events: 4 hides the screen, 1 picks a node, 2 is a cursor move and 12 is a
        // horizontal move with value as the column step.
        if (source == this.itemList) {
            if (eventType == 4) {
                this.hide();
            } else if (eventType == 1) {
                if (this.itemList.getIndex() < 0) {
                    return;
                }

                LabelWindow selectedLabel = (LabelWindow)this.itemList.getValue();
                int cellIdx = selectedLabel.index;
                Object DialogLines;
                int[] DialogLengths;
                if (this.mode == 0) {
                    // costText is kept for the purchase and failure messages shown after the
                    // dialog closes.
                    if (this.world.unlocked[cellIdx]) {
                        this.costText = this.texts[4][0];
                    } else {
                        this.costText = this.texts[4][1];
                    }

                    // Locked nodes with a coin cost get the fixed lines of row 5. Other nodes get
                    // one line with costText inserted; each entry has its own spacing value.
                    if (!this.world.unlocked[cellIdx] && this.world.coinCost[cellIdx] > 0) {
                        DialogLines = new Object[]{selectedLabel.toString(), this.separator, this.texts[5][0], this.texts[5][1], this.texts[5][2], this.texts[5][3], this.separator};
                        DialogLengths = new int[]{TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(1)};
                    } else {
                        // In a Japanese locale an XX placeholder is put in front so costText leads
                        // the line; elsewhere only an XX already in the text is replaced.
                        String buyText = (TextUtil.isJapaneseLocale() ? "XX" : "") + this.texts[6][0];
                        buyText = ArrayUtil.replaceAll(buyText, "XX", this.costText);
                        DialogLines = new Object[]{selectedLabel.toString(), this.separator, buyText, this.separator};
                        DialogLengths = new int[]{TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(1)};
                    }

                    LinearLayout2 formLayout = new LinearLayout2((Object[])DialogLines, DialogLengths, 1, 1);
                    this.buyDialog.delay = cellIdx;
                    this.buyDialog.tag = selectedLabel.payload;
                    this.buyDialog.setContentWindow((Component)formLayout);
                    this.buyDialog.open(this);
                } else if (PlayerData.instance.container.countById(14930) > 0) {
                    String confirmText = (TextUtil.isJapaneseLocale() ? "XX" : "") + this.texts[7][0];
                    confirmText = ArrayUtil.replaceAll(confirmText, "XX", selectedLabel.toString());
                    TextLabel warningLabel = new TextLabel(this.texts[8]);
                    warningLabel.setTextColor(-3205597);
                    warningLabel.align = 96;
                    LinearLayout2 formLayout = new LinearLayout2(new Object[]{confirmText, warningLabel, this.texts[7][1], this.separator}, new int[]{TextUtil.scaleX(10), TextUtil.scaleX(10), TextUtil.scaleX(4), TextUtil.scaleX(3)}, 1, 1);
                    // The confirm branch later reads the cell from confirmDialog.delay and the
                    // item from its tag.
                    this.confirmDialog = UiBuilder.newDialog(2, cellIdx, formLayout, this, this);
                    this.confirmDialog.tag = selectedLabel.payload;
                }
            } else if (eventType == 2) {
                // Cursor moves use the cursor row, while selection uses getValue.
                if (this.itemList.getCursorIndex() < 0) {
                    return;
                }

                LabelWindow selectedLabel = (LabelWindow)this.itemList.getCursorItem();
                int cellIdx = selectedLabel.index;
                ItemSlot3 node = (ItemSlot3)this.world.getNode(cellIdx);
                this.descLines = TextUtil.wrapText(node.options, TextUtil.scaleX(216), true);
                if (this.mode == 0) {
                    // Unlocked nodes show cost and stock counts from their child items. Locked
                    // nodes show point cost and input counts from their slot items. In both cases
                    // statValues counts how many of each item the player holds.
                    this.itemPrice = this.world.requiredRank[cellIdx];
                    int buffCount;
                    ItemDef[] buffItems;
                    if (this.world.unlocked[cellIdx]) {
                        this.titleText = this.texts[4][0];
                        this.itemStat = this.world.cost[cellIdx];
                        this.statIcons = this.world.stockCounts[cellIdx];
                        buffCount = this.world.getChildCount(cellIdx);
                        buffItems = new ItemDef[buffCount];

                        for(int i = 0; i < buffCount; ++i) {
                            buffItems[i] = this.world.getChild(cellIdx, i);
                        }
                    } else {
                        this.titleText = this.texts[4][1];
                        this.itemStat = this.world.pointCost[cellIdx];
                        this.statIcons = this.world.inputCounts[cellIdx];
                        buffCount = this.world.getSlotCountOf(cellIdx);
                        buffItems = new ItemDef[buffCount];

                        for(int i = 0; i < buffCount; ++i) {
                            buffItems[i] = this.world.getNodeAt(cellIdx, i);
                        }
                    }

                    this.statNames = new String[buffCount];
                    this.statValues = new int[buffCount];

                    for(int i = 0; i < buffCount; ++i) {
                        ItemDef child = buffItems[i];
                        this.statNames[i] = child.name;
                        this.statValues[i] = PlayerData.instance.container.countOf(child);
                    }

                    this.titleText = this.titleText + this.texts[4][2];
                } else {
                    this.itemLevel = node.level;
                }
            } else if (eventType == 12) {
                this.moveSelection(value);
            }
        } else if (source == this.buyDialog) {
            if (eventType == 1) {
                // Only choice 0 goes ahead; any other choice closes with no change.
                if (this.buyDialog.getIndex() != 0) {
                    return;
                }

                int cellIdx = this.buyDialog.delay;
                ItemDef targetItem = this.world.getNode(cellIdx);
                // The room check comes first, so a full container shows texts[9][0] and nothing is
                // crafted.
                if (!PlayerData.instance.container.hasRoomFor(targetItem, 1)) {
                    this.statusLabel.setLine(this.texts[9][0]);
                    this.statusLabel.open(this);
                } else if (this.tryBuy(cellIdx)) {
                    SoundManager.instance.play("se_itembuy");
                    // Rebuilding the list clears it, so the next call puts the cursor back on the
                    // node just crafted.
                    this.refreshList();
                    this.removeFromList(cellIdx);
                    ItemDef item = (ItemDef)this.buyDialog.tag;
                    // The two lines of row 10 are joined by <br> and split again after
                    // substitution.
                    String msgFormat = (TextUtil.isJapaneseLocale() ? "$1" : "") + this.texts[10][0] + "<br>" + (TextUtil.isJapaneseLocale() ? "$2" : "") + this.texts[10][1];
                    // With the pairs taken in order, XX becomes $2$1, then $1 becomes the item
                    // name and $2 becomes costText, so XX ends up as the cost text followed by the
                    // name.
                    String msgText = ArrayUtil.replaceAll(msgFormat, new String[]{"XX", "$2$1", "$1", item.name, "$2", this.costText});
                    String[] msgLines = TextUtil.splitString(msgText, "<br>");
                    this.statusLabel.setLines(msgLines);
                    this.statusLabel.open(this);
                } else {
                    // Failure line: texts[11][1] + costText + texts[11][2].
                    this.statusLabel.setLines(new String[]{this.texts[11][0], this.texts[11][1] + this.costText + this.texts[11][2]});
                    this.statusLabel.open(this);
                }
            }
        } else if (source == this.confirmDialog) {
            if (eventType == 1) {
                if (this.confirmDialog.getIndex() != 0) {
                    return;
                }

                int cellIdx = this.confirmDialog.delay;
                // Attaches the 14930 item found in the container to the cell, rebuilds the list
                // and opens a result dialog; closing that dialog (event 5) hides the whole screen.
                this.world.attachCore(cellIdx, PlayerData.instance.container.findById(14930));
                this.refreshList();
                String itemName = ((ItemDef)this.confirmDialog.tag).name;
                String msg = (TextUtil.isJapaneseLocale() ? "XX" : "") + this.texts[12][0];
                msg = ArrayUtil.replaceAll(msg, "XX", itemName);
                this.resultDialog = UiBuilder.newDialog(0, 0, msg, this, this);
            }
        } else if (source == this.resultDialog) {
            if (eventType == 5) {
                this.hide();
            }
        } else if (source == this.infoList && eventType == 5) {
            this.itemList.drawEvenIfCovered = false;
        }

    }

    @Override
    public void onOpen() {
        super.onOpen();
        // Placed by its menu, the board takes the input from the menu's list.
        this.activate();
        // Blocks the list until onDraw sees the table ready; the loading dialog has no listener
        // and is hidden from onDraw.
        this.pendingLoad = true;
        this.world.init();
        this.loadingDialog = UiBuilder.newDialog(0, 0, this.texts[1][0], this, null);
        this.loadingDialog.inputLocked = true;
        this.loadingDialog.animated = true;
        this.loadingDialog.setDimBackground(true);
    }

    @Override
    protected void onDraw(Graphics g) {
        // Runs once, on the first frame after the table is ready.
        if (this.pendingLoad && this.world.hasPending()) {
            this.pendingLoad = false;
            this.loadingDialog.hide();
            this.refreshList();
            this.itemList.activate();
            if (this.needsRebuild) {
                this.needsRebuild = false;
                this.itemList.drawEvenIfCovered = true;
                this.infoList.show();
                this.selectChild(this.infoList);
            }

            // Mode 1 opens an extra notice built from texts[3][0] and the coloured rows of
            // texts[2].
            if (this.mode == 1) {
                TextLabel infoLabel = new TextLabel(this.texts[2]);
                infoLabel.setTextColor(-3205597);
                infoLabel.align = 96;
                LinearLayout2 infoLayout = new LinearLayout2(new Object[]{this.texts[3][0], infoLabel}, new int[]{TextUtil.scaleX(8)}, 1, 1);
                UiBuilder.newDialog(0, 0, infoLayout, this, null);
            }
        }

        // The screen alpha is pushed into every icon and the button base on each frame, so fades
        // reach the bitmaps that are drawn later.
        int alpha = this.computeAlpha(255);

        for(int i = 0; i < this.icons.length; ++i) {
            this.icons[i].applyAlpha(alpha);
        }

        UiImages.buttonBase.applyAlpha(alpha);
        this.applyFade(alpha);
        super.frame.paint(this, g);
        // Grid and panel coordinates are relative to panelX; the origin is reset at the end.
        g.translate(Theme.panelX, 0);
        this.drawGrid(g, alpha);
        TextUtil.drawScaledImage(g, this.icons[2], TextUtil.scaleX(3), TextUtil.scaleX(2) + super.marginLeft, TextUtil.scaleX(24), TextUtil.scaleX(11), 0, 0, 24, 11, 24, 11);
        // Draws a 13x12 icon from source row 72, the seventh frame of the strip, next to the
        // points count.
        TextUtil.drawScaledImage(g, this.icons[0], TextUtil.scaleX(7), TextUtil.scaleX(108) + super.marginLeft, TextUtil.scaleX(13), TextUtil.scaleX(12), 0, 72, 13, 12, 13, 84);

        // Shows PlayerData.instance.mode against getTotal(), as "mode/total".
        String pointsText = String.valueOf(PlayerData.instance.mode) + "/";
        pointsText = pointsText + PlayerData.instance.getTotal();
        g.setColor(Theme.getWhiteWithAlpha(alpha));
        g.drawString(pointsText, TextUtil.scaleX(26), super.marginLeft + TextUtil.scaleX(108) + Theme.defaultFont.getLineHeight());
        g.drawString(this.cityName, TextUtil.scaleX(33), super.marginLeft + TextUtil.scaleX(1) + Theme.defaultFont.getLineHeight());
        // Mode 0 paints the title, rank, cost, stat rows and description; mode 1 paints the level
        // and description lower down.
        if (this.mode == 0) {
            BurstRenderer.drawChoiceListWithTitle(this.titleText, this.itemPrice, this.itemStat, this.statNames, this.statIcons, this.statValues, this.descLines, Theme.panelX + TextUtil.scaleX(3), super.marginLeft + TextUtil.scaleX(122), this.buttonSprites, g, alpha);
        } else {
            BurstRenderer.drawTitledPanel(this.itemLevel, this.descLines, -1, Theme.panelX + TextUtil.scaleX(2), super.marginLeft + TextUtil.scaleX(138), this.buttonSprites, g, alpha);
        }

        g.translate(0, 0);
    }

    /**
     * Rebuilds every row in column-major order, dropping the previous rows. Each row keeps the
     * node index and its ItemDef, which onChange reads back.
     */
    public void refreshList() {
        this.itemList.clearItems();

        for(int i = 0; i < this.world.width; ++i) {
            for(int j = 0; j < this.world.height; ++j) {
                int linkIdx = this.world.getMapValue(i, j);
                if (linkIdx >= 0) {
                    boolean newSlot = false;
                    if (this.mode == 0) {
                        // Mode 0 lists unlocked nodes, plus, when this city is
                        // Player.pendingAction, locked nodes whose parents are all unlocked; mode
                        // 1 lists nodes that isReleasable accepts.
                        newSlot = this.world.unlocked[linkIdx] || Player.instance.pendingAction == this.cityId && this.isUnlocked(linkIdx);
                    } else {
                        newSlot = this.world.isReleasable(linkIdx);
                    }

                    if (newSlot) {
                        ItemDef link = this.world.getNode(linkIdx);
                        LabelWindow row = new LabelWindow(null, link.name, null, TextUtil.scaleX(112));
                        row.index = linkIdx;
                        row.payload = link;
                        this.itemList.add((Object)row);
                    }
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        // Disposes the dialogs and the offscreen canvas and bitmap this screen made, then nulls
        // the fields before running a collection.
        super.onDestroy();
        this.buyDialog.dispose();
        this.buyDialog = null;
        this.statusLabel.dispose();
        this.statusLabel = null;
        this.panelGraphics.dispose();
        this.panelGraphics = null;
        this.panelBackground.release();
        this.panelBackground = null;
        GameLoop.runGc();
    }
}
