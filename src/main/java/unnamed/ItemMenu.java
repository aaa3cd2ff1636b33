/*
 * Scrollable item list shared by several menus, chosen by menuType: it builds rows from an ItemBag
 * or a Vector of stacks, filtered by the current tab, and handles its own events and those of its
 * child popups in onChange. In the field menu (type 0), picking a row opens confirmPopup. That
 * leads either to the target selector (showUseDialog, then tryCraftWith) or to a count-selection
 * state (state 1), which goes through actionMenu and an optional warning popup to applyItemAction.
 * In battle (type 1), a usable row opens the target selector and the chosen targets are queued.
 * After the stacks change, fillList rebuilds the tab and the cursor is clamped to the new row
 * count.
 */
package unnamed;

import java.util.Vector;

public class ItemMenu extends SelectionList
    implements CursorListener
{

    /**
     * Filter codes. fillList receives tabIndex directly, so each code must equal its tab's
     * position. The constructor rewrites them for the non-dev tab layout, and because they are
     * static the new values hold for every menu built later.
     */
    public static int FILTER_ALL = 0;
    public static int FILTER_WEAPON = 1;
    public static int FILTER_ARMOR = 2;
    public static int FILTER_ITEM = 3;
    public static int FILTER_TOOL = 4;
    public static int FILTER_SCROLL = 5;
    public static int FILTER_MISC = 6;
    public static int FILTER_ANY = 7;
    private static final int headerHeight = TextUtil.scaleX(28);
    /**
     * Set in the static block to line height times 24, and used as the starting row width columnX.
     */
    private static final int defaultWidth;
    /**
     * When false, the members-item option is never offered and actionMenu confirmations do
     * nothing.
     */
    public static boolean showWarning = true;
    /** Set once the constructor has built the list; ignoreClose is set while a shop dialog over the list is open. */
    public boolean initialized, ignoreClose;
    private BattleScreen host;
    private ItemBag itemList;
    private Vector itemVector;
    /**
     * Milliseconds fed to the tab-arrow sway animation; reset while the list is unfocused or
     * choosing a count.
     */
    private int itemScroll;
    protected final int margin;
    private int columnX;
    protected SelectionList confirmPopup;
    protected ChoiceWindow actionMenu;
    protected ChoiceWindow secondaryPopup;
    protected TargetSelector usePanel;
    protected String labels[][];
    public int tabIndex;
    protected StringTable messages;
    private String tabNames[];
    protected int menuType;
    private ChoiceWindow messageBox;
    /**
     * 0 while browsing, 1 while a count is being chosen on the cursor row; changed only through
     * setCursorMode.
     */
    public int state;

    /**
     * Turns a filter code into the value KindTable.kindOf returns for that kind, or -1 for codes
     * it does not know. For example, FILTER_ITEM (3 in dev mode) maps to 6, which matches the
     * kinds[6] tab at position 3.
     */
    private int mapFilterToTab(int i)
    {
        int j = -1;
        if(i == FILTER_ALL)
            j = 0;
        else
        if(i == FILTER_WEAPON)
            j = 1;
        else
        if(i == FILTER_ARMOR)
            j = 2;
        else
        if(i == FILTER_TOOL)
            j = 3;
        else
        if(i == FILTER_SCROLL)
            j = 4;
        else
        if(i == FILTER_MISC)
            j = 5;
        else
        if(i == FILTER_ITEM)
            j = 6;
        return j;
    }

    /**
     * Tab step for this frame: the tabs stand in a row. Subclasses may add other input.
     */
    protected int countItems()
    {
        return InputState.instance.getTabDelta();
    }

    /**
     * Rebuilds every row for filter i, reading from the bag when one was given and otherwise from
     * the vector, then appends quest rewards and refreshes the tooltip.
     */
    public void fillList(int i)
    {
        clearItems();
        int j = itemList == null ? itemVector.size() : itemList.size();
        for(int k = 0; k < j; k++)
        {
            ItemStack itemstack;
            if(itemList != null)
                itemstack = itemList.getItem(k);
            else
                itemstack = (ItemStack)itemVector.elementAt(k);
            // FILTER_ANY skips the kind test, so every stack gets a row.
            if(i == FILTER_ANY || KindTable.kindOf(itemstack.def) == mapFilterToTab(i))
            {
                ItemSlot itemslot = new ItemSlot(itemstack, columnX, TextUtil.scaleX(12));
                itemslot.applyMode(menuType);
                add(itemslot);
            }
        }

        // Quest reward rows are added only on the misc and any tabs, when the source is a vector
        // or a bag labelled kindHeader, and never in menu type 5. They carry no stack, so getItem
        // returns null and selecting one does nothing.
        if((i == FILTER_MISC || i == FILTER_ANY) && (itemList == null || itemList.label.equals(KindTable.kindHeader)) && menuType != 5)
        {
            QuestEntry aquest[] = QuestEntry.activeQuests;
            if(aquest != null)
            {
                for(int l = 0; l < aquest.length; l++)
                {
                    if(aquest[l] == null)
                        continue;
                    ItemDef aitemdef[] = aquest[l].getRewards(true);
                    if(aitemdef == null)
                        continue;
                    for(int i1 = 0; i1 < aitemdef.length; i1++)
                    {
                        ItemSlot itemslot1 = new ItemSlot(aitemdef[i1], columnX, TextUtil.scaleX(12), 1);
                        itemslot1.applyMode(menuType);
                        add(itemslot1);
                    }

                }

            }
        }
        // With no rows left the tooltip is cleared so it does not show a removed item.
        if(getItemCount() > 0)
            setTooltip(((ItemSlot)getCursorItem()).getSource().options);
        else
            setTooltip("");
        // Event 13 tells listeners the rows were rebuilt.
        notifyListeners(13, 0);
    }

    /**
     * Events from this list: 1 selects the row, 2 refreshes the tooltip, 4 closes the menu, 6
     * rebuilds the list. Events from usePanel, confirmPopup, actionMenu and secondaryPopup follow
     * the selection flow described at the top.
     */
    @Override
    public void onChange(Component component, int i, int j)
    {
        if(component == this)
        {
            if(i == 1)
            {
                // Selection is ignored while item commands wait to be sent or no row is selected.
                if(PlayerData.instance.isClear() && getIndex() >= 0)
                {
                    ItemSlot itemslot = (ItemSlot)getCursorItem();
                    ItemStack itemstack = itemslot.getItem();
                    if(itemstack != null)
                    {
                        String as[] = new String[1];
                        if(menuType == 0)
                        {
                            // Outside count mode, selecting a row in the field menu offers "use"
                            // when the item is usable, and the members option when that applies;
                            // if neither applies, the reason from canUse is shown in messageBox.
                            if(state != 1)
                            {
                                boolean flag = ItemUtil.canUse(itemstack.def, menuType, as);
                                if(flag || itemstack.def.isMembers())
                                {
                                    confirmPopup.clearItems();
                                    if(flag)
                                        confirmPopup.add(labels[2][0]);
                                    if(showWarning && itemstack.def.isMembers() && !PlayerData.instance.isInBank(itemstack))
                                        confirmPopup.add(labels[2][1]);
                                    if(confirmPopup.getItemCount() > 0)
                                    {
                                        SoundManager.instance.play("se_submit2");
                                        confirmPopup.recalcSize();
                                        // The popup is placed at the list's right edge minus the
                                        // margin and bottom-aligned with the list, then pushed
                                        // left if it would run past the limit.
                                        confirmPopup.setPosition(anchorX + width - margin, anchorY + height - confirmPopup.getHeight());
                                        if(confirmPopup.anchorX + confirmPopup.getWidth() > Screen2.getScreenHeight())
                                            confirmPopup.anchorX = Screen2.getScreenHeight() - confirmPopup.getWidth();
                                        confirmPopup.setCursor(0);
                                        if(confirmPopup.getItemCount() >= 2)
                                        {
                                            boolean aflag[] = new boolean[4];
                                            aflag[1] = true;
                                            aflag[0] = true;
                                            confirmPopup.setFlags(aflag);
                                        }
                                        confirmPopup.activate();
                                    }
                                } else
                                if(as[0] != null)
                                {
                                    messageBox.setButtonMode(0);
                                    messageBox.setLine(as[0]);
                                    messageBox.onReset();
                                }
                            } else
                            {
                                // Confirming in count mode leaves that mode and fills actionMenu
                                // with a copy of the row without count or icon, a sprite whose
                                // frame is the chosen count, and labels[4][0] below.
                                setCursorMode(0);
                                ItemSlot itemslot2 = new ItemSlot(itemstack, TextUtil.scaleX(120), TextUtil.scaleX(12));
                                itemslot2.active3 = false;
                                itemslot2.showCount = false;
                                itemslot2.showPrimary = false;
                                AnimatedSprite animatedsprite = new AnimatedSprite(5, 4);
                                animatedsprite.setFrameIndex(itemslot.selectedCount);
                                Object aobj[] = {
                                    new LinearLayout2(new Object[] {
                                        itemslot2, animatedsprite
                                    }, null), labels[4][0]
                                };
                                LinearLayout2 linearlayout2 = new LinearLayout2(aobj, new int[] {
                                    TextUtil.scaleX(2)
                                }, 1, 1);
                                actionMenu.setContentWindow(linearlayout2);
                                actionMenu.tag = itemslot;
                                actionMenu.setListener(this);
                            }
                        } else
                        if(menuType == 1)
                        {
                            // In battle, a usable item clears the selection and opens the target
                            // selector; otherwise canUse's reason is shown, if it gave one.
                            boolean flag1 = ItemUtil.canUse(itemstack.def, menuType, as);
                            if(flag1)
                            {
                                SoundManager.instance.play("se_submit2");
                                clearSelectedIndex();
                                showUseDialog(itemstack);
                            } else
                            if(as[0] != null)
                            {
                                messageBox.setButtonMode(0);
                                messageBox.setLine(as[0]);
                                messageBox.onReset();
                            }
                        }
                    }
                }
            } else
            if(i == 2)
            {
                setTooltip(((ItemSlot)getCursorItem()).getSource().options);
            } else
            if(i == 4)
                deactivate();
            else
            if(i == 6)
            {
                // The cursor index is kept when the row still exists. For example, cursor 5 with 5
                // rows left moves to 4, and with no rows it becomes -1 and the tooltip is cleared.
                int k = getCursorIndex();
                fillList(tabIndex);
                if(k >= getItemCount())
                    k = getItemCount() - 1;
                if(k >= 0)
                    setCursor(k);
                else
                if(getCursorIndex() < 0)
                    setTooltip("");
            }
        } else
        if(component == usePanel)
        {
            if(i == 1)
            {
                // showUseDialog stopped the field menu drawing under the panel; this turns drawing
                // back on.
                if(menuType == 0)
                    drawEvenIfCovered = true;
                usePanel.hide();
                Creature acreature[] = usePanel.getSelectedTargets();
                if(acreature != null && !PlayerStatus.instance.spare6)
                {
                    ItemStack itemstack1 = (ItemStack)usePanel.userData2;
                    // The menu closes after a use only in battle or for a special item. A plain
                    // field item leaves it open, with the list rebuilt in tryCraftWith.
                    if(tryCraftWith(itemstack1, acreature) && (menuType == 1 || itemstack1.isSpecialItem()))
                    {
                        notifyListeners(7, 0);
                        deactivate();
                    }
                }
            } else
            if(i == 4)
            {
                if(menuType == 0)
                    drawEvenIfCovered = true;
                usePanel.hide();
                Screen2.getInstance().showPrompt(0, labels[0][0]);
            }
        } else
        if(component == confirmPopup)
        {
            if(i == 1)
            {
                // The "use" option opens the target selector. The other option enters count mode
                // with the range 1 to the full count, for example "12/12" for a stack of 12, and
                // the player scrolls down from there.
                ItemSlot itemslot1 = (ItemSlot)getCursorItem();
                ItemStack itemstack2 = itemslot1.getItem();
                clearSelectedIndex();
                if(((String)confirmPopup.getValue()).equals(labels[2][0]))
                    showUseDialog(itemstack2);
                else
                {
                    itemslot1.minCount = 1;
                    itemslot1.selectedCount = itemstack2.getCount();
                    itemslot1.label = itemslot1.selectedCount + "/" + itemslot1.maxCount;
                    setCursorMode(1);
                }
                confirmPopup.deactivate();
            }
        } else
        if(component == actionMenu)
        {
            // The follow-up popup is chosen in this order: members flag, then non-empty slots,
            // then a non-zero order. If none applies, the chosen count is applied at once.
            if(i == 1 && showWarning && actionMenu.getIndex() == 0)
            {
                ItemSlot itemslot2 = (ItemSlot)actionMenu.tag;
                ItemStack itemstack3 = itemslot2.getItem();
                if(itemstack3.def.members)
                {
                    secondaryPopup = new ChoiceWindow(2);
                    secondaryPopup.setAlpha(192);
                    secondaryPopup.addListener(this);
                    secondaryPopup.setLines(labels[5]);
                    secondaryPopup.setListener(this);
                } else
                if(itemstack3.slots.length > 0)
                {
                    secondaryPopup = new ChoiceWindow(2);
                    secondaryPopup.addListener(this);
                    secondaryPopup.setText(messages.getLabel(0));
                    secondaryPopup.setListener(this);
                } else
                if(itemstack3.getOrder() != 0)
                {
                    secondaryPopup = new ChoiceWindow(2);
                    secondaryPopup.addListener(this);
                    secondaryPopup.setText(messages.getLabel(1));
                    secondaryPopup.setListener(this);
                } else
                {
                    applyItemAction(itemstack3, itemslot2.selectedCount);
                }
            }
        } else
        if(component == secondaryPopup && i == 1 && secondaryPopup.getIndex() == 0)
        {
            // The row saved in actionMenu.tag supplies both the stack and the count chosen
            // earlier.
            ItemSlot itemslot3 = (ItemSlot)actionMenu.tag;
            applyItemAction(itemslot3.getItem(), itemslot3.selectedCount);
        }
    }

    /**
     * Special items set up the selector from their ItemExtra, and other items from their skill
     * form. The stack is kept in userData2 until tryCraftWith reads and clears it.
     */
    protected void showUseDialog(ItemStack itemstack)
    {
        drawEvenIfCovered = false;
        if(itemstack.isSpecialItem())
            usePanel.resetWithEvent((ItemExtra)itemstack.def);
        else
            usePanel.applyStateFlags(itemstack.asSkill());
        usePanel.userData2 = itemstack;
        usePanel.show();
        Screen2.getInstance().showPrompt(0, labels[0][1]);
    }

    /**
     * Hands the stack and count i to PlayerData.discardItem, then rebuilds the current tab and
     * clamps the cursor as in event 6. A null stack does nothing.
     */
    protected void applyItemAction(ItemStack itemstack, int i)
    {
        if(itemstack != null)
        {
            actionMenu.tag = null;
            PlayerData.instance.discardItem(itemstack, i);
            int j = getCursorIndex();
            fillList(tabIndex);
            if(j >= getItemCount())
                j = getItemCount() - 1;
            if(j >= 0)
                setCursor(j);
            else
                setTooltip("");
        }
    }

    /**
     * Returns true when the item was queued in battle, used on the targets, or passed to
     * showItemLimit; the other special-item cases show a message window and return false.
     */
    protected boolean tryCraftWith(ItemStack itemstack, Creature acreature[])
    {
        boolean flag = false;
        if(itemstack == null)
            flag = false;
        else
        {
            // Cleared first so the same stack cannot be sent twice from the selector.
            usePanel.userData2 = null;
            if(menuType == 1)
            {
                host.battle.queueItem(itemstack, acreature);
                flag = true;
            } else
            if(itemstack.isSpecialItem())
            {
                ChoiceWindow choicewindow = new ChoiceWindow(0);
                ItemExtra itemextra = (ItemExtra)itemstack.def;
                int i = PlayerStatus.instance.entryCount;
                int j = SaveData2.instance.requestLimit;
                // When the minutes left exceed both 30 and the item's step: reaching startLevel
                // entries shows a limit line, an existing entry for min shows labels[8][0], and
                // otherwise the limit is shown and true returned.
                if(j > 30 && j > itemextra.step)
                {
                    if(i >= PlayerStatus.startLevel)
                    {
                        String s = ArrayUtil.replace(labels[7][0] + (TextUtil.isJapaneseLocale() ? "XX" : "") + labels[7][1], "XX", PlayerStatus.startLevel);
                        choicewindow.setLine(s);
                    } else
                    if(PlayerStatus.instance.hasEntry(itemextra.min))
                    {
                        choicewindow.setLine(labels[8][0]);
                    } else
                    {
                        BattleUtils.showItemLimit(itemstack);
                        return true;
                    }
                } else
                {
                    // Example: requestLimit 20 is not above 30, so the four-line message is shown
                    // with 20 put in place of XX. In the Japanese locale an extra XX slot is
                    // inserted between two of the parts.
                    String s1 = ArrayUtil.replace(labels[6][0] + "<br>" + labels[6][1] + (TextUtil.isJapaneseLocale() ? "XX" : "") + labels[6][2] + "<br>" + labels[6][3], "XX", j);
                    choicewindow.setLinesFitted(TextUtil.splitString(s1, "<br>"));
                }
                choicewindow.setListener(this);
                flag = false;
            } else
            {
                BattleUtils.useItemOnTargets(itemstack, acreature);
                // The menu stays open, and the used stack may be gone: the tab is rebuilt (event 6).
                onChange(this, 6, 0);
                flag = true;
            }
        }
        return flag;
    }

    @Override
    protected void draw(Graphics graphics)
    {
        super.draw(graphics);
        // Restarting the timer keeps the arrows still while the tab cannot change.
        if(!isSelected() || state == 1)
            itemScroll = 0;
        if(tabNames.length > 1)
        {
            // Tab arrows are drawn only when there is more than one tab to switch to.
            BurstRenderer.drawSwayingIcon(itemScroll, posX + TextUtil.scaleX(16), posY - TextUtil.scaleX(13), width - margin - TextUtil.scaleX(15) - TextUtil.scaleX(16), graphics);
        }
        graphics.setColor(Theme.WHITE);
        String s = tabNames[tabIndex];
        int l = Theme.defaultFont.stringWidth(s);
        // The tab name is centred over the width minus the margin. For example, width 200, margin
        // 10 and name width 50 put it at posX + 70, just above the list's top edge.
        graphics.drawString(s, posX + (width - margin - l) / 2, posY - Theme.defaultFont.getDescent() - TextUtil.scaleX(1));
        int i1 = posX + TextUtil.scaleX(2);
        int j1 = posY + height + TextUtil.scaleX(1);
        // Type 5 draws no footer; otherwise the bag or vector size is shown against capacity.
        if(menuType != 5)
            if(itemList != null)
                BurstRenderer.drawBrItem(itemList, i1, j1, graphics);
            else
                BurstRenderer.drawLabeledText(KindTable.kindHeader, itemVector.size(), PlayerData.instance.container.capacity, i1, j1, graphics);
        ItemSlot itemslot = (ItemSlot)getCursorItem();
        if(itemslot != null)
        {
            ItemStack itemstack = itemslot.getItem();
            int j2 = posX + TextUtil.scaleX(75);
            int k2 = posY + height + TextUtil.scaleX(1);
            int j3;
            int k3;
            if(itemstack != null)
            {
                j3 = itemstack.getCount();
                k3 = itemstack.def.stackLimit;
            } else
            {
                // Quest reward rows have no stack, so "1/1" is shown for them.
                j3 = k3 = 1;
            }
            BurstRenderer.drawLabeledText(labels[3][0], j3, k3, j2, k2, graphics);
            if(itemstack != null && (itemstack.def instanceof ItemSlot3))
            {
                ItemSlot3 itemslot3 = (ItemSlot3)itemstack.def;
                if(itemslot3.slot >= 0)
                {
                    graphics.drawString(ArrayUtil.replace(MessageLog.getMessage(465), "$1", itemstack.index < 0 ? itemslot3.slot : itemstack.index), posX + TextUtil.scaleX(2), posY + height + TextUtil.scaleX(1) + Theme.defaultFont.getHeight() + Theme.defaultFont.getAscent());
                }
            }
        }
        // If the timer overflows past the int maximum it wraps negative, and it is reset to 0.
        itemScroll += GameLoop.frameMs;
        if(itemScroll < 0)
            itemScroll = 0;
    }

    @Override
    protected void handleInput()
    {
        // In count mode, confirm selects, cancel leaves the mode (except in type 5), and scrolling
        // either goes to listeners as event 3 (type 5) or changes the count on the cursor row.
        if(enabled)
            if(state == 1)
            {
                if(InputState.instance.isConfirmPressed())
                    selectCurrent();
                else
                if(InputState.instance.isCancelPressed())
                {
                    if(menuType != 5)
                    {
                        setCursorMode(0);
                        SoundManager.instance.play("se_cancel2");
                    }
                } else
                if(menuType == 5)
                {
                    if(InputState.instance.getScrollDelta() != 0)
                        notifyListeners(3, InputState.instance.getScrollDelta());
                } else
                {
                    ((ItemSlot)getCursorItem()).handleInput();
                }
            } else
            {
                int i = 0;
                if(tabNames.length > 1)
                    i = countItems();
                if(i != 0)
                {
                    // Tabs wrap but do not carry the remainder. With 7 tabs, -1 from tab 0 gives
                    // 6, and +2 from tab 6 gives 0, not 1.
                    tabIndex += i;
                    if(tabIndex < 0)
                        tabIndex = tabNames.length - 1;
                    else
                    if(tabIndex >= tabNames.length)
                        tabIndex = 0;
                    fillList(tabIndex);
                    SoundManager.instance.play("se_cursor2");
                    // Event 10 passes the new tab index to listeners.
                    notifyListeners(10, tabIndex);
                } else
                {
                    super.handleInput();
                }
            }
    }

    @Override
    public void onClose()
    {
        // Releases the tile sheets loaded in the constructor and the action window built for type
        // 0, then asks for garbage collection.
        super.onClose();
        SpriteCache.unloadTiles();
        if(actionMenu != null)
        {
            actionMenu.dispose();
            actionMenu = null;
        }
        GameLoop.runGc();
    }

    /**
     * Has no effect when the list has no cursor row, so state and the row's selectMode stay in
     * step.
     */
    public void setCursorMode(int i)
    {
        ItemSlot itemslot = (ItemSlot)getCursorItem();
        if(itemslot != null)
        {
            itemslot.selectMode = i;
            state = i;
        }
    }

    @Override
    public void deactivate()
    {
        // The target selector is hidden first so it does not stay up over a closed menu.
        if(usePanel != null && usePanel.active)
            usePanel.hide();
        super.deactivate();
    }

    /**
     * i is the menu type, and obj is either an ItemBag or a Vector of ItemStack; the other
     * arguments are used only to build the target selector.
     */
    public ItemMenu(int i, Object obj, GameLoop gameloop, BattleScreen battlescreen, PlayerStatusBar aplayerstatusbar[])
    {
        itemList = null;
        itemVector = null;
        margin = TextUtil.scaleX(10);
        columnX = defaultWidth;
        confirmPopup = null;
        actionMenu = null;
        secondaryPopup = null;
        usePanel = null;
        labels = ViewStrings.getStrings(13);
        messages = TextUtil.loadConfig("ui/txt/item_menu.msg", ResourceLoader.getInstance());
        // Battle shows one tab. Outside dev mode there are 7 tabs without kinds[6]. FILTER_ITEM is
        // set to a value no tab index reaches, so kind 6 items show only on the last tab, which
        // shows everything.
        if(i == 1)
        {
            tabNames = (new String[] {
                KindTable.kinds[0]
            });
        } else
        if(!ServerConfig.devMode)
        {
            FILTER_ITEM = 0x7fffffff;
            FILTER_TOOL = 3;
            FILTER_SCROLL = 4;
            FILTER_MISC = 5;
            FILTER_ANY = 6;
            tabNames = (new String[] {
                KindTable.kinds[0], KindTable.kinds[1], KindTable.kinds[2], KindTable.kinds[3], KindTable.kinds[4], KindTable.kinds[5], labels[1][0]
            });
        } else
        {
            tabNames = (new String[] {
                KindTable.kinds[0], KindTable.kinds[1], KindTable.kinds[2], KindTable.kinds[6], KindTable.kinds[3], KindTable.kinds[4], KindTable.kinds[5], labels[1][0]
            });
        }
        menuType = i;
        host = battlescreen;
        if(obj instanceof ItemBag)
            itemList = (ItemBag)obj;
        else
            itemVector = (Vector)obj;
        ScrollBar scrollbar = new ScrollBar(TextUtil.scaleX(14), headerHeight);
        // Types 1 and 4 use one bordered layout, and only battle gets a selector bound to the
        // battle. Types 3, 5 and 6 get wider rows, and only type 0 builds the field popups.
        if(i == 1 || i == 4)
        {
            int j = columnX;
            setupWithListener(5, j, scrollbar, new Border(UiImages.iconSets[2][9], 0, 0, 18, 10, 0, 0, 18, 10, 31, 30), 2);
            if(i == 1)
                usePanel = new TargetSelector(gameloop, battlescreen.battle, aplayerstatusbar);
        } else
        {
            if(i == 3 || i == 5 || i == 6)
                columnX += TextUtil.scaleX(20);
            UiImages.loadIconSet(5);
            setupWithListener(5, columnX, scrollbar, new Border(UiImages.iconSets[5][1], 0, 0, 18, 10, 0, 20, 18, 10, 39, 80), 2);
            if(i == 0)
            {
                confirmPopup = new SelectionList(new String[2], Theme.session);
                confirmPopup.addListener(this);
                addChild(confirmPopup);
                actionMenu = new ChoiceWindow(2);
                actionMenu.setAlpha(192);
                actionMenu.marginRight = TextUtil.scaleX(12);
                actionMenu.marginBottom = TextUtil.scaleX(12);
                actionMenu.addListener(this);
                usePanel = new TargetSelector(gameloop, FieldScene.instance);
            }
        }
        // Field-style menus keep drawing under other windows, and the battle list scrolls a page
        // at a time.
        if(i != 1)
            drawEvenIfCovered = true;
        else
            moveByPage = true;
        skipSound = true;
        addListener(this);
        if(usePanel != null)
        {
            usePanel.attach(this);
            addChild(usePanel);
        }
        subOffsetY = Theme.defaultFont.getHeight() + TextUtil.scaleX(1);
        titleOffsetY = headerHeight + TextUtil.scaleX(2);
        // Tile sheets are loaded before initLayout builds the rows that draw their icons.
        SpriteCache.loadTileSheets();
        initLayout();
        messageBox = GameLoop.getModuleCache().createChoiceWindow();
        messageBox.addListener(this);
        addChild(messageBox);
        setDirections(new boolean[] {
            true, true, false, false
        });
        initialized = true;
    }

    static 
    {
        // Needs the theme's line height, so it is computed when the class loads, not as a literal.
        defaultWidth = Theme.getLineHeight() * 12 * 2;
    }
}
