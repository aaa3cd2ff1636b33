/*
 * Drives six sliding panels that describe an item, indexed 0 to 5: drawItemBars, drawSlots,
 * drawInfo, a 3x3 grid, a detail panel and drawRank. Each panel has a rest x (offsets plus
 * Theme.panelX), an off-screen x (slideTargets), a target (currentPos) and an eased drawn x
 * (displayPos). showPanel and hidePanel change the targets, and draw moves the drawn positions
 * toward them each call. setMapData fills content from a bare item definition, bindProfile from a
 * concrete stack plus its lookup table, and reset clears the content.
 */
package unnamed;

public class UnitInfoPanel {
   /**
    * Initial visibility per panel index: only the rank panel, index 5, starts hidden.
    */
   private static final boolean[] defaultEnabled = new boolean[]{true, true, true, true, true, false};
   private EquipItem mapData;
   private String[] titleLines;
   private int itemCount;
   private int entryCount;
   private int textLineCount;
   private ItemSaveData lookupTable;
   private int rank;
   private int bonusCount;
   private int[] bonusIndexes;
   private int[] bonusValues;
   private ItemStack profile = null;
   private String[] descriptionLines = null;
   /**
    * Holds a frame index per slot for drawItemBars: -1 beyond itemCount, otherwise 3, or 0 for
    * slots claimed by a table entry in loadSlots.
    */
   private int[] slotStates = new int[8];
   private LabelWindow[] slots = new LabelWindow[8];
   private String[] lineTexts = new String[9];
   private int[] lineValues = new int[9];
   private int[] lineTargets = new int[9];
   private final int columnWidth;
   private final int infoWidth;
   private int[] offsets;
   private final int[] slideTargets;
   private int originY;
   private Bitmap2[] sprites;
   private Bitmap2[] buttons;
   private String[][] strings;
   public boolean[] panelVisible;
   private int[] currentPos;
   private int[] displayPos;
   private int[] codeTable;
   private String[] codeNames;

   public UnitInfoPanel(Bitmap2[] sprites, int originY) {
      this.columnWidth = TextUtil.scaleX(113);
      this.infoWidth = TextUtil.scaleX(113);
      this.offsets = new int[]{TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(77), TextUtil.scaleX(2), TextUtil.scaleX(2)};
      // Gives the off-screen x per panel: panel 3 parks past the right edge, the others left of x
      // 0.
      this.slideTargets = new int[]{-this.columnWidth, -this.columnWidth, -this.infoWidth, Screen2.getWidth(), -Screen2.getWidth(), -this.columnWidth};
      this.originY = originY;
      this.sprites = sprites;
      // sprites must hold at least eight bitmaps; entries 4 to 7 are handed to the detail panel.
      this.buttons = new Bitmap2[]{sprites[4], sprites[5], sprites[6], sprites[7]};
      this.strings = ViewStrings.getStrings(9);
      this.panelVisible = new boolean[this.offsets.length];
      this.currentPos = new int[this.offsets.length];
      this.displayPos = new int[this.offsets.length];

      for(int i = 0; i < this.offsets.length; ++i) {
         this.panelVisible[i] = defaultEnabled[i];
         this.offsets[i] += Theme.panelX;
         this.currentPos[i] = this.offsets[i];
         this.displayPos[i] = this.offsets[i];
      }

      // Element 0 is an int code array and element 1 the parallel name array that lookupName
      // searches.
      Object[] types = KindTable.loadKoukaTypes();
      this.codeTable = (int[])types[0];
      this.codeNames = (String[])types[1];
   }

   private void drawSlots(int x, int y, int alpha, Graphics g) {
      g.translate(x, y);
      TextUtil.drawScaledImageAt(g, this.sprites[1], 0, -11, 59, 10, 0, 10, 59, 10, 59, 40);
      g.setBlendMode(2);
      TextUtil.drawScaledImageAt(g, this.sprites[3], 0, 105, 24, 11, 0, 0, 24, 11, 24, 11);
      g.setBlendMode(0);
      g.setColor(Theme.getLightOliveWithAlpha(alpha));
      g.drawRect(TextUtil.scaleX(0), TextUtil.scaleX(0), this.columnWidth, TextUtil.scaleX(104));

      int row;
      for(row = 1; row <= 7; ++row) {
         // Seven separators split the 104-high box into eight 13-unit rows, the same pitch used to
         // place each label.
         TextUtil.drawRect(g, 1, row * 13, 112, row * 13);
      }

      // Labels are positioned on every call, row r at r * 13 + 1 before scaling, and take the
      // current alpha.
      for(row = 0; row < this.entryCount; ++row) {
         this.slots[row].posX = TextUtil.scaleX(5);
         this.slots[row].posY = TextUtil.scaleX(row * 13 + 1);
         this.slots[row].setAlpha(alpha);
         this.slots[row].render(g);
      }

   }

   private void drawItemBars(int x, int y, Graphics g) {
      g.translate(x, y);
      TextUtil.drawScaledImageAt(g, this.sprites[1], 0, 1, 59, 10, 0, 20, 59, 10, 59, 40);

      for(int i = 0; i < this.itemCount; ++i) {
         // The source y is state * 12 in an 84-high sheet, so state 0 takes the first 12-high
         // frame and state 3 the frame at y 36. Slots are drawn at x 53 + i * 13 in the call's
         // units.
         TextUtil.drawScaledImageAt(g, this.sprites[2], i * 13 + 53, 0, 13, 12, 0, this.slotStates[i] * 12, 13, 12, 13, 84);
      }

   }

   private void drawInfo(int x, int y, int alpha, Graphics g) {
      g.translate(x, y);
      g.setBlendMode(2);
      TextUtil.drawScaledImageAt(g, this.sprites[3], 0, 118, 24, 11, 0, 0, 24, 11, 24, 11);
      g.setBlendMode(0);
      g.setColor(Theme.getLightOliveWithAlpha(alpha));
      g.drawRect(TextUtil.scaleX(0), TextUtil.scaleX(0), this.infoWidth, TextUtil.scaleX(117));

      int row;
      for(row = 1; row <= 8; ++row) {
         TextUtil.drawRect(g, 1, row * 13, 112, row * 13);
      }

      g.setColor(Theme.getWhiteWithAlpha(alpha));
      g.drawString(this.strings[1][0], TextUtil.scaleX(4), -Theme.defaultFont.getBaseline());
      // The header shows how many text lines loadLines produced.
      g.drawString("+" + this.textLineCount, this.infoWidth - TextUtil.scaleX(16), -Theme.defaultFont.getBaseline());

      for(row = 0; row < this.textLineCount; ++row) {
         if (this.lineTexts[row] != null) {
            TextUtil.drawTextLine(g, this.lineTexts[row], 5, row * 13 + 1);
         }
      }

   }

   private void loadText(EquipItem item) {
      // All keys of mapData are joined without separators before wrapping to the 216-unit width.
      String[] keys = IndexKeys.keysOf(this.mapData);
      String text = "";

      for(int i = 0; i < keys.length; ++i) {
         text = text + keys[i];
      }

      this.descriptionLines = TextUtil.wrapText(text, TextUtil.scaleX(216));
      this.titleLines = TextUtil.wrapText(this.mapData.options, TextUtil.scaleX(216), true);
   }

   private void loadLines(ItemStack item) {
      // item.extra must not exceed 9, the lineTexts length, nor the lengths of item.hits and
      // item.sizes.
      this.textLineCount = item.extra;

      int i;
      for(i = 0; i < this.lineTexts.length; ++i) {
         this.lineTexts[i] = null;
      }

      for(i = 0; i < this.textLineCount; ++i) {
         // For example, a code found in codeTable with size 4 gives its name followed by " +4".
         this.lineTexts[i] = this.lookupName(item.hits[i]) + " +" + item.sizes[i];
      }

   }

   /**
    * Searches codeTable linearly. An unknown code such as 42 falls back to strings[0][0] followed
    * by "42".
    */
   private String lookupName(int code) {
      int index = 0;

      while(index < this.codeTable.length) {
         if (this.codeTable[index] == code) {
            break;
         }

         ++index;
      }

      if (index >= this.codeTable.length) {
         index = -1;
      }

      return index >= 0 ? this.codeNames[index] : this.strings[0][0] + code;
   }

   private void drawRank(int x, int y, int alpha, Graphics g) {
      g.translate(x, y);
      g.setBlendMode(2);
      TextUtil.drawScaledImageAt(g, this.sprites[3], 0, 118, 24, 11, 0, 0, 24, 11, 24, 11);
      g.setBlendMode(0);
      g.setColor(Theme.getLightOliveWithAlpha(alpha));
      g.drawRect(TextUtil.scaleX(0), TextUtil.scaleX(0), this.infoWidth, TextUtil.scaleX(117));

      for(int row = 1; row <= 8; ++row) {
         TextUtil.drawRect(g, 1, row * 13, 112, row * 13);
      }

      // Without a bound profile, the header shows no rank name and no bonus lines are drawn.
      String rankName = this.profile != null ? this.strings[2][this.rank] : "";
      g.setColor(Theme.getWhiteWithAlpha(alpha));
      g.drawString("\u7b49\u7d1a " + rankName, TextUtil.scaleX(4), -Theme.defaultFont.getBaseline());
      if (this.profile != null) {
         for(int i = 0; i < this.bonusCount; ++i) {
            TextUtil.drawTextLine(g, this.strings[3][this.bonusIndexes[i]] + "+" + this.bonusValues[i], 5, i * 13 + 1);
         }
      }

   }

   /**
    * Collects the positive values among the stack's first five and keeps their positions: values
    * 0, 3, 0, 5, 0 give bonusCount 2, bonusIndexes {1, 3} and bonusValues {3, 5}.
    */
   private void loadBonuses(ItemStack item) {
      this.rank = item.getOrder();
      this.bonusCount = 0;
      this.bonusIndexes = new int[5];
      this.bonusValues = new int[5];

      for(int i = 0; i < 5; ++i) {
         int value = item.getValue(i);
         if (value > 0) {
            this.bonusIndexes[this.bonusCount] = i;
            this.bonusValues[this.bonusCount] = value;
            ++this.bonusCount;
         }
      }

   }

   /**
    * Clears content but keeps lookupTable, rank, bonuses, and every panel's position and
    * visibility.
    */
   public void reset() {
      this.profile = null;
      this.mapData = null;
      this.descriptionLines = null;
      this.titleLines = null;
      this.itemCount = 0;

      int i;
      for(i = 0; i < this.slotStates.length; ++i) {
         this.slotStates[i] = -1;
      }

      this.entryCount = 0;

      for(i = 0; i < this.slots.length; ++i) {
         this.slots[i] = null;
      }

      this.textLineCount = 0;

      for(i = 0; i < this.lineTexts.length; ++i) {
         this.lineTexts[i] = null;
      }

      for(i = 0; i < this.lineValues.length; ++i) {
         this.lineValues[i] = 0;
      }

   }

   /**
    * Snaps both the target and the drawn position off-screen, so hiding is immediate, unlike
    * showPanel, which lets draw slide the panel in.
    */
   public void hidePanel(int panel) {
      this.currentPos[panel] = this.slideTargets[panel];
      this.displayPos[panel] = this.slideTargets[panel];
      this.panelVisible[panel] = false;
   }

   /**
    * Clears profile, so drawRank then shows no rank name and no bonuses. Every slot up to
    * item.requiredLevel, the slot count of a new stack, is marked empty (state 3).
    */
   public void setMapData(EquipItem item) {
      this.profile = null;
      this.mapData = item;
      this.loadText(this.mapData);
      // lineValues is passed to ItemUtil.measureDrop here; draw passes it on to the 3x3 grid only
      // while mapData is set.
      ItemUtil.measureDrop(this.mapData, false, this.lineValues);

      int i;
      for(i = 0; i < this.slots.length; ++i) {
         this.slots[i] = null;
      }

      this.entryCount = 0;
      this.itemCount = item.requiredLevel;

      for(i = 0; i < this.slotStates.length; ++i) {
         this.slotStates[i] = -1;
      }

      for(i = 0; i < this.itemCount; ++i) {
         this.slotStates[i] = 3;
      }

   }

   public void loadSlots(ItemStack item) {
      // For example, weight 5 with entries whose flags are 2 and 1 ends with slotStates 0, 0, 0,
      // 3, 3, -1, -1, -1.
      this.itemCount = item.getWeight();

      int i;
      for(i = 0; i < this.slotStates.length; ++i) {
         this.slotStates[i] = -1;
      }

      for(i = 0; i < this.itemCount; ++i) {
         this.slotStates[i] = 3;
      }

      for(i = 0; i < this.slots.length; ++i) {
         this.slots[i] = null;
      }

      this.entryCount = 0;
      // Labels and claimed slots are built only once bindProfile has supplied a lookup table.
      if (this.lookupTable != null) {
         this.entryCount = item.slots.length;
         int labelWidth = Theme.getLineHeight() * 16 + TextUtil.scaleX(11);
         int stateIndex = 0;
         int slotIndex = 0;

         for(int entry = 0; entry < this.entryCount; ++entry) {
            int tableIndex = this.lookupTable.findIndex(item.slots[entry].index);
            Border tile = SpriteCache.getSmallTile(this.lookupTable.levels[tableIndex]);
            LabelWindow label = new LabelWindow(tile, this.lookupTable.names[tableIndex], null, labelWidth);
            this.slots[slotIndex] = label;

            // Each entry claims flags[tableIndex] consecutive slots, starting after the slots
            // claimed by earlier entries.
            for(int k = 0; k < this.lookupTable.flags[tableIndex]; ++k) {
               this.slotStates[stateIndex + k] = 0;
            }

            stateIndex += this.lookupTable.flags[tableIndex];

            ++slotIndex;
            // Building stops after eight labels, the length of the slots array.
            if (slotIndex >= 8) {
               return;
            }
         }

      }
   }

   public void bindProfile(ItemStack item, ItemSaveData table) {
      // A null item only clears profile; mapData, lookupTable and the loaded lines stay as they
      // were.
      this.profile = item;
      if (this.profile != null) {
         this.mapData = (EquipItem)item.def;
         // mapData and lookupTable must be set first, because loadText and loadSlots read them.
         this.lookupTable = table;
         this.loadText(this.mapData);
         ItemUtil.measureDrop(this.profile, false, this.lineValues);
         this.loadSlots(this.profile);
         this.loadLines(this.profile);
         this.loadBonuses(this.profile);
      }

   }

   public void showPanel(int panel) {
      this.currentPos[panel] = this.offsets[panel];
      this.panelVisible[panel] = true;
   }

   public void draw(Graphics g, int alpha) {
      int distance;
      for(int i = 0; i < this.displayPos.length; ++i) {
         if (this.displayPos[i] != this.currentPos[i]) {
            // Moves 2/3 of the remaining distance per call, using integer division, and snaps once
            // within 1. Ignoring panelX, a panel shown from -113 toward 2 is drawn at -37, -11,
            // -3, 0, then 2.
            this.displayPos[i] += (this.currentPos[i] - this.displayPos[i]) * 2 / 3;
            distance = this.displayPos[i] - this.currentPos[i];
            if (distance < 0) {
               distance = -distance;
            }

            if (distance <= 1) {
               this.displayPos[i] = this.currentPos[i];
            }

            // Reaching the off-screen position marks the panel hidden.
            if (this.displayPos[i] == this.slideTargets[i]) {
               this.hidePanel(i);
            }
         }
      }

      if (this.panelVisible[0]) {
         this.drawItemBars(this.displayPos[0], this.originY + TextUtil.scaleX(2), g);
      }

      if (this.panelVisible[1]) {
         this.drawSlots(this.displayPos[1], this.originY + TextUtil.scaleX(27), alpha, g);
      }

      if (this.panelVisible[2]) {
         this.drawInfo(this.displayPos[2], this.originY + TextUtil.scaleX(14), alpha, g);
      }

      if (this.panelVisible[3]) {
         // Without mapData, the grid is drawn with no values.
         int[] values = this.mapData != null ? this.lineValues : null;
         BurstRenderer.drawGrid3x3(this.lineTargets, values, null, false, this.displayPos[3], this.originY + TextUtil.scaleX(134), this.sprites[0], g, alpha);
      }

      if (this.panelVisible[4]) {
         // With no item definition, the detail panel gets level -1 and mask 0.
         int level = -1;
         int mask;
         if (this.mapData != null) {
            level = this.mapData.requiredLevel;
            mask = this.mapData.equipMask;
         } else {
            mask = 0;
         }

         BurstRenderer.drawDetailPanel(level, mask, this.descriptionLines, this.titleLines, this.displayPos[4], this.originY + TextUtil.scaleX(158), this.buttons, g, alpha);
      }

      if (this.panelVisible[5]) {
         this.drawRank(this.displayPos[5], this.originY + TextUtil.scaleX(14), alpha, g);
      }

   }
}
