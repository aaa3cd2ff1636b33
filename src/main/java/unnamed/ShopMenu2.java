/*
 * Shop menu built from a text table: parseItems keeps rows whose phase range admits the current
 * quest phase, and the constructor turns each row into a list entry. Picking an entry checks
 * points, level cap, phase range and a required flag, then fills confirmDialog or a warning.
 * Answering index 0 sets confirmed; when confirmDialog later reports type 5 the menu hides and
 * applyPurchase moves and charges. With a target stack each purchase costs one unit of that stack;
 * without one it costs points. All messages share WorldScreen's scrolling text box.
 */
package unnamed;

public class ShopMenu2 extends ComponentContainer implements CursorListener {
  private int itemCount;
  private String[] itemNames;
  private int[] itemTypes;
  private float[][] itemPositions;
  private float[] weights;
  private int[] minLevels;
  private int[] requiredIds;
  private int[] costs;
  private int[] prices;
  private int[] maxLevels;

  /**
   * When set, purchases are paid with one unit of this stack instead of points, and rows omit the
   * price icon.
   */
  private ItemStack target = null;
  private int selectedIndex = -1;
  /**
   * False once a row is accepted, until the player declines in confirmDialog; while false, a type
   * 5 from itemList does not hide the menu.
   */
  private boolean canConfirm = true;
  private boolean confirmed = false;
  public boolean finished = false;

  private String[][] texts = ViewStrings.getStrings(31);

  private int sourceId;

  private SelectionList itemList;
  private ChoiceWindow confirmDialog;
  private ChoiceWindow warningDialog;
  private ScrollingText messageBox;

  public ShopMenu2(ItemStack target, String text, int source) {
    if (target != null)
      this.target = target;
    sourceId = source;
    parseItems(text);

    LinearLayout2 lwinArray[] = new LinearLayout2[itemCount];
    Border arrow = new Border(UiImages.arrowIcon, 0, 0, 7, 7, 0, 0, 7, 7, 7, 7);
    Border cross = new Border(UiImages.closeIcon, 0, 0, 5, 8, 0, 0, 5, 8, 5, 8);

    int n = 0;
    Object[] data = null;
    int[] marginList = null;
    // Rows have 3 cells with a target (name, arrow, cost icon) and 5 without (adding a price icon
    // and a cross); marginList holds one gap fewer than the cells.
    if (target != null) {
      n = 3;
      marginList = new int[] {TextUtil.scaleX(6), TextUtil.scaleX(2)};
    } else {
      n = 5;
      marginList = new int[] {TextUtil.scaleX(6), TextUtil.scaleX(2), TextUtil.scaleX(6),
          TextUtil.scaleX(2)};
    }
    for (int a0 = 0; a0 < lwinArray.length; a0++) {
      data = new Object[n];
      data[0] = new TextLabel(itemNames[a0], Theme.getLineHeight() * 10 * 2,
          Theme.defaultFont.getHeight());
      data[1] = arrow;

      AnimatedSprite icon = new AnimatedSprite(3, 0, 1);
      icon.setFrameIndex(costs[a0]);
      data[2] = icon;

      if (target == null) {
        icon = new AnimatedSprite(6, 4);
        icon.setFrameIndex(prices[a0]);
        data[3] = icon;
        data[4] = cross;
      }

      lwinArray[a0] = new LinearLayout2(data, marginList);
      lwinArray[a0].marginRight = TextUtil.scaleX(2);
      lwinArray[a0].marginBottom = TextUtil.scaleX(2);
      lwinArray[a0].measure();
    }
    itemList = new SelectionList(lwinArray, UiBuilder.defaultStyle);
    itemList.marginLeft = TextUtil.scaleX(6);
    itemList.marginTop = TextUtil.scaleX(6);
    // Up to 6 rows size the list to fit; 7 or more fix it at 7 visible rows.
    if (lwinArray.length < 7)
      itemList.recalcSize();
    else
      itemList.layoutForCount(7);
    itemList.setCursorListener(this);
    itemList.cursorStyle = 1;
    // Centering uses the size before the margins are applied.
    itemList.setPosition((Screen2.getWidth() - itemList.getWidth()) / 2,
        (Screen2.getHeight() - itemList.getHeight()) / 2);
    itemList.setMargins(5, 0, 5, 0);
    itemList.setDelay(300);

    addChild(itemList);

    confirmDialog = new ChoiceWindow(2);
    confirmDialog.setCursorStyle(1);
    confirmDialog.setBorder(UiBuilder.defaultStyle);
    confirmDialog.setCursorListener(this);
    confirmDialog.forceSubmit = true;
    warningDialog = new ChoiceWindow(0);
    warningDialog.setBorder(UiBuilder.defaultStyle);
    warningDialog.setAlpha(0xff);
    warningDialog.marginLeft = TextUtil.scaleX(6);
    warningDialog.marginTop = TextUtil.scaleX(6);
    warningDialog.setCursorListener(this);

    messageBox = WorldScreen.instance.scrollText;
  }

  private void parseItems(String src) {
    // Two passes: the first counts the rows that pass the phase filter so the arrays can be sized
    // exactly, the second fills them.
    GameLoop.runGc();

    String[] lines = TextUtil.splitString(src, "\n");
    boolean[] levelLimit = new boolean[lines.length];
    itemCount = 0;
    for (int i = 1; i < lines.length; i++) {// Skips the first line
      String[] entry = TextUtil.splitString(lines[i], ",");
      // levelLimit[i] true marks a skipped row; it is cleared only when the row survives the
      // filter.
      levelLimit[i] = true;
      // Filtering applies only to rows with an 11th column and a non-empty column 6. With phase 3,
      // a minimum of 5 skips the row, and a maximum of 3 also skips it because the upper bound is
      // exclusive.
      if (entry.length > 10 && !entry[6].equals("")) {
        int minLv = Integer.parseInt(entry[6]);
        int maxLv = Integer.parseInt(entry[10]);
        if (minLv > 0 && QuestManager.instance.getPhase() < minLv
            || maxLv > 0 && QuestManager.instance.getPhase() >= maxLv) {
          continue;
        }
      }
      levelLimit[i] = false;
      itemCount++;
    }

    itemNames = new String[itemCount];
    itemTypes = new int[itemCount];
    itemPositions = new float[itemCount][3];
    weights = new float[itemCount];
    minLevels = new int[itemCount];
    requiredIds = new int[itemCount];
    costs = new int[itemCount];
    prices = new int[itemCount];
    maxLevels = new int[itemCount];

    itemCount = 0;
    for (int i = 1; i < lines.length; i++) {
      if (!levelLimit[i]) {
        String[] entry = TextUtil.splitString(lines[i], ",");
        // Columns: 0 name, 1 type, 2 to 4 position, 5 weight, 6 minimum phase, 7 required flag id,
        // 8 cost, 9 price, 10 optional maximum phase. Blank columns 6 and 7 stay 0, meaning no
        // check; a non-numeric number column throws NumberFormatException.
        itemNames[itemCount] = entry[0];
        itemTypes[itemCount] = Integer.parseInt(entry[1]);
        itemPositions[itemCount][0] = Integer.parseInt(entry[2]);
        itemPositions[itemCount][1] = Integer.parseInt(entry[3]);
        itemPositions[itemCount][2] = Integer.parseInt(entry[4]);
        weights[itemCount] = Integer.parseInt(entry[5]);
        if (!entry[6].equals("")) {
          minLevels[itemCount] = Integer.parseInt(entry[6]);
        }
        if (!entry[7].equals("")) {
          requiredIds[itemCount] = Integer.parseInt(entry[7]);
        }
        costs[itemCount] = Integer.parseInt(entry[8]);
        prices[itemCount] = Integer.parseInt(entry[9]);
        if (entry.length > 10) {
          maxLevels[itemCount] = Integer.parseInt(entry[10]);
        }
        itemCount++;
      }
    }
  }

  private void applyPurchase() {
    Vec3 rPos = new Vec3(itemPositions[selectedIndex][0], itemPositions[selectedIndex][1],
        itemPositions[selectedIndex][2]);
    BattleUtils.moveTo(itemTypes[selectedIndex], weights[selectedIndex], rPos, false);

    // Pays with one unit of the target taken from the bank, or deducts the price; a price of 0
    // charges nothing.
    if (target != null) {
      PlayerData.instance.removeFromBank(target, 1);
      CommandBuffer.instance.recordRefLong(target, 1L, 0);
    } else if (prices[selectedIndex] > 0) {
      PlayerData.instance.deductWithLog(prices[selectedIndex], sourceId);
    }
    finished = true;
    if (target != null) {
      WorldScreen.instance.unitInfo.release();
    }
  }

  @Override
  public void onChange(Component source, int type, int info) {
    if (source == itemList) {
      if (type == 5) {
        if (canConfirm) {
          hide();
        }
      } else if (type == 4) {
        messageBox.close();
      } else if (type == 6) {
        // Type 6 shows the help text texts[1] in the shared box, reopening the box if it was
        // closed.
        String message = texts[0][0];
        TextUtil.resetMessage(message, "");
        if (messageBox.isClosed()) {
          messageBox.show();
        }
        messageBox.clear();
        messageBox.appendLines(texts[1], Theme.WHITE);
      } else if (type == 1) {
        selectedIndex = itemList.getIndex();
        if (selectedIndex >= 0) {
          // clause1 (affordability) always holds with a target; clause2 compares the cost with the
          // player's level cap; clause3 checks the phase range with 0 as no bound; clause4 checks
          // the required flag with 0 as none.
          boolean clause1 = target == null && prices[selectedIndex] <= PlayerData.instance.getPoints()
              || target != null;
          boolean clause2 = costs[selectedIndex] <= Player.instance.getLevelCap();
          boolean clause3 = (minLevels[selectedIndex] <= 0 || QuestManager.instance.getPhase() >= minLevels[selectedIndex])
              && (maxLevels[selectedIndex] <= 0 ||
                  QuestManager.instance.getPhase() < maxLevels[selectedIndex]);
          boolean clause4 = requiredIds[selectedIndex] <= 0
              || QuestManager.instance.isFlagSet(requiredIds[selectedIndex]);
          if (clause1 && clause2 && clause3 && clause4) {
            TextUtil.resetMessage("", "");
            String txt = "";
            // In the Japanese locale the XX token goes in front, and it is replaced by the item
            // name; the literal <br> splits the prompt into its two dialog lines.
            String message = TextUtil.isJapaneseLocale() ? "XX" : "";
            txt = message + texts[2][0] + "<br>" + texts[2][1];
            txt = ArrayUtil.replaceTokenString(txt, "XX", itemNames[selectedIndex]);
            String[] lines = TextUtil.splitString(txt, "<br>");

            Object[] subWins = new Object[] {lines[0], lines[1],
                new Button2(0, 0, TextUtil.scaleX(160), 0, Theme.MOSS, 1)};
            int[] marginList = new int[] {TextUtil.scaleX(2), TextUtil.scaleX(2),
                TextUtil.scaleX(1)};
            LinearLayout2 data = new LinearLayout2(subWins, marginList, 1, 1);
            confirmDialog.setContentWindow(data);
            confirmDialog.setListener((ComponentContainer) this);

            // Blocks closing from the list and hides it until the player answers the confirm
            // dialog.
            canConfirm = false;
            itemList.hide();

            String[] notes = texts[3];
            if (target == null) {
              notes = texts[4];
            }
            messageBox.clear();
            messageBox.appendLines(notes, Theme.WHITE);
          } else {
            String[] note;
            // Warning priority: clause1 and clause2 both failing gives texts[5], only clause1
            // gives texts[6], only clause2 gives texts[7], and a phase or flag failure gives
            // texts[8].
            if (!clause1 && !clause2) {
              note = texts[5];
            } else if (!clause1) {
              note = texts[6];
            } else if (!clause2) {
              note = texts[7];
            } else {
              note = texts[8];
            }
            warningDialog.setLines(note);
            warningDialog.setListener((ComponentContainer) this);
          }
        }
      }
    } else if (source == confirmDialog) {
      if (type == 5) {
        // Acts only after confirmation: the menu hides first, then applyPurchase moves, charges
        // and sets finished.
        if (confirmed) {
          hide();
          applyPurchase();
        }
      } else if (type == 1) {
        if (confirmDialog.getIndex() == 0) {
          confirmed = true;
        } else {
          // Any other choice cancels, restoring the list and allowing it to close the menu again.
          confirmed = false;
          canConfirm = true;
          itemList.show();
        }
      }
    }
  }

  @Override
  public void show() {
    enabled = true;
    super.show();
    itemList.show();
    WorldScreen.instance.syncCardPanels();
  }

  @Override
  public void refresh() {
    super.refresh();
  }

  @Override
  public void hide() {
    // Target mode also brings up pending notices; state 5 is set on every hide, including the one
    // before applyPurchase.
    super.hide();
    if (target != null) {
      WorldScreen.instance.showPendingNotices();
    }
    messageBox.clear();
    messageBox.close();
    setState(5, 0);
  }
}
