/*
 * A scrollable list of Waza entries that the player picks to act on one or more targets. There are
 * two sources for the rows: in MODE_ITEM mode each filled slot of SkillTable.emptyTable, with its
 * scaled cost, and otherwise the SkillTable.counter entries, each with a required level. Rows are
 * built lazily in draw once SaveData2.instance.isNewGame() returns true, and are recoloured every
 * frame. Picking a row opens the embedded TargetSelector. Confirming targets there either queues
 * the Waza in the battle or runs it at once, depending on filter.
 */
package unnamed;

public class CraftScreen extends SelectionList implements MenuListener {
   private static final int colorUnavailable;
   private static final int colorWarning;
   /**
    * Twenty-two line heights, used both as the list's row height and as the row width in
    * fitToScreen.
    */
   private static final int rowHeight;
   public static int MODE_VIEW;
   public static int MODE_BUY;
   public static int MODE_ITEM;
   public static int MODE_SELL;

   static {
      colorUnavailable = Theme.GRAY;
      colorWarning = Graphics.rgb(132, 128, 0);
      rowHeight = Theme.getLineHeight() * 22;
      // MODE_ITEM and MODE_SELL are compared against mode, while MODE_VIEW and MODE_BUY are
      // compared against filter. MODE_ITEM and MODE_VIEW share the value 0, and MODE_BUY and
      // MODE_SELL share the value 1.
      MODE_VIEW = 0;
      MODE_BUY = 1;
      MODE_ITEM = 0;
      MODE_SELL = 1;
   }

   private ChoiceWindow messageBox;
   private ChoiceWindow waitDialog;
   private boolean needsRefresh;
   private boolean loaded;
   private String[][] labels;
   private BattleScreen provider = null;
   private int mode;
   private int filter;
   private TargetSelector ingredientList;

   public CraftScreen(int mode, BattleScreen provider, PlayerStatusBar[] statusBars) {
      ScrollBar scrollBar = new ScrollBar(0, TextUtil.scaleX(14));
      Border border;
      // The item-mode border reads a 17-pixel-wide source region, where the other mode reads 31
      // pixels.
      if (mode == MODE_ITEM) {
         border = new Border(UiImages.iconSets[2][9], 0, 0, 17, 10, 0, 10, 17, 10, 31, 30);
      } else {
         border = new Border(UiImages.iconSets[2][9], 0, 0, 31, 10, 0, 20, 31, 10, 31, 30);
      }

      super.setupWithListener(5, rowHeight, scrollBar, border, 2);
      this.mode = mode;
      this.provider = provider;
      // From a battle the list starts in the queueing filter, so a confirmed choice goes through
      // queueSkill.
      this.filter = MODE_BUY;
      this.ingredientList = new TargetSelector(GameLoop.instance, provider.battle, statusBars);
      this.countItems();
   }

   /**
    * The mode field is never assigned here, so it keeps its default of 0, which equals MODE_ITEM.
    * The filter is set to MODE_VIEW, so a confirmed choice runs through BattleUtils.runTurn
    * instead of being queued.
    */
   public CraftScreen(Border border) {
      ScrollBar scrollBar = new ScrollBar(0, TextUtil.scaleX(14));
      super.setupWithListener(5, rowHeight, scrollBar, new Border(border), 2);
      this.filter = MODE_VIEW;
      this.ingredientList = new TargetSelector(GameLoop.instance, FieldScene.instance);
      this.countItems();
   }

   /**
    * Initialisation shared by both constructors. It must run after ingredientList exists, because
    * it attaches that selector and adds it as a child. It also loads the small tiles that refresh
    * later unloads.
    */
   private void countItems() {
      this.labels = ViewStrings.getStrings(24);
      super.titleOffsetY = TextUtil.scaleX(14) + TextUtil.scaleX(2);
      super.skipSound = true;
      super.addListener(this);
      this.ingredientList.attach(this);
      super.addChild(this.ingredientList);
      SpriteCache.loadSmallTiles();
      this.suspend();
      this.messageBox = new ChoiceWindow(0);
      this.messageBox.addListener(this);
      super.moveByPage = true;
      super.setFlags(new boolean[]{true, true, false, false});
   }

   private void fitToScreen() {
      int itemWidth = Theme.getLineHeight() * 22;
      LabelWindow[] items;
      if (this.mode == MODE_ITEM) {
         // Null slots in the table leave null entries in the items array.
         int count = SkillTable.emptyTable.size;
         items = new LabelWindow[count];

         for(int i = 0; i < count; ++i) {
            Waza waza = SkillTable.emptyTable.skills[i];
            if (waza != null) {
               Border icon = SpriteCache.getMarkerTile(waza);
               // The right column holds the cost as text, so that refreshItemColors can parse it
               // back and compare it with the current value.
               LabelWindow item = new LabelWindow(icon, waza.name, new Object[]{String.valueOf(BattleUtils.scaledByPercent(waza, Player.instance))}, itemWidth);
               item.payload = waza;
               items[i] = item;
            }
         }
      } else {
         int count = SkillTable.counter;
         items = new LabelWindow[count];

         for(int i = 0; i < count; ++i) {
            Waza waza = SkillTable.base.getById(SkillTable.indexMap[i]);
            // The required level is stored in the row's index field, so refreshItemColors can read
            // it without another table lookup.
            byte requiredLevel = SkillTable.rawBytes[i];
            LabelWindow item = new LabelWindow(null, waza.name, new Object[]{MessageLog.getMessage(460) + requiredLevel}, itemWidth);
            item.payload = waza;
            item.index = requiredLevel;
            items[i] = item;
         }
      }

      this.setItems(items);
      if (items.length > 0) {
         this.setCursor(0);
         // With at least one row, the cursor starts on the first row and the tooltip shows its
         // description. An empty list shows labels[2][0] instead.
         this.setTooltip(((Waza)((LabelWindow)this.getCursorItem()).payload).description);
      } else {
         this.setCursor(-1);
         this.setTooltip(this.labels[2][0]);
      }

   }

   private void refreshItemColors() {
      for(int i = 0; i < this.getItemCount(); ++i) {
         LabelWindow item = (LabelWindow)this.getItem(i);
         Waza waza = (Waza)item.payload;
         // Item rows are grey when the Waza is locked, when the player's level is below
         // startState, when spare6 is set, or when the current filter's flag is missing. MODE_VIEW
         // needs isFlag2 and MODE_BUY needs isFlag1. Rows that pass these checks are
         // warning-coloured when a requirement is unmet, grey when none are owned, and white
         // otherwise.
         if (this.mode == MODE_ITEM) {
            if (!waza.hasUnlockedFlag(Player.instance)) {
               item.setTextColor(colorUnavailable);
            } else if (Player.instance.level < waza.startState) {
               item.setTextColor(colorUnavailable);
            } else if (!PlayerStatus.instance.spare6 && (this.filter != MODE_VIEW || waza.isFlag2()) && (this.filter != MODE_BUY || waza.isFlag1())) {
               if (!BattleUtils.isMeetingRequirement(waza, Player.instance)) {
                  item.setTextColor(colorWarning);
               } else if (ItemUtil.countItem(waza) == 0) {
                  item.setTextColor(colorUnavailable);
               } else {
                  item.setTextColor(Theme.WHITE);
               }
            } else {
               item.setTextColor(colorUnavailable);
            }

            int cost = BattleUtils.scaledByPercent(waza, Player.instance);
            // The cost is rewritten only when it differs from the shown text, which avoids
            // allocating a new string on every frame.
            if (cost != Integer.parseInt((String)item.rightItems[0])) {
               item.rightItems[0] = String.valueOf(cost);
            }
         } else {
            int requiredLevel = item.index;
            // A level-n row needs n*100 points, so level 3 stays grey until Battle.points reaches
            // 300.
            if (Battle.points < requiredLevel * 100) {
               item.setTextColor(colorUnavailable);
            } else {
               item.setTextColor(Theme.WHITE);
            }
         }
      }

   }

   /**
    * Linear search of the level table by wazaId. It returns -1 when the Waza is not listed.
    */
   private int getRequiredLevel(Waza waza) {
      for(int i = 0; i < SkillTable.counter; ++i) {
         Waza candidate = SkillTable.base.getById(SkillTable.indexMap[i]);
         if (candidate.wazaId == waza.wazaId) {
            return SkillTable.rawBytes[i];
         }
      }

      return -1;
   }

   private boolean canCraft(Waza waza, String[] error) {
      // In MODE_ITEM the check goes straight to ItemUtil.canEquip. In MODE_SELL the player must
      // first hold at least the required level times 100 points. Any other mode value returns
      // false without filling error, so no message is shown.
      if (this.mode != MODE_ITEM && (this.mode != MODE_SELL || Battle.points < this.getRequiredLevel(waza) * 100)) {
         return false;
      } else {
         return ItemUtil.canEquip(waza, this.filter, error);
      }
   }

   public void onChange(Component source, int type, int value) {
      if (source == this) {
         // Type 1 is a selection, type 2 is a cursor move and type 4 is a back action.
         if (type == 1) {
            // Selection is ignored while the player's state machine runs an action.
            if (Player.instance.stateMachine.isRunning()) {
               return;
            }

            // This is a one-slot array, so that canEquip can hand back a message. Any non-null
            // message is shown in messageBox after the branch.
            String[] error = new String[1];
            Waza waza = (Waza)((LabelWindow)this.getValue()).payload;
            this.select();
            if (this.canCraft(waza, error)) {
               this.ingredientList.applyActionFlags(waza);
               this.ingredientList.userData2 = waza;
               // When the Waza allows no targets, a target choice is never opened and labels[3][0]
               // is shown as the error.
               if (this.ingredientList.countTargets() > 0) {
                  SoundManager.instance.play("se_submit2");
                  this.ingredientList.show();
                  Screen2.getInstance().sendEvent(0, this.labels[0][1]);
               } else {
                  error[0] = this.labels[3][0];
               }
            }

            if (error[0] != null) {
               // Keeps this list drawn beneath the message box; the flag is cleared again when the
               // box reports type 1.
               super.drawEvenIfCovered = true;
               this.messageBox.setLine(error[0]);
               this.messageBox.openIn(this);
            }
         } else if (type == 2) {
            this.setTooltip(((Waza)((LabelWindow)this.getCursorItem()).payload).description);
         } else if (type == 4) {
            this.hide();
         }
      } else if (source == this.ingredientList) {
         if (type == 1) {
            this.ingredientList.hide();
            Creature[] targets = this.ingredientList.getSelectedTargets();
            // A null result means no target was chosen, and nothing happens.
            if (targets != null) {
               Waza waza = (Waza)this.ingredientList.userData2;
               // The cost is checked again, because points may have changed while the target
               // selector was open.
               if (this.canCraft(waza, null)) {
                  if (this.filter == MODE_BUY) {
                     this.provider.battle.queueSkill(waza.wazaId, targets);
                     if (this.mode == MODE_SELL) {
                        // In sell mode, a queued Waza sets Battle.maxPoints to its level
                        // threshold, for example 500 for level 5.
                        Battle.maxPoints = this.getRequiredLevel(waza) * 100;
                     }

                     this.fireEvent(7, 0);
                     this.hide();
                  } else {
                     BattleUtils.runTurn(waza.wazaId, targets);
                  }
               }
            }
         } else if (type == 4) {
            this.ingredientList.hide();
            Screen2.getInstance().sendEvent(0, this.labels[0][0]);
         }
      } else if (source == this.messageBox && type == 1) {
         super.drawEvenIfCovered = false;
      }

   }

   public void show() {
      super.show();
      int count;
      // A row count that no longer matches the table's size forces the list to be rebuilt on the
      // next draw.
      if (this.mode == MODE_ITEM) {
         count = SkillTable.emptyTable.size;
      } else {
         count = SkillTable.counter;
      }

      if (count != this.getItemCount()) {
         this.loaded = false;
      }

      if (!this.loaded) {
         this.needsRefresh = true;
         // Show a wait dialog until the data is ready; the list is built in draw
         if (!SaveData2.instance.isNewGame()) {
            super.drawEvenIfCovered = true;
            this.waitDialog = UiBuilder.newDialog(0, 0, this.labels[1][0], this, null);
            this.waitDialog.inputLocked = true;
            this.waitDialog.animated = true;
         }
      }

   }

   protected void draw(Graphics g) {
      // The build is deferred until the data is ready. At that point the wait dialog, if one was
      // opened in show, is dismissed and the rows are built once.
      if (this.needsRefresh && SaveData2.instance.isNewGame()) {
         this.needsRefresh = false;
         if (this.waitDialog != null) {
            this.waitDialog.hide();
         }

         super.drawEvenIfCovered = false;
         this.fitToScreen();
         this.loaded = true;
      }

      this.refreshItemColors();
      super.draw(g);
      LabelWindow current = (LabelWindow)this.getCursorItem();
      if (current != null) {
         // The owned-count line is drawn just below the list, and only when countItem reports zero
         // or more.
         int owned = ItemUtil.countItem((Waza)current.payload);
         if (owned >= 0) {
            String template = MessageLog.getMessage(465);
            String text = ArrayUtil.replaceToken(template, "$1", owned);
            g.drawText(text, super.posX + TextUtil.scaleX(2), super.posY + super.height + TextUtil.scaleX(1) + Theme.defaultFont.getAscent());
         }
      }

   }

   public void refresh() {
      super.refresh();
      // Releases the small tiles loaded in countItems and asks for a garbage collection.
      SpriteCache.unloadSmallTiles();
      GameLoop.runGc();
   }

   public void hide() {
      // The embedded target selector is closed first, so it does not stay open after the list is
      // gone.
      if (this.ingredientList.active) {
         this.ingredientList.hide();
      }

      super.hide();
   }
}
