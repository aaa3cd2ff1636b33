/*
 * One list row that draws an item stack, or a bare item definition, with its icon, an order tile,
 * its name in a colour chosen from its state, and a count. The count is shown as a digit title, or
 * as a "chosen/max" label while a count is being picked. applyMode sets usable and active3 for the
 * owning menu's type; draw picks colours from them; and handleInput steps selectedCount while
 * selectMode is 1.
 */
package unnamed;

public class ItemSlot extends Component
{

    public ItemStack item;
    private ItemDef source;
    private Border primaryIcon;
    private Border secondaryIcon;
    private static final int iconSize;
    private int scrollOffset;
    public int disabledColor;
    public int enabledColor;
    public boolean usable;
    public int selectedCount;
    public boolean active3;
    public int selectMode;
    public int minCount;
    public int maxCount;
    public boolean showPrimary;
    public boolean showSecondary;
    public boolean showCount;
    public int level;
    private int mode;
    public String label;

    /**
     * Colour for item.version 0 to 4 at alpha i1; callers use it only when the version is
     * non-zero.
     */
    private static int getRarityColor(int i, int i1)
    {
        return (new int[] {
            Theme.getWhiteWithAlpha(i1), Graphics.rgba(238, 130, 238, i1), Graphics.rgba(144, 238, 144, i1), Graphics.rgba(0, 255, 255, i1), Graphics.rgba(255, 165, 0, i1)
        })[i];
    }

    /**
     * Colour for a non-zero order of 1 to 5, with the last two entries the same.
     */
    private static int getGradeColor(int i, int i1)
    {
        return (new int[] {
            Theme.getWhiteWithAlpha(i1), Graphics.rgba(144, 238, 144, i1), Graphics.rgba(0, 255, 255, i1), Graphics.rgba(255, 165, 0, i1), Graphics.rgba(146, 7, 131, i1), Graphics.rgba(146, 7, 131, i1)
        })[i];
    }

    /**
     * Mode 2 only turns off the active3 colouring. Modes 3 and 6 mark the row unusable on the
     * checks below. Mode 4 marks it unusable unless the item is a members item not in the bank.
     * Mode 5 switches the count display to selectMode 2. Other modes keep the constructor
     * defaults.
     */
    public void applyMode(int mode)
    {
        this.mode = mode;
        switch(mode)
        {
        case 2: // '\002'
            active3 = false;
            break;
        case 3: // '\003'
        case 6: // '\006'
            // flag is set when the item is not noteable (mode 3) or not wearable (mode 6). flag2
            // is false only in mode 3 for kind 2, or kind 6 on client versions below 14012301,
            // while the container holds item 17005.
            boolean flag = mode == 3 ? !source.isNoteable() : !source.isWearable();
            boolean flag1 = KindTable.kindOf(source) == 2;
            if(ServerProtocol.clientVersion < 14012301 && KindTable.kindOf(source) == 6)
                flag1 = true;
            boolean flag2 = !(flag1 && mode == 3 && PlayerData.instance.container.countById(17005) > 0);
            active3 = false;
            if(flag && flag2 || item != null && item.slots.length > 0 || PlayerData.instance.isInBank(item))
                usable = false;
            break;
        case 4: // '\004'
            active3 = false;
            if(!source.isMembers() || PlayerData.instance.isInBank(item))
                usable = false;
            break;
        case 5: // '\005'
            active3 = false;
            selectMode = 2;
            break;
        }
    }

    public void resize(int i, int j, int k, int l)
    {
        // Swaps in new margins while keeping the inner size. Example: width 100 with right 2 and
        // bottom 3, resized to right 4 and bottom 6, becomes 100 - 2 - 3 + 4 + 6 = 105.
        width = (width - marginRight - marginBottom) + k + l;
        height = (height - marginLeft - marginTop) + i + j;
        marginLeft = i;
        marginTop = j;
        marginRight = k;
        marginBottom = l;
    }

    @Override
    protected void draw(Graphics graphics)
    {
        // j collects the icon widths so the name starts after whichever icons were drawn.
        int i = getAlpha();
        int j = 0;
        if (primaryIcon != null && showPrimary)
        {
            primaryIcon.posX = posX + TextUtil.scaleX(1);
            primaryIcon.posY = posY + (height - primaryIcon.getHeight()) / 2;
            primaryIcon.setAlpha(i);
            primaryIcon.render(graphics);
            j = primaryIcon.getWidth() + TextUtil.scaleX(1);
        }
        if (secondaryIcon != null && showSecondary && item != null)
        {
            secondaryIcon.posX = posX + j + TextUtil.scaleX(1);
            secondaryIcon.posY = posY + (height - secondaryIcon.getHeight()) / 2;
            secondaryIcon.setAlpha(i);
            secondaryIcon.render(graphics);
            j += secondaryIcon.getWidth() + TextUtil.scaleX(1);
        }
        if (!usable)
        {
            // Unusable rows use disabledColor. The white, gray and red theme constants are swapped
            // for their versions at the row's alpha.
            graphics.setColor(disabledColor != Theme.WHITE ? disabledColor != Theme.GRAY ? disabledColor != Theme.RED ? disabledColor : Theme.getRedWithAlpha(i) : Theme.getGrayWithAlpha(i) : Theme.getWhiteWithAlpha(i));
        } else
        if (active3)
        {
            if (source instanceof EquipItem)
            {
                if (KindTable.kindOf(source) == 6)
                {
                    if (item == null)
                    {
                        graphics.setColor(Graphics.rgba(255, 246, 121, i));
                    } else
                    {
                        graphics.setColor(enabledColor != Theme.WHITE ? enabledColor != Theme.GRAY ? enabledColor != Theme.RED ? enabledColor : Theme.getRedWithAlpha(i) : Theme.getGrayWithAlpha(i) : Theme.getWhiteWithAlpha(i));
                    }
                } else
                {
                    // Equipment in the bank is yellow. Gear usable by the player's action and
                    // whose equipMask has the player's gender bit (gender 1 with mask 2 has bit 1
                    // set) is red-brown below the required level, otherwise coloured by rarity or
                    // grade. Anything else is gray.
                    Creature creature = Player.instance;
                    EquipItem equipitem = (EquipItem)source;
                    if (item != null && PlayerData.instance.isInBank(item))
                        graphics.setColor(Graphics.rgba(255, 246, 121, i));
                    else
                    if (equipitem.hasFlag(creature.pendingAction) && (equipitem.equipMask >> creature.gender & 1) != 0)
                    {
                        if (creature.level < equipitem.requiredLevel)
                        {
                            graphics.setColor(Graphics.rgba(154, 23, 45, i));
                        } else
                        {
                            graphics.setColor(Theme.getWhiteWithAlpha(i));
                            if (item != null)
                                if (item.version != 0)
                                    graphics.setColor(getRarityColor(item.version, i));
                                else
                                if (item.getOrder() != 0)
                                    graphics.setColor(getGradeColor(item.getOrder(), i));
                        }
                    } else
                    {
                        graphics.setColor(Graphics.rgba(134, 133, 133, i));
                    }
                }
            } else
            if (KindTable.kindOf(source) == 0)
            {
                if (ItemUtil.canUse(source, mode, null))
                    graphics.setColor(enabledColor != Theme.WHITE ? enabledColor != Theme.GRAY ? enabledColor != Theme.RED ? enabledColor : Theme.getRedWithAlpha(i) : Theme.getGrayWithAlpha(i) : Theme.getWhiteWithAlpha(i));
                else
                    graphics.setColor(Theme.getGrayWithAlpha(i));
            } else
            {
                graphics.setColor(enabledColor != Theme.WHITE ? enabledColor != Theme.GRAY ? enabledColor != Theme.RED ? enabledColor : Theme.getRedWithAlpha(i) : Theme.getGrayWithAlpha(i) : Theme.getWhiteWithAlpha(i));
            }
        } else
        if (mode == 5)
        {
            // In mode 5 a row turns red once any count is chosen.
            if (selectedCount == 0)
                graphics.setColor(Theme.getWhiteWithAlpha(i));
            else
                graphics.setColor(Theme.getRedWithAlpha(i));
        } else
        {
            graphics.setColor(enabledColor != Theme.WHITE ? enabledColor != Theme.GRAY ? enabledColor != Theme.RED ? enabledColor : Theme.getRedWithAlpha(i) : Theme.getGrayWithAlpha(i) : Theme.getWhiteWithAlpha(i));
            // The rarity and grade colours replace only the default white.
            if (enabledColor == Theme.WHITE && item != null)
                if (item.version != 0)
                    graphics.setColor(getRarityColor(item.version, i));
                else
                if (item.getOrder() != 0)
                    graphics.setColor(getGradeColor(item.getOrder(), i));
        }
        // Baseline that centres one line of the font in the row height.
        int k = posY + Theme.defaultFont.getAscent() + (height - Theme.defaultFont.getHeight()) / 2;
        if (source != null)
            graphics.drawString(item == null ? source.name : item.getLabel(), j + posX + TextUtil.scaleX(2), k);
        if (showCount)
        {
            graphics.setColor(Theme.getWhiteWithAlpha(i));
            if (mode == 5)
            {
                if (selectedCount >= maxCount)
                    graphics.setColor(Theme.getRedWithAlpha(i));
            } else
            if (item != null || source != null)
                if (item != null)
                    maxCount = item.getCount();
            if (selectMode == 1 || selectMode == 2)
            {
                // The label is built once and then reused; handleInput and ItemMenu replace it
                // whenever the count changes.
                if (label == null)
                    label = selectedCount + "/" + maxCount;
                graphics.drawString(label, posX + width - TextUtil.scaleX(12) - Theme.defaultFont.stringWidth(label), k);
                if (selectMode == 1)
                {
                    // The sway timer advances only in selectMode 1 and is reset to 0 if it
                    // overflows.
                    BurstRenderer.drawSwayingIcon(scrollOffset, posX + width - iconSize, posY + (height - TextUtil.scaleX(11)) / 2, iconSize, graphics);
                    scrollOffset += GameLoop.frameMs;
                    if (scrollOffset < 0)
                        scrollOffset = 0;
                }
            } else
            {
                UiImages.buttonBase.setColor(i);
                int l = posX + width - TextUtil.scaleX(1);
                int i1 = (posY + ((height - TextUtil.scaleX(8)) / 2)) + TextUtil.scaleX(7);
                DigitRenderer.drawTitle(maxCount, l, i1, graphics);
            }
        }
    }

    @Override
    protected void handleInput()
    {
        // Counts wrap at both ends. With min 1 and max 5, stepping down from 1 gives 5 and
        // stepping up from 5 gives 1.
        if (selectMode == 1 && InputState.instance.getScrollDelta() != 0)
        {
            selectedCount += InputState.instance.getScrollDelta();
            if (selectedCount < minCount)
                selectedCount = maxCount;
            if (selectedCount > maxCount)
                selectedCount = minCount;
            label = selectedCount + "/" + maxCount;
            SoundManager.instance.play("se_cursor2");
        }
    }

    public ItemStack getItem()
    {
        return item;
    }

    public ItemDef getSource()
    {
        return source;
    }

    @Override
    public String toString()
    {
        return item != null ? item.def.name : "";
    }

    public ItemSlot()
    {
        item = null;
        source = null;
        primaryIcon = null;
        secondaryIcon = null;
        disabledColor = Theme.GRAY;
        enabledColor = Theme.WHITE;
        usable = true;
        active3 = true;
        showPrimary = true;
        showSecondary = true;
        showCount = true;
        mode = 0;
        label = null;
        active = true;
        setAlpha(255);
    }

    public ItemSlot(ItemStack itemstack, int i, int j)
    {
        this(itemstack, i, j, true);
    }

    /**
     * flag false leaves the row without icons; a null stack also leaves source null, so no name is
     * drawn.
     */
    public ItemSlot(ItemStack itemstack, int i, int j, boolean flag)
    {
        this();
        item = itemstack;
        if (itemstack != null)
            source = itemstack.def;
        if (itemstack != null && flag)
        {
            primaryIcon = SpriteCache.getTileFor(itemstack.def);
            secondaryIcon = SpriteCache.getNumberTile(itemstack.getOrder());
        }
        width = i;
        height = j;
        setAlpha(255);
    }

    public ItemSlot(ItemStack itemstack, Border border, int i, int j)
    {
        this();
        item = itemstack;
        if (itemstack != null)
        {
            source = itemstack.def;
            secondaryIcon = SpriteCache.getNumberTile(itemstack.getOrder());
        }
        primaryIcon = border;
        width = i;
        height = j;
    }

    public ItemSlot(ItemDef itemdef, int i, int j, int k)
    {
        this(itemdef, i, j, k, true);
    }

    /**
     * Row for a definition without a stack; k becomes maxCount, as for quest rewards, where it is
     * 1.
     */
    public ItemSlot(ItemDef itemdef, int i, int j, int k, boolean flag)
    {
        this();
        item = null;
        source = itemdef;
        maxCount = k;
        if (itemdef != null && flag)
            primaryIcon = SpriteCache.getTileFor(itemdef);
        width = i;
        height = j;
    }

    static 
    {
        iconSize = TextUtil.scaleX(56);
    }
}
