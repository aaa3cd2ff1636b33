/*
 * Runs a paged item-selection list as a state machine held in menuState. Each frame, paintItems
 * calls updateState to handle input, then render to draw the list, the container strip and the
 * dialog or arrows for the current state. Pages come from the ParamTable chosen in the
 * constructor. commitChoice and submitCounts hand work to that table and enter state 2, which
 * waits until primaryData and secondaryData are both null, rebuilds the rows and resumes the state
 * parked in mainDialog.delay. Each ChoiceWindow's delay field likewise holds the state to resume
 * when it closes. Rows keep their numbers as AnimatedSprite frame indexes: column 2 is the chosen
 * count and column 4 its upper limit.
 */
package unnamed;

public class PostMenuScreen extends ArrowSelector {
    /**
     * Main post menu screen to display the item selection items.
     */
    public static boolean enabled3 = true;
    /**
     * Page requested by the axis in state 0; set back to game.index when the page change is
     * declined.
     */
    private int selectedIndex2;
    /**
     * Current step: 0 browse pages and rows, 1 edit the cursor row's count, 2 wait for the table,
     * 3 confirm a page change, 4 confirm submit, 5 show a warning, 6 save and close, -1 closed.
     */
    private int menuState;
    /**
     * Decimal digits of the cursor row's column-4 value; render uses it to space the count arrows
     * apart.
     */
    private int digitCount;
    private ParamTable game;
    private ChoiceWindow confirmDialog;
    private ChoiceWindow warningDialog;
    /**
     * Set while a table request is outstanding; state 2 rebuilds rows only while it is true and
     * then clears it, so each request rebuilds once.
     */
    private boolean pendingCommit;
    final int buttonWidth;
    TextLabel label;
    /**
     * Accumulated frame time that drives the arrow bob in drawArrows.
     */
    private int animTick;
    /**
     * Loading dialog shown while the table works; its delay holds the state to enter once it
     * closes.
     */
    private ChoiceWindow mainDialog;
    /**
     * Text rows read from the wrapped text file: row 0 is the loading text, 1 the warning for
     * capacity 0, 2 the warning for counts that do not fit, 4 and 5 the confirm prompts, and 6 a
     * template filled from 7 or 8.
     */
    private String[] texts[];
    
    /**
     * Builds one five-column row: 0 the item cell, 1 a multiplication sign, 2 a new sprite holding
     * the editable count, 3 a frame border, 4 a sprite whose frame index is onHand and serves as
     * the count's upper limit. Every getItem(n) cast in this class relies on this column order.
     */
    private LinearLayout2 createRow(ItemDef item, short qty, int onHand) {
        // Name column is 20 line heights wide and the quantity label 6.
        int nameW = Theme.getLineHeight()*10*2;
        int qtyW = Theme.getLineHeight()*6;
        
        ItemSlot itemCell = new ItemSlot(item, nameW, TextUtil.scaleX(12), qty, true);
        itemCell.showCount = false;
        itemCell.active3 = false;
        
        TextLabel sep = new TextLabel("\u00d7", qtyW, Theme.defaultFont.getRaw());
        sep.align = 2;
        
        AnimatedSprite num = new AnimatedSprite(3, 4);
        Border itemFrame = DigitRenderer.createFrame(4);
        
        AnimatedSprite qtyHeld = new AnimatedSprite(3, 4, 1);
        
        qtyHeld.setFrameIndex(onHand);
        
        return new LinearLayout2(new Object[] { itemCell, sep, num, itemFrame, qtyHeld }, null);
    }
    
    /**
     * Asks the table for page question, parks the current state in mainDialog.delay and switches
     * to 2. The constructor calls it in state 0, so the first load returns to browsing.
     */
    private void commitChoice(int question) {
        mainDialog.show();
        
        game.setLevel(question);
        
        pendingCommit = true;
        mainDialog.delay = menuState;
        menuState = 2;
    }
    
    /**
     * Moves the cursor by the tab delta with wraparound: past the last row goes to 0, before row 0
     * goes to the last row. It then refreshes the tooltip from the new row and recounts
     * digitCount.
     */
    private void countItems() {
        cursor += InputState.instance.getTabDelta();
        
        if (cursor > this.getItemCount()-1) {
            cursor = 0;
        } else if (cursor < 0) {
            cursor = this.getItemCount()-1;
        }
        
        LinearLayout2 row = (LinearLayout2) this.getCursorItem();
        
        ItemSlot item = (ItemSlot) row.getItem(0);
        
        setTooltip(item.getSource().options);
        
        int c = ((AnimatedSprite)row.getItem(4)).getFrameIndex();
        
        // Counts digits by repeated division: 125 gives 3 (125, 12, 1), and 0 gives 0.
        for (digitCount = 0; c > 0; digitCount++, c /= 10) {}
    }
    
    private void showLabel(TextLabel label, int align) {
        this.label = label;
        this.label.align = align;
        this.resetOptions(new Object[] { this.label });
    }
    
    /**
     * Builds a warning or confirm window with the default style, a cooldown of 3 and full opacity.
     */
    private ChoiceWindow createButton(int color, String[] lines) {
        ChoiceWindow btn = new ChoiceWindow(color);
        btn.setRenderer(UiBuilder.defaultStyle);
        btn.cooldownTime = 3;
        btn.setAlpha(255);
        btn.setLinesFitted(lines);
        
        return btn;
    }
    
    @Override
    protected void paintItems(Graphics pen) {
        // Logic runs before drawing, so render already sees the state chosen this frame.
        updateState();
        render(pen);
    }
    
    protected void updateState() {
        InputState input = InputState.instance;
        
        // Reset every frame. Only state 2 turns enabled back on, once the loading dialog closes,
        // and only state 5 turns wrap off.
        this.enabled = false;
        this.wrap = true;
        
        switch (menuState) {
        case 0:
            if (input.isConfirmPressed()) {
                menuState = 1;
            } else {
                // Page arrows act only with more than one page, and the index wraps: with 3 pages,
                // 2+1 becomes 0 and 0-1 becomes 2. State 3 then decides whether to load it.
                if (input.getAxisDelta() != 0 && game.count > 1) {
                    selectedIndex2 += input.getAxisDelta();
                    
                    if (game.count > selectedIndex2 && selectedIndex2 >= 0) {
                        menuState = 3;
                    } else {
                        selectedIndex2 = selectedIndex2 < 0 ? game.count-1 : 0;
                        menuState = 3;
                    }
                }
            }
            
            // Tab and cancel are still read after confirm has set state 1 in this frame.
            if (input.getTabDelta() != 0) {
                countItems();
            } else if (input.isCancelPressed()) {
                menuState = 6;
                hide();
            }
            break;
        case 1:
            if (input.getAxisDelta() != 0) {
                LinearLayout2 row = (LinearLayout2) this.getCursorItem();
                
                AnimatedSprite onHand = (AnimatedSprite) row.getItem(2);
                AnimatedSprite have = (AnimatedSprite) row.getItem(4);
                
                ItemSlot itemSlot = (ItemSlot) row.getItem(0);
                
                ItemDef itemType = (ItemDef) itemSlot.getSource();
                
                // Stepping wraps. Below 0 it jumps to the lesser of the container's total for this
                // item and the column-4 limit; above the limit it drops to 0. For example, limit
                // 5, count 5 and +1 gives 6, so 0.
                int amt = onHand.getFrameIndex()+input.getAxisDelta();
                
                if (amt < 0) {
                    amt = PlayerData.instance.container.totalCount(itemType);
                    
                    if (amt > have.getFrameIndex()) {
                        amt = have.getFrameIndex();
                    }
                }
                
                if (amt > have.getFrameIndex()) {
                    amt = 0;
                }
                
                // Lowering a nonzero count is applied without a check. Raising it, or wrapping
                // from 0 to the top, is tested first by isValidCombination.
                if (input.getAxisDelta() <= 0 && onHand.getFrameIndex() != 0) {
                    onHand.setFrameIndex(amt);
                } else {
                    if (isValidCombination(row, itemType, amt)) {
                        onHand.setFrameIndex(amt);
                    } else {
                        // delay keeps state 1, so closing the warning resumes editing.
                        warningDialog = createButton(0, texts[2]);
                        warningDialog.delay = menuState;
                        warningDialog.show();
                        menuState = 5;
                    }
                }
            } else if (input.isConfirmPressed()) {
                if (hasAnyCount()) {
                    menuState = 4;
                } else {                    
                    // Fills the $1, $2 and $3 placeholders of texts[6] with the three strings of
                    // texts[7] or texts[8], depending on Platform.isPrimary.
                    int no = Platform.isPrimary() ? 7 : 8;

                    warningDialog = createButton(0, ArrayUtil.replaceAll(texts[6], new String[] { "$1", texts[no][0], "$2", texts[no][1], "$3", texts[no][2] } ));
                    warningDialog.delay = menuState;
                    warningDialog.show();
                    menuState = 5;
                }
            } else if (input.isCancelPressed()) {
                this.wrap = true;
                menuState = 0;
            }
            
            // The cursor stays put on the frame a warning opens.
            if (input.getTabDelta() != 0 && menuState != 5) {
                countItems();
            }
            return;
        case 2:
            // Polled each frame until the table has released both data fields, then rows are
            // rebuilt once.
            if (pendingCommit && (game.primaryData == null && game.secondaryData == null)) {
                // With capacity 0 the warning follows the loading dialog: mainDialog resumes in
                // state 5, and the warning then resumes in state 6, which closes the screen.
                if (game.capacity == 0) {
                    warningDialog = createButton(0, texts[1]);
                    warningDialog.delay = 6;
                    warningDialog.show();
                    mainDialog.delay = 5;
                } else {
                    clearItems();
                
                    if (game.capacity > 0) {
                        // Rows come from parallel arrays read up to names.length: frames gives the
                        // item, codes the ItemSlot quantity and ids the column-4 limit.
                        for (int i = 0; i < game.names.length; i++) {
                            this.add(createRow(game.frames[i], game.codes[i], game.ids[i]));
                        }
                    }
                    
                    AnimatedSprite dst = (AnimatedSprite) ((LinearLayout2)this.getCursorItem()).getItem(4);
                    int c = dst.getFrameIndex();
                    
                    for (digitCount = 0; c > 0; digitCount++, c /= 10) {}
                    
                    // Overwrites the state parked by commitChoice or submitCounts, so a load with
                    // rows always lands in browsing.
                    mainDialog.delay = 0;
                }
                
                mainDialog.hide();
                
                pendingCommit = false;
            }
            
            if (!mainDialog.active) {
                if (mainDialog.delay == 0) {
                    // Shows a one-based page number: index 0 of 3 pages reads 1/3.
                    showLabel(new TextLabel(game.index+1+"/"+game.count, buttonWidth, Theme.defaultFont.getRaw()), 96);                    
                    
                    LinearLayout2 row = (LinearLayout2) this.getCursorItem();
                    ItemSlot item = (ItemSlot) row.getItem(0);
                    
                    setTooltip(item.getSource().options);
                }
                
                this.enabled = true;
                menuState = mainDialog.delay;
            }
            return;
        case 3:
            // With no counts entered nothing would be lost, so the page loads without asking.
            if (!hasAnyCount()) {
                commitChoice(selectedIndex2);
            } else {
                // The dialog is created on the state's first frame and activated on later frames.
                // It is disposed and nulled when it closes, so the next visit builds a fresh one.
                if (confirmDialog == null) {
                    confirmDialog = createButton(2, texts[4]);
                    confirmDialog.show();
                } else {
                    confirmDialog.activate();
                }
                
                if (!confirmDialog.active) {
                    // Cursor 0 accepts. Any other answer restores selectedIndex2 to the loaded
                    // page and returns to browsing.
                    if (confirmDialog.cursor == 0) {
                        commitChoice(selectedIndex2);
                    } else {
                        AnimatedSprite dst = (AnimatedSprite) ((LinearLayout2) this.getCursorItem()).getItem(4);
                        int c = dst.getFrameIndex();
                        
                        digitCount = 0;
                        while (c > 0) {
                            digitCount++;
                            c /= 10;
                        }
                        
                        selectedIndex2 = game.index;
                        menuState = 0;
                    }
                    
                    confirmDialog.dispose();
                    confirmDialog = null;
                }
            }
            return;
        case 4:
            if (confirmDialog == null) {
                confirmDialog = createButton(2, texts[5]);
                confirmDialog.show();
            } else {
                confirmDialog.activate();
            }
            
            if (!confirmDialog.active) {
                // Cursor 0 submits the counts; any other answer resumes editing.
                if (confirmDialog.cursor == 0) {
                    submitCounts();
                } else {
                    menuState = 1;
                }
                
                confirmDialog.dispose();
                confirmDialog = null;
            }
            return;
        case 5:
            this.wrap = false;
            this.enabled = false;
            warningDialog.activate();
            
            // Cancel closes the warning unless getIndex returns 2.
            if (warningDialog.getIndex() != 2 && input.isCancelPressed()) {
                warningDialog.hide();
            }
            
            if (!warningDialog.active) {
                // Returns to the state stored when the warning opened.
                menuState = warningDialog.delay;
                warningDialog.dispose();
                warningDialog = null;
            }
            break;
        case 6:
            PlayerData.instance.flush();
            hide();
            // Once: the step runs each frame, also while the close goes on out of sight.
            menuState = -1;
            break;
        default:
            break;
        }
    }
    
    /**
     * Gathers the id and count of each row whose column-2 count is above 0. For example, counts 0,
     * 2 and 1 give the ids of rows 1 and 2 with amounts {2, 1}. It passes them to
     * game.setPositions, then waits in state 2 with state 4 parked, as commitChoice does.
     */
    private void submitCounts() {
        int[] items = new int[0];
        int[] amounts = new int[0];
        
        for (int i = 0; i < this.getItemCount(); i++) {
            LinearLayout2 row = (LinearLayout2)this.getItem(i);
            AnimatedSprite onHand = (AnimatedSprite)row.getItem(2);
            int c = onHand.getFrameIndex();
            
            if (c > 0) {
                ItemSlot itemSlot = (ItemSlot)row.getItem(0);
                items = ArrayUtil.append(items, ((ItemDef)itemSlot.getSource()).id);
                amounts = ArrayUtil.append(amounts, c);
            }
        }
        
        game.setPositions(items, amounts);
        
        pendingCommit = true;
        mainDialog.delay = menuState;
        mainDialog.show();
        menuState = 2;
    }
    
    /**
     * Returns true at the first row whose column-2 count is above 0, and false for an empty list.
     */
    private boolean hasAnyCount() {
        for (int i = 0; i < this.getItemCount(); i++) {
            LinearLayout2 row = (LinearLayout2) this.getItem(i);
            AnimatedSprite onHand = (AnimatedSprite) row.getItem(2);
            if (onHand.getFrameIndex() > 0) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Builds every item and count as they would be after the change, with amount replacing the
     * changed row's count, and lets the player's container decide whether all of them fit
     * together.
     */
    private boolean isValidCombination(LinearLayout2 changed, ItemDef changedDef, int amount) {
        ItemDef[] items = new ItemDef[this.getItemCount()];
        int[] counts = new int[this.getItemCount()];
        
        for (int k = 0; k < this.getItemCount(); k++) {
            LinearLayout2 row = (LinearLayout2)this.getItem(k);
            AnimatedSprite onHand = (AnimatedSprite)row.getItem(2);
            int c = onHand.getFrameIndex();
            ItemSlot itemSlot = (ItemSlot)row.getItem(0);
            ItemDef itemType = (ItemDef) itemSlot.getSource();
            
            if (row.equals(changed)) {
                items[k] = changedDef;
                counts[k] = amount;
            } else {
                items[k] = itemType;
                counts[k] = c;
            }
        }
        
        return PlayerData.instance.container.canFitAll(items, counts);
    }
    
    public PostMenuScreen(int mode) {
        super();
        
        // Mode 0 uses a new SaveState; any other mode uses the shared ArenaRecordMessage, created
        // first if absent.
        selectedIndex2 = 0;
        menuState = 0;
        game = null;
        pendingCommit = false;
        animTick = 0;
        buttonWidth = Theme.getLineHeight()*18*2;
        
        GameLoop.runGc();
        UiImages.loadIconSet(12);
        
        texts = TextUtil.wrapTextRows("ui/txt/post_menu.txt", ResourceLoader.getInstance());
        
        if (mode == 0) {
            game = new SaveState();
        } else {
            if (ArenaRecordMessage.getInstance() == null) {
                ArenaRecordMessage.resetInstance();
            }
            
            game = ArenaRecordMessage.getInstance();
        }
        
        SpriteCache.loadTileSheets();
        
        ScrollBar scrollBar = new ScrollBar(TextUtil.scaleX(14)+TextUtil.scaleX(2), TextUtil.scaleX(14));
        setupWithListener(8, buttonWidth, scrollBar, null, 2);
        
        this.mainDialog = new ChoiceWindow(0, texts[0][0]);
        this.mainDialog.setRenderer(new PanelBorder());
        this.mainDialog.setAlpha(255);
        this.mainDialog.inputLocked = true;
        this.mainDialog.animated = true;
        
        // Starts the first page load before show, so the screen opens in state 2 behind the
        // loading dialog.
        commitChoice(0);
        
        show();
        
        // These assignments run after setupWithListener and override its layout; the arrow bounds
        // come from the scroll bar.
        marginLeft = TextUtil.scaleX(14)+TextUtil.scaleX(2);
        
        int[] b = scrollBar.getBounds();
        arrowRight = b[2];
        arrowLeft = b[3];
        
        contentY = -TextUtil.scaleX(14);
        arrowY = -TextUtil.scaleX(14);
        // Input stays off until state 2 finishes the first load.
        enabled = false;
        wrap = false;
    }
    
    /**
     * Draws the base list, then the container strip just below it, then the overlay for the
     * current state.
     */
    public void render(Graphics pen) {
        super.paintItems(pen);
        
        boolean debug = GameLoop.instance.getLogger().isDebugEnabled();
        
        animTick += GameLoop.frameMs;
        
        // Resets the tick once the int sum wraps negative.
        if (animTick < 0) {
            animTick = 0;
        }
        
        BurstRenderer.drawBrItem(PlayerData.instance.container, posX+TextUtil.scaleX(2), posY+height+TextUtil.scaleX(1), pen);
        
        switch (menuState) {
        case 0:
            if (game.count > 1) {
                // Arrow height depends on whether debug logging is on.
                drawArrows(pen, 120, debug ? 43 : 83, 100);
            }
            
            return;
        case 1:
            if (this.getItemCount() > 0) {
                // The arrows sit on the cursor's visible row, 13 units per row, and spread by
                // digitCount*12+12: 2 digits gives 36.
                drawArrows(pen, 185, (debug ? 62 : 102)+getCursorOffset()*13, digitCount*12+12);
            }
            return;
        case 2:
            if (mainDialog != null && mainDialog.active) {
                mainDialog.render(pen);
            }
            return;
        case 3:
            if (confirmDialog != null && confirmDialog.active) {
                confirmDialog.render(pen);
            }
            return;
        case 4:
            if (confirmDialog != null && confirmDialog.active) {
                confirmDialog.render(pen);
            }
            return;
        case 5:
            if (warningDialog != null && warningDialog.active) {
                warningDialog.render(pen);
            }
            return;
        case 6:
            break;
        }
    }
    
    /**
     * Draws the left and right halves of a 10x9 icon, each widthp/2 from xp and shifted by the
     * same offset in opposite directions. The sine argument ((animTick%500)*180)/500 runs from 0
     * to 179 every 500 ticks; 250 gives 90.
     */
    private void drawArrows(Graphics pen, int xp, int yp, int widthp) {
        int off = -(int)(3.0F*MathUtil.sin(((this.animTick%500)*180)/500));
        
        TextUtil.drawScaledImage(pen, UiImages.iconSets[12][4], TextUtil.scaleX(xp-widthp/2-1 + off), TextUtil.scaleX(yp), TextUtil.scaleX(5), TextUtil.scaleX(9), 0, 0, 5, 9, 10, 9);
        TextUtil.drawScaledImage(pen, UiImages.iconSets[12][4], TextUtil.scaleX(widthp/2+xp-1 - off), TextUtil.scaleX(yp), TextUtil.scaleX(5), TextUtil.scaleX(9), 5, 0, 5, 9, 10, 9);	
    }
}
