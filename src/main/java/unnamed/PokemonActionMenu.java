/*
 * Context menu of actions shown over a creature in the world. The constructor builds button and
 * icon bounds for every option in the text table. openFor picks the options that apply, maps them
 * to menu positions and places the menu over the target, and indexOfOption turns a menu position
 * back into an option id. onUiEvent runs the chosen action through confirm and message dialogs, an
 * item-transfer child or a detail window. paint follows the target on screen and closes the menu
 * when the target is gone or too far away.
 */
package unnamed;

public class PokemonActionMenu extends UiMenu implements UiListener {
    /**
     * Option ids index actionButtons, actionIcons and optionLabels; menu events carry positions in
     * visibleOptions instead.
     */
    private static int GIVE_ITEM_OPTION;
    private static int TAKE_ITEM_OPTION;
    private static int INFO_OPTION;
    private static int MOVE_OPTION;

    private UiDialog mainDialog;
    private UiDialog messageBox;
    private UiDialog noticeDialog;
    private MonsterDetailWindow subMenu;
    private Creature selectedPokemon;
    /**
     * Protected, so subclasses such as DefaultActionMenu can change it.
     */
    protected Bitmap2 menuBackground;
    private Bitmap2 menuSprite;
    private String menuTexts[][];
    private LayoutBounds actionButtons[];
    private LayoutBounds actionIcons[];
    private String optionLabels[];
    /**
     * Option ids shown right now, in menu order; set by openFor.
     */
    private int visibleOptions[];
    private ItemTransfer itemHandler;

    public PokemonActionMenu() {
        selectedPokemon = null;
        messageBox = null;
        // Memory is released before icon set 6 is loaded; dispose unloads the set again.
        GameContext.releaseMemory();
        UiImages.loadIconSet(6);
        menuBackground = UiImages.getIconSet(6)[0];
        menuSprite = UiImages.getIconSet(6)[1];
        menuTexts = UiUtil.loadTextTable("ui/txt/pi_menu.txt", Language.current());
        optionLabels = menuTexts[0];
        int optionCount = optionLabels.length;
        // Button cells are 21 units square on large displays and 17 otherwise, cut from a strip of
        // seven cells side by side.
        int sprite_width = (int) (Display.isLarge() ? 21 : 17);
        // Icon width per option. The loop reads bgw[i], so the text table may hold at most seven
        // options.
        int bgw[] = {
                27, 24, 25, 39, 31, 23, 16
        };
        actionButtons = new LayoutBounds[optionCount];
        actionIcons = new LayoutBounds[optionCount];
        for (int i = 0; i < actionButtons.length; i++) {
            // Button i is cut at x = i * sprite_width, e.g. option 3 on a small display at x 51 of
            // a 119-wide strip. Icons are 10-high rows in a 39 by 70 sheet, so option 3 is the
            // 39-wide row at y 30.
            actionButtons[i] = new LayoutBounds(menuBackground, 0, 0, UiUtil.scaleIcon(sprite_width), UiUtil.scaleIcon(sprite_width), i * sprite_width, 0, sprite_width, sprite_width, sprite_width * 7, sprite_width, true);
            actionIcons[i] = new LayoutBounds(menuSprite, 0, 0, bgw[i], 10, 0, i * 10, bgw[i], 10, 39, 70);
        }

        // Every option is registered first; openFor later swaps in the visible subset.
        super.setItems(actionButtons, 0, actionIcons, optionLabels);
        setPadding(0, 0, 0, 0);
        setFadeDuration(200);
        layoutMode = 1;
        DialogStyle style = new DialogStyle();
        // Confirm dialog reused for both the invite and the leave question. Its tag records which
        // one is open, then 2 after an action or -1 after a cancel.
        mainDialog = new UiDialog(2);
        mainDialog.setStyle(style);
        mainDialog.setListener((UiListener) this);
        mainDialog.showConfirm = true;
        mainDialog.showCancel = true;
        messageBox = new UiDialog(0);
        messageBox.setStyle(style);
        messageBox.setListener((UiListener) this);
        // Runs the give and take actions as a child window and reports back through this listener.
        itemHandler = new ItemTransfer(1);
        itemHandler.setListener((UiListener) this);
        addChild(itemHandler);
        setListener((UiListener) this);
    }

    /**
     * Linear search for the menu position of an option id, returning -1 if it is not shown.
     * Example: with visibleOptions {6, 2, 3, 4, 5}, option 5 is at position 4.
     */
    private int indexOfOption(int option) {
        int index = -1;
        for (int k = 0; k < visibleOptions.length; k++)
            if (visibleOptions[k] == option) {
                index = k;
                break;
            }

        return index;
    }

    @Override
    public void onUiEvent(UiComponent source, int type, int value) {
        if (source == this) {
            if (type == 1) {
                if (value == indexOfOption(1)) {
                    // For a target outside the party the checks run in order, and the first one
                    // that fails shows its message: group of 4 or more, invite already pending,
                    // invites not allowed, then the cooldown. Only if all pass is the invite
                    // confirmation shown with tag 0; a party member gets the leave confirmation
                    // with tag 1.
                    if (!PartyList.instance.contains(selectedPokemon))
                        if (BattleSlots.instance.memberCount >= 4) {
                            messageBox.setMessage(menuTexts[3]);
                            messageBox.show((DialogOwner) this);
                        } else if (PartyInvites.instance.isPending(selectedPokemon.comboCount)) {
                            messageBox.setMessage(menuTexts[4]);
                            messageBox.show((DialogOwner) this);
                        } else if (!PartyInvites.instance.canInvite()) {
                            messageBox.setMessage(menuTexts[5]);
                            messageBox.show((DialogOwner) this);
                        } else if (System.currentTimeMillis() < PartyInvites.instance.nextInviteTime) {
                            // Adding 1 after integer division rounds the seconds up, e.g. 2500 ms
                            // left shows 3; an exact 2000 ms also shows 3.
                            int secondsLeft = (int) (PartyInvites.instance.nextInviteTime - System.currentTimeMillis()) / 1000 + 1;
                            String s = (new StringBuilder()).append(menuTexts[6][0]).append("<br>").append(!UiUtil.isNumberFirst() ? "" : "XX").append(menuTexts[6][1]).append("<br>").append(menuTexts[6][2]).toString();
                            // The three lines are joined with <br>, XX is filled with the seconds,
                            // and the text is split again; the first two lines are shown as one.
                            String parts[] = UiUtil.split(TextFormat.replaceNumber(s, "XX", secondsLeft), "<br>");
                            messageBox.setMessage(new String[]{
                                    parts[0] + parts[1], parts[2]
                            });
                            messageBox.show((DialogOwner) this);
                        } else {
                            // XX goes before the first line on number-first languages and is
                            // replaced by the target's label.
                            String s1 = (new StringBuilder()).append(UiUtil.isNumberFirst() ? "XX" : "").append(menuTexts[7][0]).append("<br>").append(menuTexts[7][1]).toString();
                            String parts1[] = UiUtil.split(TextFormat.replaceText(s1, "XX", selectedPokemon.label), "<br>");
                            mainDialog.setMessage(new String[]{
                                    parts1[0], parts1[1]
                            });
                            mainDialog.tag = 0;
                            mainDialog.show((DialogOwner) this);
                        }
                    else {
                        mainDialog.setMessage(menuTexts[8]);
                        mainDialog.tag = 1;
                        mainDialog.show((DialogOwner) this);
                    }
                } else if (value == indexOfOption(2)) {
                    // The request is sent, and every menu closed, only when busyCount is 0 or
                    // less; otherwise a notice is shown and the menu stays open.
                    if (SessionState.instance.busyCount <= 0) {
                        PlayerRequest.send(selectedPokemon.comboCount, selectedPokemon.label);
                        closeAll();
                    } else {
                        noticeDialog = Dialogs.create(0, 0, menuTexts[9], owner, this);
                    }
                } else if (value == indexOfOption(GIVE_ITEM_OPTION))
                    itemHandler.give(selectedPokemon.comboCount, selectedPokemon.label);
                else if (value == indexOfOption(TAKE_ITEM_OPTION))
                    itemHandler.take(selectedPokemon.comboCount, selectedPokemon.label);
                else if (value == indexOfOption(MOVE_OPTION))
                    if (selectedPokemon.isPlayer() && MonsterRegistry.instance.find(((PlayerCharacter) selectedPokemon).monsterIds[0]) != null) {
                        // The detail window opens only for a player whose first monster id is
                        // found in the registry; any other target just closes the menu.
                        subMenu = new MonsterDetailWindow(3);
                        subMenu.setListener((UiListener) this);
                        addChild(subMenu);
                        subMenu.open();
                        subMenu.showMonster(MonsterRegistry.instance.find(((PlayerCharacter) selectedPokemon).monsterIds[0]), 0L, 0);
                        UiUtil.showHint("", "");
                    } else {
                        close();
                    }
            } else if (type == 5) {
                // Closing this menu clears the hint bar and fires event 7.
                HintBar.instance.clear();
                fireEvent(7, 0);
            }
        } else if (source == mainDialog) {
            if (type == 1) {
                // Only a confirm with selection 0 acts. Value 0 records the pending invite, marks
                // the target invited and plays a sound; value 1 leaves the party and shows a
                // notice. Both set tag 2, so the dialog's close event closes all menus. Any other
                // outcome sets tag -1 and leaves the menu open.
                if (mainDialog.getSelectedIndex() == 0) {
                    if (value == 0) {
                        PartyList.instance.addPending(selectedPokemon.label, selectedPokemon.comboCount);
                        PartyInvites.instance.markInvited(selectedPokemon.comboCount);
                        SoundManager.instance.play("se_notice");
                        mainDialog.tag = 2;
                    } else if (value == 1) {
                        PartyList.instance.leave();
                        noticeDialog = new UiDialog(0, menuTexts[10][0]);
                        noticeDialog.setListener((UiListener) this);
                        noticeDialog.show(owner);
                        mainDialog.tag = 2;
                    }
                } else {
                    mainDialog.tag = -1;
                }
            } else if (type == 4)
                mainDialog.tag = -1;
            else if (type == 5 && mainDialog.tag == 2)
                closeAll();
        }

        // Close events are handled for several sources: a finished item transfer closes every
        // menu, the notice is disposed and forgotten, and the detail window is removed before all
        // menus close.
        if (type == 5)
            if (source == itemHandler && itemHandler.finished)
                closeAll();
            else if (source == noticeDialog) {
                noticeDialog.dispose();
                noticeDialog = null;
            } else if (source == subMenu) {
                removeChild(subMenu);
                subMenu = null;
                closeAll();
            }
    }

    public void openFor(Creature pkmn) {
        // Option 2, give, take and info are always listed. A party member who is a player, with no
        // restriction active, also gets the move option at the front.
        visibleOptions = (new int[]{
                2, GIVE_ITEM_OPTION, TAKE_ITEM_OPTION, INFO_OPTION
        });
        if (PartyList.instance.contains(pkmn) && pkmn.isPlayer() && !Restrictions.isActive()) {
            int extended[] = new int[visibleOptions.length + 1];
            System.arraycopy(visibleOptions, 0, extended, 1, visibleOptions.length);
            extended[0] = MOVE_OPTION;
            visibleOptions = extended;
        }
        LayoutBounds btns[] = new LayoutBounds[visibleOptions.length];
        LayoutBounds ics[] = new LayoutBounds[visibleOptions.length];
        String langs[] = new String[visibleOptions.length];
        for (int m = 0; m < visibleOptions.length; m++) {
            // Position m takes the bounds and label of option visibleOptions[m]. Info is
            // preselected, e.g. at position 4 when the move option is present.
            btns[m] = actionButtons[visibleOptions[m]];
            ics[m] = actionIcons[visibleOptions[m]];
            langs[m] = optionLabels[visibleOptions[m]];
        }

        super.setItems(btns, indexOfOption(INFO_OPTION), ics, langs);
        cursor.visible = false;
        selectedPokemon = pkmn;
        // The menu starts centred over the target with its bottom edge at the target's screenY:
        // screenX 200 and width 80 give left 160.
        left = selectedPokemon.screenX - width / 2;
        top = selectedPokemon.screenY - height;
        select(indexOfOption(INFO_OPTION));
        super.open();
        UiUtil.showHint(menuTexts[2][0], "");
    }

    @Override
    protected void paint(Graphics g) {
        int x, y;
        // The menu closes when the target is null, removed, or more than 20 units from the player.
        if (selectedPokemon == null || selectedPokemon.isRemoved || Geometry.distance(GameContext.instance.getPlayer().position, selectedPokemon.position) > 20F)
            close();
        if (selectedPokemon != null) {
            // ease the menu towards the target's screen position
            x = left;
            y = top;
            int x1 = selectedPokemon.screenX - width / 2;
            int y1 = selectedPokemon.screenY - height;
            // In full range each frame moves the menu halfway to the centred spot, e.g. from x 100
            // toward 140 gives 120. An axis is left alone when that spot would leave the screen.
            if (selectedPokemon.inFullRange) {
                if (x1 >= 0 && width + x1 < Screen.width())
                    x += (x1 - x) / 2;
                if (y1 >= 0 && height + y1 < Screen.height())
                    y += (y1 - y) / 2;
            } else {
                // Otherwise, on an axis where the target is off screen, the menu moves halfway
                // toward the nearer edge: x 300 on a 480-wide screen becomes 390.
                if (selectedPokemon.screenX < 0 || Screen.width() < selectedPokemon.screenX)
                    if (x < Screen.width() / 2) {
                        if (x > 0)
                            x /= 2;
                    } else if (x < Screen.width())
                        x += (Screen.width() - x) / 2;
                if (selectedPokemon.screenY < 0 || Screen.height() < selectedPokemon.screenY)
                    if (y < Screen.height() / 2) {
                        if (y > 0)
                            y /= 2;
                    } else if (y < Screen.height())
                        y += (Screen.height() - y) / 2;
            }
            // The menu is always kept at least 16 units from the side edges, 48 from the top and
            // 60 from the bottom, whatever the easing did.
            if (x < 16)
                x = 16;
            else if (x > Screen.width() - width - 16)
                x = Screen.width() - width - 16;
            if (y < 48)
                y = 48;
            else if (y > Screen.height() - height - 60)
                y = Screen.height() - height - 60;
            left = x;
            top = y;
        }
        super.paint(g);
    }

    @Override
    public void dispose() {
        super.dispose();
        // The null checks let dispose run twice without failing.
        if (mainDialog != null) {
            mainDialog.dispose();
            mainDialog = null;
        }
        if (messageBox != null) {
            messageBox.dispose();
            messageBox = null;
        }
        menuBackground = null;
        menuSprite = null;
        // Matches UiImages.loadIconSet(6) in the constructor.
        UiImages.unloadIconSet(6);
        GameContext.releaseMemory();
    }

    static {
        // Ids 3 to 6 are rows of the text table and cells of the sprite sheets; ids 1 and 2 are
        // written as literals in the code.
        GIVE_ITEM_OPTION = 3;
        TAKE_ITEM_OPTION = 4;
        INFO_OPTION = 5;
        MOVE_OPTION = 6;
    }
}
