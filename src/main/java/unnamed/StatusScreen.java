/*
 * Shows a table comparing the player's current stats with the stats they would have if the given
 * item were placed in the given slot. The constructor centres the panel and attaches an optional
 * detail dialog. Then initStats fills paired current and preview arrays through loadStatArrays,
 * equipping the item for a moment when that is allowed. drawStats renders each row as the current
 * value plus the preview's difference. A tap or key code 22 closes the screen.
 */
package unnamed;

public class StatusScreen extends ActionWidget {
   private int[] baseStats;
   private int[] bonusStats;
   private int[] skillLevels;
   private int[] skillBonuses;
   private int[] itemValues;
   private int[] itemBonuses;
   private int[] maxBaseStats;
   private int[] maxBonusStats;
   private int[] maxSkillLevels;
   private int[] maxSkillBonuses;
   private int[] maxItemValues;
   private int[] maxItemBonuses;
   private final int titleHeight;
   private ChoiceWindow detailPanel;
   private final int panelWidth;
   private final int panelHeight;
   private ItemStack item;
   private int slot;
   private String[][] labels;

   public StatusScreen(ItemStack item, int slot) {
      this.titleHeight = TextUtil.scaleX(40);
      this.detailPanel = null;
      this.panelWidth = TextUtil.scaleX(237);
      this.panelHeight = TextUtil.scaleX(157);
      this.item = item;
      this.slot = slot;
      this.labels = ViewStrings.getStrings(8);
      // The panel and its title strip are centred together, and integer division drops the odd
      // pixel: a 480-wide screen and a panelWidth of 237 give anchorX 121.
      this.anchorX = (Screen2.getWidth() - this.panelWidth) / 2;
      this.anchorY = (Screen2.getHeight() - (this.titleHeight + this.panelHeight)) / 2;
      this.setWidth(300);
      this.setMargins(4, 8, 3, 0);
      this.setArgb(-1609294537);
      this.setAlpha(224);
      this.syncPosition();
      // The detail dialog shares the panel's top edge and starts disabled. It is added as a child
      // only when the builder returns one.
      this.detailPanel = UiBuilder.buildMessageDialog(item);
      if (this.detailPanel != null) {
         this.detailPanel.enabled = false;
         this.detailPanel.anchorY = this.anchorY;
         this.addChild(this.detailPanel);
      }

      this.initStats();
   }

   /**
    * Draws two panes side by side at the given offset, each a name column plus two value columns.
    * The left pane has seven base rows then three skill rows; the right has one row per unflagged
    * status entry.
    */
   private void drawStats(int offsetX, int offsetY, Graphics g) {
      int topPad = TextUtil.scaleX(16);
      int nameColWidth = TextUtil.scaleX(44);
      int paneGap = TextUtil.scaleX(4);
      int rowH = TextUtil.scaleX(14);
      int valColWidth = TextUtil.scaleX(36);
      int paneTotal = nameColWidth + 2 * valColWidth;
      int colHeader = Graphics.rgb(145, 170, 110);
      int rowLine = Graphics.rgb(80, 115, 95);
      String[] colNames = this.labels[0];
      g.translate(offsetX, offsetY);
      g.setColor(this.getPackedColor());
      g.fillRect(0, 0, this.panelWidth, this.panelHeight);

      int p;
      // Draws the grid lines of both panes: ten row lines rowH apart starting at topPad, and three
      // column lines at the left edge of each value column and at the pane's right edge.
      for(p = 0; p < 2; ++p) {
         g.setColor(rowLine);
         int px = (paneTotal + paneGap) * p;

         int r;
         for(r = 0; r < 10; ++r) {
            g.drawLine(px, r * rowH + topPad, px + paneTotal - TextUtil.scaleX(1), r * rowH + topPad);
         }

         g.setColor(colHeader);

         for(r = 0; r < 3; ++r) {
            int colX = px + nameColWidth + r * valColWidth;
            g.drawLine(colX, 0, colX, this.panelHeight - TextUtil.scaleX(1));
         }

         g.setColor(Theme.WHITE);

         for(r = 0; r < colNames.length; ++r) {
            g.drawString(colNames[r], TextUtil.scaleX(7) + nameColWidth + px + r * valColWidth, TextUtil.scaleX(3) + Theme.defaultFont.getHeight());
         }
      }

      g.setColor(colHeader);
      g.drawLine(0, topPad, this.panelWidth - TextUtil.scaleX(1), topPad);
      g.drawLine(paneTotal + paneGap, 0, paneTotal + paneGap, this.panelHeight - TextUtil.scaleX(1));
      g.setColor(Theme.LIGHT_OLIVE);
      g.drawRect(0, 0, this.panelWidth - TextUtil.scaleX(1), this.panelHeight - TextUtil.scaleX(1));
      g.setColor(Theme.WHITE);

      int offset;
      String label;
      for(p = 0; p < this.baseStats.length; ++p) {
         label = GameConfig.instance.emotionLabelsB[p];
         offset = p * rowH + topPad + TextUtil.scaleX(2);
         // Labels are centred in the name column: with a name column 44 wide and a label 20 wide,
         // x is 12.
         g.drawString(label, (nameColWidth - Theme.defaultFont.stringWidth(label)) / 2, Theme.defaultFont.getHeight() + offset);
         int valY = offset + TextUtil.scaleX(9);
         int baseX = nameColWidth + valColWidth - TextUtil.scaleX(6);
         // The second argument is the preview minus the current value, so rows the item does not
         // change get a delta of zero.
         DigitRenderer.drawDeltaDefault(this.baseStats[p], this.maxBaseStats[p] - this.baseStats[p], baseX, valY, true, true, false, g);
         DigitRenderer.drawDeltaDefault(this.bonusStats[p], this.maxBonusStats[p] - this.bonusStats[p], baseX + valColWidth, valY, true, true, false, g);
      }

      for(p = 0; p < this.skillLevels.length; ++p) {
         label = GameConfig.instance.valueLabels[p];
         offset = (p + this.baseStats.length) * rowH + topPad + TextUtil.scaleX(2);
         g.drawString(label, (nameColWidth - Theme.defaultFont.stringWidth(label)) / 2, Theme.defaultFont.getHeight() + offset);
         int valY = offset + TextUtil.scaleX(9);
         int baseX = nameColWidth + valColWidth - TextUtil.scaleX(6);
         DigitRenderer.drawDeltaDefault(this.skillLevels[p], this.maxSkillLevels[p] - this.skillLevels[p], baseX, valY, true, true, false, g);
         DigitRenderer.drawDeltaDefault(this.skillBonuses[p], this.maxSkillBonuses[p] - this.skillBonuses[p], baseX + valColWidth, valY, true, true, false, g);
      }

      // Right-pane rows use their own counter p, so skipped flagged statuses leave no gaps, while
      // the value arrays stay indexed by the status index i.
      p = 0;

      for(int i = 0; i < GameConfig.statusCount; ++i) {
         if (!GameConfig.statusFlagC[i]) {
            label = GameConfig.statusDescs[i];
            offset = p * rowH + topPad + TextUtil.scaleX(2);
            g.drawString(label, paneTotal + paneGap + (nameColWidth - Theme.defaultFont.stringWidth(label)) / 2, Theme.defaultFont.getHeight() + offset);
            int valY = offset + TextUtil.scaleX(9);
            int baseX = paneTotal + paneGap + (nameColWidth + valColWidth - TextUtil.scaleX(6));
            DigitRenderer.drawDeltaDefault(this.itemValues[i], this.maxItemValues[i] - this.itemValues[i], baseX, valY, true, true, false, g);
            DigitRenderer.drawDeltaDefault(this.itemBonuses[i], this.maxItemBonuses[i] - this.itemBonuses[i], baseX + valColWidth, valY, true, true, false, g);
            ++p;
         }
      }

      g.translate(0, 0);
   }

   /**
    * Copies the first dest.length entries of each of the player's six stat arrays. Every player
    * array must be at least as long as its destination, or arraycopy throws.
    */
   private void loadStatArrays(int[] base, int[] bonus, int[] traits, int[] traitBonus, int[] slotValues, int[] slotBonus) {
      Player player = Player.instance;
      System.arraycopy(player.baseStats, 0, base, 0, base.length);
      System.arraycopy(player.bonusStats, 0, bonus, 0, bonus.length);
      System.arraycopy(player.baseTraits, 0, traits, 0, traits.length);
      System.arraycopy(player.bonusTraits, 0, traitBonus, 0, traitBonus.length);
      System.arraycopy(player.slotLevels, 0, slotValues, 0, slotValues.length);
      System.arraycopy(player.slotBonus, 0, slotBonus, 0, slotBonus.length);
   }

   /**
    * Allocates seven base, three skill and statusCount status entries for both the current and the
    * preview sets, matching the row counts drawStats draws.
    */
   private void initStats() {
      this.baseStats = new int[7];
      this.maxBaseStats = new int[7];
      this.bonusStats = new int[7];
      this.maxBonusStats = new int[7];
      this.skillLevels = new int[3];
      this.maxSkillLevels = new int[3];
      this.skillBonuses = new int[3];
      this.maxSkillBonuses = new int[3];
      this.itemValues = new int[GameConfig.statusCount];
      this.maxItemValues = new int[GameConfig.statusCount];
      this.itemBonuses = new int[GameConfig.statusCount];
      this.maxItemBonuses = new int[GameConfig.statusCount];
      Player player = Player.instance;
      ItemSlots bankA = PlayerData.instance.bankA;
      this.loadStatArrays(this.baseStats, this.bonusStats, this.skillLevels, this.skillBonuses, this.itemValues, this.itemBonuses);
      int ownedIdx = bankA.indexOfItem(this.item);
      // The preview differs only when the player can equip the item and the item is not already at
      // slot; ownedIdx is the item's index in bankA.
      if (ItemSlots.canEquip((EquipItem)this.item.def, player) && ownedIdx != this.slot) {
         // Equip the item temporarily to read the preview stats, then restore the previous state.
         int savedEnergy = player.getEnergy();
         int savedMP = player.mp;
         // Saves PartsManager's slotCount entries of bankA, so that copyFrom can put them back
         // after the preview is read.
         ItemStack[] savedSlots = new ItemStack[PartsManager.instance.slotCount];

         for(int i = 0; i < savedSlots.length; ++i) {
            savedSlots[i] = bankA.getSlot(i);
         }

         bankA.setSlot(this.item, this.slot);
         // Recalculating from the edited slot list gives the player the preview values, which
         // loadStatArrays then copies into the max arrays.
         BattleUtils.recalcStatsWithList(player, PlayerStatus.instance, bankA.toArray(), PlayerData.instance.bankB, false);
         this.loadStatArrays(this.maxBaseStats, this.maxBonusStats, this.maxSkillLevels, this.maxSkillBonuses, this.maxItemValues, this.maxItemBonuses);
         bankA.copyFrom(savedSlots);
         // A second recalculation from the restored slots follows. Energy and MP are then set back
         // to the values saved before the first recalculation.
         BattleUtils.recalcStatsWithList(player, PlayerStatus.instance, bankA.toArray(), PlayerData.instance.bankB, false);
         player.setEnergy(savedEnergy);
         player.mp = savedMP;
      } else {
         // Without a preview, the max arrays equal the current ones, so every drawn delta is zero.
         this.loadStatArrays(this.maxBaseStats, this.maxBonusStats, this.maxSkillLevels, this.maxSkillBonuses, this.maxItemValues, this.maxItemBonuses);
      }

   }

   /**
    * Forwards each frame to the detail dialog, after the widget's own update.
    */
   @Override
   public void update() {
      super.update();
      if (this.detailPanel != null) {
         this.detailPanel.updateFrame();
      }

   }

   @Override
   protected void paint(Graphics g) {
      // The table starts below the title strip, which is titleHeight tall.
      this.drawStats(this.posX, this.posY + this.titleHeight, g);
   }

   @Override
   protected void handleInput() {
      // On a tap or key code 22, the detail dialog gets one more update before the screen hides.
      if (InputState.instance.isTapped() || InputState.instance.isKeyDown(22)) {
         if (this.detailPanel != null) {
            this.detailPanel.update();
         }

         this.hide();
      }

   }
}
