/*
 * Offers a four-item menu of edits and debug actions aimed at either the player (status held in a
 * PlayerStatus) or one pet slot of a PetManager. The target is fixed at construction: a null store
 * means pet mode. The first item opens a second, six-item menu whose items 0 to 5 prompt for level
 * and five stats, write the number back and then relabel the menu with the stored values. The
 * other three items act on confirm: they clear the pet slot, dump the status, or show the
 * creature's debug text.
 */
package unnamed;

class ItemEditor extends Screen
{
    Creature source;
    PlayerStatus store;
    PetManager pet;
    /**
     * Index into pet.pets; used only in pet mode.
     */
    int slotIndex;
    
    public ItemEditor(final PetManager pet, final int slotIndex) {
        this((PlayerStatus)null);
        this.pet = pet;
        this.slotIndex = slotIndex;
        // The first active pet is the creature passed to applyStats after each edit.
        this.source = pet.activePets[0];
    }
    
    public ItemEditor(final PlayerStatus store) {
        super(2);
        this.store = PlayerStatus.instance;
        super.frameStyle = 21;
        super.push(new MenuList(new String[] { MessageLog.getMessage(559), MessageLog.getMessage(560), MessageLog.getMessage(561), MessageLog.getMessage(562) }));
        // The argument replaces the PlayerStatus.instance written two lines up, so the PetManager
        // constructor's null ends up here and selects pet mode.
        this.store = store;
        this.source = GameLoop.instance.getPlayer();
    }
    
    @Override
    public void handleInput(final GameLoop gameLoop, final InputState inputState) {
        // Keeps the top menu's frame style in step with the screen's, including for a menu just
        // pushed.
        super.menus[super.depth - 1].frameStyle = super.frameStyle;
        // While the edit item is highlighted, every input goes to handleEdit, not just confirms.
        if (super.menus[0].isSelected(MessageLog.getMessage(559))) {
            this.handleEdit(gameLoop, inputState);
        }
        else if (inputState.isConfirmed()) {
            if (super.menus[0].isSelected(MessageLog.getMessage(562))) {
                if (this.pet != null) {
                    // Acts only in pet mode; in player mode this item does nothing.
                    this.pet.recastPet(this.slotIndex, (ItemStack)null);
                    ErrorReporter.show("OK");
                }
            }
            else if (super.menus[0].isSelected(MessageLog.getMessage(560))) {
                PlayerStatus.instance.dumpStatus(this.source);
            }
            else if (super.menus[0].isSelected(MessageLog.getMessage(561))) {
                ErrorReporter.show(this.source.toDebugString());
            }
        }
        // Base handling runs after the actions above, whatever was chosen.
        super.handleInput(gameLoop, inputState);
    }
    
    void handleEdit(final GameLoop loop, final InputState inputState) {
        // From the first menu, confirm opens the 6x6 stat menu; the relabel block below then fills
        // its labels in the same call, because the pushed menu is now on top.
        if (super.depth == 1 && inputState.isConfirmed()) {
            this.push(new MenuList(6, 6));
        }
        else if (super.depth == 2 && inputState.isConfirmed()) {
            final MenuList editMenu = super.menus[super.depth - 1];
            final NumberInput input = NumberInput.instance;
            final int s = editMenu.selected;
            if (this.store != null) {
                if (s == 0) {
                    // Level lives on the creature, not in the store; recordHeader still sends the
                    // store.
                    this.source.level = input.prompt(this.source.level);
                    CommandBuffer.instance.recordHeader(this.store);
                }
                else {
                    // All five current values are read so that setStats gets the four untouched
                    // ones unchanged and keeps totalExp; s from 1 to 5 picks which one is
                    // prompted.
                    final int oldStrength = this.store.attackStat;
                    final int oldVitality = this.store.defenseStat;
                    final int oldDexterity = this.store.magicAttackStat;
                    final int oldIntelligence = this.store.magicDefenseStat;
                    final int oldAgility = this.store.hitStat;
                    final int newStrength = (s == 1) ? input.prompt(this.store.attackStat) : oldStrength;
                    final int newVitality = (s == 2) ? input.prompt(this.store.defenseStat) : oldVitality;
                    final int newDexterity = (s == 3) ? input.prompt(this.store.magicAttackStat) : oldDexterity;
                    final int newIntelligence = (s == 4) ? input.prompt(this.store.magicDefenseStat) : oldIntelligence;
                    final int newAgility = (s == 5) ? input.prompt(this.store.hitStat) : oldAgility;
                    this.store.setStats(newStrength, newVitality, newDexterity, newIntelligence, newAgility, this.store.totalExp);
                }
                // Runs after either branch, so the creature is recalculated after both a level
                // edit and a stat edit.
                BattleUtils.recalcStatsWith(this.source, true);
            }
            else {
                // Menu index s maps to stats slot 0, 3, 4, 5, 6, 7 for s = 0 to 5; the prompt's
                // int is cast to short, so entering 70000 stores 4464.
                if (s == 0) {
                    this.pet.pets[this.slotIndex].stats[0] = (short)input.prompt(this.pet.pets[this.slotIndex].stats[0]);
                }
                if (s == 1) {
                    this.pet.pets[this.slotIndex].stats[3] = (short)input.prompt(this.pet.pets[this.slotIndex].stats[3]);
                }
                if (s == 2) {
                    this.pet.pets[this.slotIndex].stats[4] = (short)input.prompt(this.pet.pets[this.slotIndex].stats[4]);
                }
                if (s == 3) {
                    this.pet.pets[this.slotIndex].stats[5] = (short)input.prompt(this.pet.pets[this.slotIndex].stats[5]);
                }
                if (s == 4) {
                    this.pet.pets[this.slotIndex].stats[6] = (short)input.prompt(this.pet.pets[this.slotIndex].stats[6]);
                }
                if (s == 5) {
                    this.pet.pets[this.slotIndex].stats[7] = (short)input.prompt(this.pet.pets[this.slotIndex].stats[7]);
                }
                final PetManager pet = this.pet;
                // Incremented once per confirmed edit, even when s matched none of the six cases
                // above.
                ++pet.changeCount;
                this.pet.applyStats(this.source, this.slotIndex);
                CommandBuffer.instance.recordAttachState(this.pet.pets[this.slotIndex], 0);
            }
        }
        // Labels are rebuilt from the stored values after a push or an edit; in player mode level
        // is read from the creature and the other five from store, while in pet mode all six come
        // from the slot's stats.
        if (inputState.isConfirmed()) {
            final MenuList shownMenu = super.menus[super.depth - 1];
            if (this.store != null) {
                shownMenu.items[0].label = MessageLog.getMessage(563) + this.source.level;
                shownMenu.items[1].label = MessageLog.getMessage(564) + this.store.attackStat;
                shownMenu.items[2].label = MessageLog.getMessage(565) + this.store.defenseStat;
                shownMenu.items[3].label = MessageLog.getMessage(566) + this.store.magicAttackStat;
                shownMenu.items[4].label = MessageLog.getMessage(567) + this.store.magicDefenseStat;
                shownMenu.items[5].label = MessageLog.getMessage(568) + this.store.hitStat;
            }
            else {
                shownMenu.items[0].label = MessageLog.getMessage(563) + this.pet.pets[this.slotIndex].stats[0];
                shownMenu.items[1].label = MessageLog.getMessage(564) + this.pet.pets[this.slotIndex].stats[3];
                shownMenu.items[2].label = MessageLog.getMessage(565) + this.pet.pets[this.slotIndex].stats[4];
                shownMenu.items[3].label = MessageLog.getMessage(566) + this.pet.pets[this.slotIndex].stats[5];
                shownMenu.items[4].label = MessageLog.getMessage(567) + this.pet.pets[this.slotIndex].stats[6];
                shownMenu.items[5].label = MessageLog.getMessage(568) + this.pet.pets[this.slotIndex].stats[7];
            }
            shownMenu.refresh();
        }
    }
}
