/*
 * Runs the course slot screen for one pet, with up to five cart rows. activate starts an empty
 * cart, asks PetManager for the pet's data and shows a loading dialog. paint polls each frame
 * until that data arrives, copies it into the cart and rebuilds the list. onChange dispatches by
 * source. An enabled empty row opens a grid of bag items, and buying one applies it to the cart. A
 * filled row opens a confirm dialog, then a list of held items from bondItemIds, and that list
 * sends a use request. paint polls for the request's completion, shows the result and removes the
 * entry.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class PetCourseScreen extends ActionWidget implements CursorListener {
   /**
    * Holds the requested data until its secondSection is filled. paint then copies it into cart
    * and clears this field, so the copy happens once.
    */
   private CourseData pendingCart;
   private boolean purchasePending;
   private PurchaseRequest purchaseRequest;
   /**
    * sendCount recorded after reset. paint waits until sendCount grows past it as well as the
    * request being done.
    */
   private int coinsBefore;
   private SelectionList itemMenu2;
   private ChoiceWindow listDialog;
   private ChoiceWindow confirmDialog;
   private ChoiceWindow loadingDialog;
   /**
    * Computed by rebuildItemList as 5 minus the summed levels of the cart items. A grid item whose
    * level is above it is refused.
    */
   private int coinsAvailable;
   private ItemList cart;
   /**
    * Used together with itemQuantities by index: entry i of one array goes with entry i of the
    * other.
    */
   private int[] itemIds = PetManager.bondItemIds;
   private int[] itemQuantities = PetManager.percentTable;
   private BorderedBackgroundRenderer itemStyle = new BorderedBackgroundRenderer();
   private final int itemWidth = TextUtil.scale(106);
   private final int buttonWidth = TextUtil.scale(110);
   private Button2 dialogFrame = new Button2(0, 0, TextUtil.scale(160), 0, Theme.OLIVE, 1);
   private ItemSlot3 selectedItem = null;
   private ItemStack selectedSlot = null;
   private int slotIndex;
   private Bitmap2[] fadeEffects;
   private String[][] strings;
   private SelectionList itemMenu;
   private SelectionList itemGrid;
   private LabelWindow[] slotItems;
   private TextLabel descriptionLabel;

   public PetCourseScreen(Creature creature, int slotIndex) {
      this.slotIndex = slotIndex;
      // The small tiles and icon set 22 loaded here are released in dispose. fadeEffects is read
      // only after the set is loaded.
      SpriteCache.loadSmallTiles();
      UiImages.loadIconSet(22);
      this.fadeEffects = UiImages.getIconSet(22);
      this.strings = TextUtil.wrapTextRows("ui/txt/pce_menu.txt", ResourceLoader.getInstance());
      TextLabel titleLabel = new TextLabel(PetManager.instance.pets[slotIndex].name);
      this.frame = new EquipFrame(titleLabel, Theme.defaultFont.getHeight());
      this.frame.setOwner(this);
      this.drawEvenIfCovered = true;
      this.show();
      this.setTransitionTime(300);
      this.setPadding(6, 0, 6, 0);
      this.itemMenu = new SelectionList(null, null, new TextLabel(this.strings[0][0]), null);
      this.itemMenu.cursorStyle = -1;
      this.itemMenu.setPosition(Theme.panelRight - TextUtil.scale(97), this.marginLeft + TextUtil.scale(27));
      this.itemMenu.setPadding(4, 8, 3, 0);
      this.itemMenu.setListener((CursorListener)this);
      this.addChild(this.itemMenu);
      // The grid is a child of itemMenu, so it is positioned and drawn within that list.
      this.itemGrid = new SelectionList(null, 8, new GaugeBarRenderer(), this.buttonWidth + TextUtil.scale(7), 2);
      this.itemGrid.setHeader(new TextLabel(this.strings[0][1]));
      this.itemGrid.setLayout(8, this.buttonWidth, TextUtil.scale(14));
      this.itemGrid.setPosition(Theme.panelRight - this.itemGrid.getWidth() - TextUtil.scale(2), this.marginLeft + TextUtil.scale(27));
      this.itemGrid.setPadding(4, 8, 3, 0);
      this.itemGrid.setListener((CursorListener)this);
      this.itemMenu.addChild(this.itemGrid);
      this.slotItems = new LabelWindow[5];
      this.descriptionLabel = new TextLabel("", Theme.defaultFont.getHeight() * 18, Theme.defaultFont.getHeight() * 2);
   }

   private void drawSlots(int x, int y, int alpha, Graphics g) {
      g.translate(x, y);
      g.drawString(this.strings[0][2], 0, -Theme.defaultFont.ascent());
      g.setMode(2);
      // Copies a 24 by 11 region of the third icon in mode 2, then mode 0 is restored for the
      // outline drawing that follows.
      TextUtil.drawRegion(g, this.fadeEffects[2], 0, 66, 24, 11, 0, 0, 24, 11, 24, 11);
      g.setMode(0);
      g.setColor(Theme.LIGHT_OLIVE);
      // The 113 by 65 box is split by four lines every 13 pixels into five rows, one per cart
      // slot. Slot labels are placed 1 pixel into each row.
      TextUtil.drawRect(g, 0, 0, 113, 65);

      int row;
      for(row = 1; row < 5; ++row) {
         TextUtil.drawLine(g, 1, row * 13, 112, row * 13);
      }

      // Reads slotItems, which rebuildItemList fills for exactly cart.count entries.
      for(row = 0; row < this.cart.count; ++row) {
         this.slotItems[row].posX = TextUtil.scale(5);
         this.slotItems[row].posY = TextUtil.scale(row * 13 + 1);
         this.slotItems[row].draw(g);
      }

   }

   private void rebuildItemList() {
      this.itemMenu.clearItems();
      Vector vector = new Vector();
      int filled = 0;
      int index = 0;
      int row = 0;
      int totalCost = 0;
      int firstEmptySet = 0;

      // The loop continues until every cart item is listed and the levels plus empty rows reach 5.
      // For example, one item of level 2 counts 2, and three empty rows bring the total to 5,
      // giving four rows.
      while(filled < 5 || index < this.cart.count) {
         Object item = null;
         String name = null;
         if(index < this.cart.count) {
            item = (ItemSlot3)this.cart.items[index];
            vector.addElement(item);
            name = ((ItemSlot3)item).name;
         }

         boolean empty = item == null;
         int cost;
         if(!empty) {
            // An item's level counts both toward filled and toward the capacity used.
            cost = ((ItemSlot3)item).level;
            totalCost += cost;
            filled += cost;
         } else {
            name = this.strings[2][0];
            ++filled;
         }

         LabelWindow label = new LabelWindow(null, name, null, this.itemWidth);
         label.payload = item;
         label.setRenderer(this.itemStyle);
         label.marginTop = TextUtil.scale(3);
         label.posY = row * 18;
         label.focused = true;
         this.itemMenu.add((Object)label);
         // only the first empty slot can be picked
         if(empty) {
            // Only the first empty row stays enabled. Any later empty rows are shown but cannot be
            // picked.
            if(firstEmptySet != 0) {
               label.enabled = false;
            } else {
               label.enabled = true;
               firstEmptySet = 1;
            }
         }

         ++index;
         ++row;
      }

      this.itemMenu.layout();
      // In the example above, one level 2 item leaves 3.
      this.coinsAvailable = 5 - totalCost;

      int i;
      // Stale labels are cleared first so a shrunken cart leaves no old entries in drawSlots.
      for(i = 0; i < this.slotItems.length; ++i) {
         this.slotItems[i] = null;
      }

      for(i = 0; i < this.cart.count; ++i) {
         Border border = SpriteCache.getSmallTile(1);
         this.slotItems[i] = new LabelWindow(border, this.cart.items[i].name, null, Theme.getLineHeight() * 16 + TextUtil.scale(11));
      }

   }

   private void populateShopItems() {
      // The cursor is saved before clearing so it can be restored after the grid is refilled.
      int cursor = this.itemGrid.getCursorIndex();
      this.itemGrid.clearItems();
      Vector vector = new Vector();
      ItemBag bag = PlayerData.instance.container;

      int i;
      for(i = 0; i < bag.size(); ++i) {
         ItemStack stack = bag.getItem(i);
         if(KindTable.isRange390000(stack.def)) {
            vector.addElement(stack);
         }
      }

      int[] ids = new int[vector.size()];

      for(i = 0; i < ids.length; ++i) {
         ids[i] = ((ItemStack)vector.elementAt(i)).def.id;
      }

      int j;
      int tmp;
      // Bubble sort of the ids in ascending order.
      for(i = 0; i < ids.length - 1; ++i) {
         for(j = ids.length - 1; j > i; --j) {
            if(ids[j] < ids[j - 1]) {
               tmp = ids[j];
               ids[j] = ids[j - 1];
               ids[j - 1] = tmp;
            }
         }
      }

      ItemStack[] stacks = new ItemStack[vector.size()];
      Enumeration enumeration = vector.elements();

      while(enumeration.hasMoreElements()) {
         ItemStack stack = (ItemStack)enumeration.nextElement();

         for(j = 0; j < ids.length; ++j) {
            // Each stack takes the first still-empty position whose sorted id matches it. Stacks
            // sharing an id therefore each get their own position.
            if(stacks[j] == null && stack.def.id == ids[j]) {
               stacks[j] = stack;
               break;
            }
         }
      }

      // items the pet can equip move to the front
      int lastIndex;
      for(i = 0; i < stacks.length - 1; ++i) {
         for(j = stacks.length - 1; j > i; --j) {
            // Swaps only when an equippable item follows one that cannot be equipped. Order within
            // each group is kept.
            if(PetManager.instance.canEquip(this.slotIndex, stacks[j].def) && !PetManager.instance.canEquip(this.slotIndex, stacks[j - 1].def)) {
               ItemStack swap = stacks[j];
               stacks[j] = stacks[j - 1];
               stacks[j - 1] = swap;
            }
         }
      }

      for(i = 0; i < stacks.length; ++i) {
         ItemSlot slot = new ItemSlot(stacks[i], this.buttonWidth, TextUtil.scale(14));
         slot.showPrimary = false;
         slot.usable = PetManager.instance.canEquip(this.slotIndex, stacks[i].def);
         this.itemGrid.add((Object)slot);
      }

      if(cursor >= 0) {
         // Clamps the saved cursor to the new last index. For example, cursor 5 with 3 items
         // becomes 2, and an empty grid gives -1.
         lastIndex = cursor >= this.itemGrid.getItemCount()?this.itemGrid.getItemCount() - 1:cursor;
         this.itemGrid.setCursor(lastIndex);
      }

   }

   @Override
   public void onChange(Component source, int event, int index) {
      int i;
      String[] lines;
      if(source == this.itemMenu) {
         if(event == 4) {
            this.close();
         } else if(event == 1) {
            LabelWindow label = (LabelWindow)this.itemMenu.getValue();
            this.selectedItem = (ItemSlot3)label.payload;
            // A null payload marks an empty row. Of these, only the enabled first empty row opens
            // the grid.
            if(this.selectedItem == null) {
               if(label.enabled) {
                  this.populateShopItems();
                  this.itemGrid.activate();
               }
            } else {
               // When isNameFirst is true, an XX placeholder is put first so the item name leads
               // the message. Otherwise the name appears only where the text itself holds XX. The
               // result is split at <br> into two lines.
               String template = (TextUtil.isNameFirst()?"XX":"") + this.strings[5][0] + "<br>" + this.strings[5][1];
               String message = ArrayUtil.replace(template, "XX", this.selectedItem.name);
               lines = TextUtil.split(message, "<br>");
               TextLabel messageLabel = new TextLabel(new String[]{lines[0], lines[1]});
               messageLabel.align = 96;
               TextLabel noteLabel = new TextLabel(this.strings[6]);
               noteLabel.align = 96;
               noteLabel.setTextColor(-3205597);
               Object[] contents = new Object[]{messageLabel, noteLabel, this.dialogFrame};
               LinearLayout2 layout = new LinearLayout2(contents, new int[]{4, 4, 6}, 1, 1);
               this.confirmDialog = UiBuilder.newDialog(2, 1, layout, this, this);
            }
         } else if((event == 2 || event == 6) && this.itemMenu.getCursorIndex() >= 0) {
            LabelWindow label = (LabelWindow)this.itemMenu.getCursorItem();
            this.selectedItem = (ItemSlot3)label.payload;
            if(this.selectedItem != null) {
               this.descriptionLabel.setText(this.selectedItem.options, true);
            } else {
               this.descriptionLabel.setText("");
            }
         }
      } else if(source == this.itemGrid) {
         if(event == 1) {
            if(this.itemGrid.getCursorIndex() >= 0) {
               // selectedSlot is set only by the event 2 branch below, so this check relies on a
               // prior cursor event on the grid.
               if(((ItemSlot3)this.selectedSlot.def).level > this.coinsAvailable) {
                  UiBuilder.newDialog(0, 0, this.strings[3], this, this);
               } else {
                  this.itemGrid.close();
                  SoundManager.instance.play("se_itembuy");
                  // After the item is applied, the list is rebuilt so the rows, slot labels and
                  // coinsAvailable reflect the new cart.
                  PetManager.instance.applyItem(this.cart, this.slotIndex, this.selectedSlot);
                  this.rebuildItemList();
                  String template = (TextUtil.isNameFirst()?"XX":"") + this.strings[4][0] + "<br>" + this.strings[4][1];
                  String message = ArrayUtil.replace(template, "XX", this.selectedSlot.def.name);
                  String[] resultLines = TextUtil.split(message, "<br>");
                  UiBuilder.newDialog(0, 0, new String[]{resultLines[0], resultLines[1]}, this, this);
               }
            }
         } else if(event == 2 && this.itemGrid.getCursorIndex() >= 0) {
            this.selectedSlot = ((ItemSlot)this.itemGrid.getCursorItem()).getItem();
            if(this.selectedSlot != null) {
               this.descriptionLabel.setText(this.selectedSlot.def.options, true);
            } else {
               this.descriptionLabel.setText("");
            }
         }
      } else if(source == this.confirmDialog) {
         // Acts only on event code 1 with the first choice while the dialog's delay is 1.
         if(this.confirmDialog.delay == 1 && event == 1 && this.confirmDialog.getIndex() == 0) {
            Vector vector = new Vector();

            // Lists each entry of itemIds that the player holds, with its held count. If none are
            // held, a message dialog is shown instead.
            for(i = 0; i < this.itemIds.length; ++i) {
               int count = PlayerData.instance.container.countById(this.itemIds[i]);
               if(count > 0) {
                  ItemDef item = PlayerData.instance.container.findById(this.itemIds[i]).def;
                  ItemSlot slot = new ItemSlot(item, Theme.defaultFont.getHeight() * 11, Theme.defaultFont.getHeight(), count);
                  slot.active3 = false;
                  vector.addElement(slot);
               }
            }

            if(vector.size() > 0) {
               Object[] items = new Object[vector.size()];
               vector.copyInto(items);
               this.itemMenu2 = new SelectionList(items, 4, Theme.session, TextUtil.scale(160), 0);
               this.itemMenu2.extraHeight += TextUtil.scale(4);
               this.itemMenu2.tooltip = new ListStyle(38, 2);
               this.itemMenu2.wrap = false;
               this.itemMenu2.setCursor(-1);
               this.itemMenu2.setListener((CursorListener)this);
               this.itemMenu2.activate();
               this.itemMenu2.fitHeight();
               this.itemMenu2.setTitleX((Screen2.getWidth() - Theme.panelWidth) / 2);
               TextLabel promptLabel = new TextLabel(this.strings[11]);
               promptLabel.align = 96;
               Object[] contents = new Object[]{promptLabel, this.itemMenu2};
               LinearLayout2 layout = new LinearLayout2(contents, new int[]{TextUtil.scale(8)}, 1, 1);
               layout.enabled = true;
               this.listDialog = UiBuilder.newDialog(0, 0, (Component)layout, this, this);
               this.listDialog.enabled = false;
               this.listDialog.cancelable = true;
            } else {
               UiBuilder.newDialog(0, 0, this.strings[7], this, this);
            }
         }
      } else if(source == this.itemMenu2) {
         if(event == 1) {
            this.listDialog.close();
            ItemDef item = ((ItemSlot)this.itemMenu2.getValue()).getSource();
            boolean unlimited = false;

            // only the first entry with a matching id counts
            for(i = 0; i < this.itemIds.length; ++i) {
               if(this.itemIds[i] == item.id) {
                  unlimited = this.itemQuantities[i] == 100;
                  break;
               }
            }

            if(PlayerData.instance.container.freeSlots() > 0 || unlimited) {
               // Builds the request for the row chosen in itemMenu. paint later waits for it to
               // finish and removes that row's item from the cart.
               this.purchaseRequest = BattleUtils.buildUseAction(PetManager.instance, this.slotIndex, this.selectedItem, PlayerData.instance.container.findByDef(item));
               // The counter is reset before its value is recorded, so paint can detect a later
               // send.
               TuusinManager.instance.reset();
               this.coinsBefore = TuusinManager.instance.sendCount;
               this.purchasePending = true;
               this.loadingDialog = UiBuilder.newDialog(0, 0, this.strings[1][0], this, (CursorListener)null);
               this.loadingDialog.inputLocked = true;
            } else {
               UiBuilder.newDialog(0, 0, this.strings[8], this, this);
            }
         } else if(event == 2) {
            this.itemMenu2.setTooltip(((ItemSlot)this.itemMenu2.getCursorItem()).getSource().options);
         }
      }

   }

   @Override
   public void activate() {
      super.activate();
      // A fresh five-slot cart is created each time the screen is activated. The loading dialog
      // stays until paint sees the requested data.
      this.cart = new ItemList(5);
      this.pendingCart = PetManager.instance.getAnimSet(this.slotIndex);
      this.loadingDialog = UiBuilder.newDialog(0, 0, this.strings[1][0], this, (CursorListener)null);
      this.loadingDialog.inputLocked = true;
   }

   @Override
   protected void paint(Graphics g) {
      // Polled every frame. Clearing pendingCart after the copy stops it from being added again.
      if(this.pendingCart != null && this.pendingCart.secondSection != null) {
         this.loadingDialog.close();

         int i;
         for(i = 0; i < this.pendingCart.secondSection.count; ++i) {
            this.cart.addItem(this.pendingCart.secondSection.items[i]);
         }

         this.pendingCart = null;
         this.rebuildItemList();
         this.itemMenu.activate();
      }

      if(this.purchasePending && this.purchaseRequest.isDone() && TuusinManager.instance.sendCount > this.coinsBefore) {
         this.loadingDialog.close();
         String failureNote = null;
         // On success failureNote stays null, so the dialog layout gets a null third element.
         if(!this.purchaseRequest.isSuccess()) {
            failureNote = this.strings[10][0];
         }

         String template = (TextUtil.isNameFirst()?"XX":"") + this.strings[9][0] + "<br>" + this.strings[9][1];
         String message = ArrayUtil.replace(template, "XX", this.selectedItem.name);
         String[] lines = TextUtil.split(message, "<br>");
         Object[] contents = new Object[]{lines[0], lines[1], failureNote};
         LinearLayout2 layout = new LinearLayout2(contents, new int[]{TextUtil.scale(2), TextUtil.scale(6)}, 1, 1);
         UiBuilder.newDialog(0, 0, (Component)layout, this, this);
         this.purchasePending = false;
         this.purchaseRequest = null;
         this.cart.removeItem(this.selectedItem);
         this.rebuildItemList();
      }

      // One alpha from fadeAlpha is applied to the icons, the shared button base and the screen
      // before anything is drawn.
      int alpha = this.fadeAlpha(255);

      int i;
      for(i = 0; i < this.fadeEffects.length; ++i) {
         this.fadeEffects[i].setAlpha(alpha);
      }

      UiImages.buttonBase.setAlpha(alpha);
      this.applyAlpha(alpha);
      this.frame.paint(this, g);
      this.drawSlots(Theme.panelX + TextUtil.scale(2), this.marginLeft + TextUtil.scale(27), alpha, g);
      // The description box is anchored a scaled 52 pixels above the bottom margin. The label text
      // starts 22 pixels below the box top.
      int top = Screen2.getHeight() - this.marginTop - TextUtil.scale(52);
      BurstRenderer.drawDialogBoxCompact(Theme.panelX + TextUtil.scale(2), top, 50, this.fadeEffects, g, alpha);
      g.setColor(Theme.WHITE);
      g.drawString(this.strings[0][3], Theme.panelX + TextUtil.scale(5), top + TextUtil.scale(2) + Theme.defaultFont.getLineHeight());
      this.descriptionLabel.posX = Theme.panelX + TextUtil.scale(5);
      this.descriptionLabel.posY = top + TextUtil.scale(22);
      this.descriptionLabel.draw(g);
   }

   @Override
   public void dispose() {
      // Releases the small tiles and icon set 22 that the constructor loaded.
      super.dispose();
      SpriteCache.unloadSmallTiles();
      UiImages.unloadIconSet(22);
   }
}
