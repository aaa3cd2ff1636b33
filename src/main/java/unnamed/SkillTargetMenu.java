/*
 * A two-step screen for equipping slot entries: the player picks an item from bankA, then an entry
 * to equip into it. The constructor lists bankA by item name. In mode 1, onUpdate reports the
 * chosen item's current slots and swaps in a list of every ItemSlot3 in the item bank; in the
 * other mode it equips the chosen entry.
 */
package unnamed;

import java.util.Vector;

class SkillTargetMenu extends Screen {
  public SkillTargetMenu() {
    super(4);
    super.delay = 21;
    ItemStack[] items = PlayerData.instance.bankA.toArray();
    MenuEntry[] wazaList = new MenuEntry[items.length];

    for (int i = 0; i < items.length; ++i) {
      ItemStack curItem = items[i];
      wazaList[i] = new MenuEntry((curItem.def).name, curItem);
    }

    this.setMenu(new MenuList(8));
    this.getMenu().setEntries(wazaList);
  }

  @Override
  public void onUpdate(GameLoop loop, InputState input) {
    ItemList items = ItemUtil2.instance.itemBank;
    if (super.mode == 1) {
      if (input.isConfirmed()) {
        // Shows message 558 followed by the name of each item already in the chosen item's slots;
        // an item with no slots shows nothing.
        ItemStack item = (ItemStack) super.slots[0].selectedEntry().data;
        if (item.slots.length > 0) {
          Vector<String> strs = new Vector<>();
          strs.addElement(MessageLog.getMessage(558));

          for (int i = 0; i < item.slots.length; ++i) {
            strs.addElement(items.getItem((item.slots[i]).index).name);
          }

          ErrorReporter.showAll(strs);
        }

        // The second list holds every ItemSlot3 from the item bank, in bank order.
        this.setMenu(new MenuList(4));
        Vector<ItemSlot3> ent = new Vector<>();

        for (int i = 0; i < items.count; ++i) {
          if (items.items[i] instanceof ItemSlot3) {
            ent.addElement((ItemSlot3) (items.items[i]));
          }
        }

        MenuEntry[] ents = new MenuEntry[ent.size()];

        for (int i = 0; i < ent.size(); ++i) {
          ItemSlot3 slot = ent.elementAt(i);
          ents[i] = new MenuEntry(slot.name, slot);
        }

        this.getMenu().items = ents;
        this.getMenu().refresh();
      }
    } else {
      ItemStack item = (ItemStack) super.slots[0].selectedEntry().data;
      if (input.isConfirmed()) {
        if (super.slots[1].isConfirmed()) {
          ItemSlot3 chosen = (ItemSlot3) super.slots[1].selectedEntry().data;
          // Withdraws one of the chosen entry first when the container holds none.
          if (PlayerData.instance.container.countOf(chosen) == 0) {
            PlayerData.instance.withdrawItems(chosen, 1, -1);
          }

          // The current slot contents, looked up by index in the item bank, go to equipItem
          // alongside the new entry.
          ItemSlot3[] va = new ItemSlot3[item.slots.length];

          for (int i = 0; i < va.length; ++i) {
            va[i] = (ItemSlot3) items.getItem((item.slots[i]).index);
          }

          BattleUtils.equipItem(item, new ItemStack(chosen), va, 0, true);
          ErrorReporter.showError(MessageLog.getMessage(550));
        } else {
          // Without a confirmed pick in the second list, an empty error is shown instead of
          // message 550.
          ErrorReporter.showError("");
        }
      }
    }

    super.onUpdate(loop, input);
  }
}
