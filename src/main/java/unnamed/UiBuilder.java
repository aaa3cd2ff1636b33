/*
 * Static helpers that create UI components, set their tag id and position, attach them to a parent
 * and show them, plus builders for dialogs and equipment info layouts. The tag id set here is what
 * findComponent and findComponentRecursive search for. The info builders return layouts or dialogs
 * for callers to place; buildMessageDialog and buildSkillDialog return null when the item does not
 * qualify. defaultStyle is the shared panel border these dialogs use.
 */
package unnamed;

// Factory for ui components
public class UiBuilder {

  // Creates a list of text items
  public static ArrowSelector newPanelWithLines(int id, ComponentContainer parent, String[] content,
      int x, int y, int rows, int cols) {
    ArrowSelector comp = new ArrowSelector(content, content.length, Theme.session, rows, 0);
    comp.drawEvenIfCovered = true;
    comp.tagIndex = id;
    comp.posX = x;
    comp.posY = y;
    parent.addChild(comp);
    comp.show();
    return comp;
  }

  // Creates a simple text label
  public static TextLabel newLabel(int id, ComponentContainer parent, String text, int x, int y) {
    TextLabel comp = new TextLabel(text);
    comp.drawEvenIfCovered = true;
    comp.tagIndex = id;
    comp.posX = x;
    comp.posY = y;
    parent.addChild(comp);
    comp.show();
    return comp;
  }

  // Adds a label item into an existing list
  public static TextLabel newLabelInList(int id, SelectionList list, String text) {
    TextLabel comp = new TextLabel(text);
    comp.drawEvenIfCovered = true;
    comp.tagIndex = id;
    list.add((Object) comp);
    comp.show();
    return comp;
  }

  // Creates label for equip items
  public static TextLabel buildStatusLabel(boolean canRepair, boolean canDispose, boolean matchAction) {
    String[] texts = ViewStrings.getStrings(29)[1];
    String result = "";
    if (canRepair)
      result = result + texts[0];
    if (canDispose)
      result = result + texts[1];
    String prefix = matchAction ? texts[2] : texts[3];
    TextLabel comp = new TextLabel(prefix + texts[4] + result, TextUtil.scaleX(28) * 6, TextUtil.scaleX(12));
    // A mismatch is drawn in colour 0xffcf1623, the same value every builder here uses for a
    // failed check.
    if (!matchAction) {
      comp.setTextColor(0xffcf1623);
    }
    return comp;
  }

  public static Component findComponent(ComponentContainer parent, int id) {
    Component comp = findComponentRecursive(parent, id);
    // findComponentRecursive returns null when nothing matches, so a missing id becomes a
    // RuntimeException that names it.
    if (comp == null) {
      throw new RuntimeException("NoSuchCompId:" + id);
    }
    return comp;
  }

  public static Component selectedComponent(SelectionList list) {
    return (Component) list.getCursorItem();
  }

  public static final PanelBorder defaultStyle = new PanelBorder(true);

  // Looks up the name for an id, or a default label with the id if it is not listed
  private static String lookupName(int id, int[] ids, String strs[]) {
    // Linear search; an id missing from ids gives the fallback text from string set 29, row 4,
    // followed by the id, so id 12 yields that text ending in 12.
    int idx;
    for (idx = 0; idx < ids.length; idx++) {
      if (ids[idx] == id) {
        break;
      }
    }
    if (idx >= ids.length) {
      idx = -1;
    }
    String result = idx >= 0 ? strs[idx] : ViewStrings.getStrings(29)[4][0] + id;
    return result;
  }

  // Creates a dialog and attaches it to the given container, or to the root container
  public static ChoiceWindow newDialog(int num, int delay, Object body, DialogOwner receptor,
      MenuListener actor) {
    ChoiceWindow dialog = newDialogWithListener(num, delay, body, actor);
    // A null receptor attaches the dialog to the world screen's root.
    DialogOwner owner = receptor == null ? WorldScreen.instance.root : receptor;
    dialog.setOwner(owner);
    return dialog;
  }

  // Creates a dialog of the given type whose body is a component, lines or a text
  public static ChoiceWindow newDialogWithListener(int num, int dly, Object body, MenuListener actor) {
    ChoiceWindow dialog = new ChoiceWindow(num);
    if (actor != null) {
      dialog.setCursorListener(actor);
    }

    dialog.setAlpha(0xff);
    dialog.setBorder(defaultStyle);
    // body picks the content: a Component becomes the content window and a String[] becomes the
    // lines; anything else is cast to String, so another type throws ClassCastException and null
    // reaches setText.
    if (body instanceof Component) {
      Component item = (Component) body;
      dialog.setContentWindow(item);
    } else if (body instanceof String[]) {
      String[] content = (String[]) body;
      dialog.setLines(content);
    } else {
      String msg = (String) body;
      dialog.setText(msg);
    }
    dialog.delay = dly;
    // Every dialog made here starts non-cancelable; callers that want cancel have to turn it back
    // on.
    dialog.cancelable = false;

    return dialog;
  }

  // Creates a centered dialog with submit and cancel disabled
  public static ChoiceWindow newHiddenDialog(int id, ComponentContainer parent, String message) {
    ChoiceWindow dialog = newCenteredDialog(id, parent, message);
    // The flags change after newCenteredDialog has already added and shown the dialog.
    dialog.submitEnabled = false;
    dialog.cancelable = false;
    return dialog;
  }

  public static ChoiceWindow buildMessageDialog(ItemStack info) {
    String[] texts = ViewStrings.getStrings(29)[2];
    ChoiceWindow comp = null;
    // Returns null unless info holds an EquipItem of type equipKind.
    if (info != null) {
      ItemDef def = info.def;
      if (def instanceof EquipItem) {
        EquipItem spec = (EquipItem) def;
        if (spec.type == KindTable.equipKind) {
          comp = new ChoiceWindow(0);
          comp.setBorder(defaultStyle);
          comp.setAlpha(0xff);
          comp.cancelable = true;

          // Three <br>-separated parts; in the Japanese locale the second and third start with an
          // XX token, and values pairs those tokens with rank and then bonus.
          String txt = texts[0] + "<br>" + (TextUtil.isJapaneseLocale() ? "XX" : "") + texts[1] + "<br>"
              + (TextUtil.isJapaneseLocale() ? "XX" : "") + texts[2];
          String[] values = new String[] {"XX", String.valueOf(info.rank), "XX", String.valueOf(info.bonus)
          };
          txt = ArrayUtil.replaceTokens(txt, values);
          String[] lines = TextUtil.splitString(txt, "<br>");
          // The split parts are joined back without separators, so the dialog shows two lines:
          // texts[3] and this text.
          txt = lines[0] + lines[1] + lines[2];

          String[] content = new String[] {texts[3], txt};
          comp.setLines(content);
        }
      }
    }
    return comp;
  }

  public static ListStyle newTextField(int id, ComponentContainer parent, int x, int y, int width, int height,
      String text) {
    ListStyle comp = new ListStyle();
    comp.setText(text);
    comp.posX = x;
    comp.posY = y;
    comp.width = width;
    comp.height = height;
    comp.multiline = true;
    comp.tagIndex = id;
    parent.addChild(comp);
    comp.show();
    return comp;
  }

  public static SelectionList newListBox(int id, ComponentContainer parent, int lines, int x, int y) {
    SelectionList comp = new SelectionList(null, lines, Theme.session, null, null);
    comp.drawEvenIfCovered = true;
    comp.tagIndex = id;
    comp.posX = x;
    comp.posY = y;
    parent.addChild(comp);
    comp.show();
    return comp;
  }

  public static SelectionList newSizedListBox(int id, ComponentContainer parent, int lines, int x, int y, int width,
      int height) {
    // Width and height are overridden after newListBox has already added and shown the list.
    SelectionList comp = newListBox(id, parent, lines, x, y);
    comp.width = width;
    comp.height = height;
    return comp;
  }

  public static LinearLayout2 buildUnitInfo(EquipItem itemEx) {
    String[] texts = ViewStrings.getStrings(29)[0];
    // matchGender is true when requiredLevel is at most the player's level, and matchRace is true
    // when the item has the flag for pendingAction; each failure colours its label 0xffcf1623.
    boolean matchGender = itemEx.requiredLevel <= Player.instance.level;
    boolean matchRace = itemEx.hasFlag(Player.instance.pendingAction);
    String title = matchGender ? texts[0] : texts[1];
    String desc = title + texts[2] + Messages.get(460) + itemEx.requiredLevel + Theme.waveDash;
    TextLabel warning = new TextLabel(desc, TextUtil.scaleX(14) * 12, TextUtil.scaleX(12));
    if (!matchGender) {
      warning.setTextColor(0xffcf1623);
    }

    // Bits 0 and 1 of equipMask give the repair and dispose marks; the bit at the player's gender
    // position decides the match.
    TextLabel infoLabel = buildStatusLabel((itemEx.equipMask >> 0 & 1) != 0, (itemEx.equipMask >> 1 & 1) != 0,
        (itemEx.equipMask >> Player.instance.gender & 1) != 0);

    String raceTitle = matchRace ? texts[0] : texts[1];
    // Later lines are indented by this many spaces so that they line up after the first line's
    // title.
    int spaceNum = TextUtil.textWeight(raceTitle) + TextUtil.textWeight(texts[3]);
    String blank = "";
    for (int a0 = 0; a0 < spaceNum; a0++) {
      blank = blank + " ";
    }

    String[] entries = IndexKeys.describe(itemEx);
    int LINE_NUM = 3;
    int LINE_LEN = 9;
    String[] textFull = new String[LINE_NUM];
    int idx = 0;
    for (int a0 = 0; a0 < LINE_NUM; a0++) {
      if (a0 == 0)
        textFull[a0] = raceTitle + texts[3];
      for (int a1 = 0; a1 < LINE_LEN; a1++, idx++) {
        if (idx >= entries.length)
          break;
        if (a1 == 0 && a0 > 0) {
          textFull[a0] = blank;
        }
        textFull[a0] = textFull[a0] + entries[idx];
      }
    }

    TextLabel tips[] = new TextLabel[LINE_NUM];
    for (int a0 = 0; a0 < tips.length; a0++) {
      if (textFull[a0] != null) {
        tips[a0] = new TextLabel(textFull[a0], TextUtil.scaleX(14) * 12, TextUtil.scaleX(12));
        if (!matchRace) {
          tips[a0].setTextColor(0xffcf1623);
        }
      }
    }

    // Missing tips stay null in subWins; the four margins separate the five parts.
    Object[] subWins = new Object[] {warning, infoLabel, tips[0], tips[1], tips[2]};
    int[] marginList = new int[] {TextUtil.scaleX(1), TextUtil.scaleX(1), TextUtil.scaleX(1), TextUtil.scaleX(1)};
    LinearLayout2 layout = new LinearLayout2(subWins, marginList, 1, 0);
    return layout;
  }

  public static LinearLayout2 buildHeroInfo(Equipment equip) {
    String[] texts = ViewStrings.getStrings(29)[0];
    // Same layout as buildUnitInfo, but the level requirement comes from state and texts[4]
    // follows the title.
    boolean matchGender = equip.state <= Player.instance.level;
    boolean matchRace = equip.hasBit(Player.instance.pendingAction);
    String title = matchGender ? texts[0] : texts[1];
    String desc = title + texts[4] + Messages.get(460) + equip.state + Theme.waveDash;
    TextLabel warning = new TextLabel(desc, TextUtil.scaleX(14) * 12, TextUtil.scaleX(12));
    if (!matchGender) {
      warning.setTextColor(0xffcf1623);
    }

    // A match holds for gender 0 with a repairable item or gender 1 with a disposable one; any
    // other gender value never matches.
    boolean matchAction = Player.instance.gender == 0 && equip.isRepairable()
        || Player.instance.gender == 1 && equip.isDisposable();
    TextLabel infoLabel = buildStatusLabel(equip.isRepairable(), equip.isDisposable(), matchAction);

    String raceTitle = matchRace ? texts[0] : texts[1];
    int spaceNum = TextUtil.textWeight(raceTitle) + TextUtil.textWeight(texts[3]);
    String blank = "";
    for (int a0 = 0; a0 < spaceNum; a0++) {
      blank = blank + " ";
    }

    String[] entries = IndexKeys.describe(equip);

    int LINE_NUM = 3;
    int LINE_LEN = 9;
    String[] textFull = new String[LINE_NUM];
    int idx = 0;
    // Same wrapping as buildUnitInfo: 9 entries per line over 3 lines, a titled first line and
    // indented later lines.
    for (int a0 = 0; a0 < LINE_NUM; a0++) {
      if (a0 == 0)
        textFull[a0] = raceTitle + texts[3];
      for (int a1 = 0; a1 < LINE_LEN; a1++, idx++) {
        if (idx >= entries.length)
          break;
        if (a1 == 0 && a0 > 0)
          textFull[a0] = blank;
        textFull[a0] = textFull[a0] + entries[idx];
      }
    }

    TextLabel tips[] = new TextLabel[LINE_NUM];
    for (int a0 = 0; a0 < tips.length; a0++) {
      if (textFull[a0] != null) {
        tips[a0] = new TextLabel(textFull[a0], TextUtil.scaleX(14) * 12, TextUtil.scaleX(12));
        if (!matchRace)
          tips[a0].setTextColor(0xffcf1623);
      }
    }

    Object[] subWins = new Object[] {warning, infoLabel, tips[0], tips[1], tips[2]};
    int[] marginList = new int[] {TextUtil.scaleX(1), TextUtil.scaleX(1), TextUtil.scaleX(1), TextUtil.scaleX(1)};
    LinearLayout2 layout = new LinearLayout2(subWins, marginList, 1, 0);
    return layout;
  }

  public static void showIntro() {
    int typeDialog = 0;
    // Title and description use string rows 5 and 6; only the description is coloured.
    TextLabel title = new TextLabel(ViewStrings.getStrings(29)[5]);
    TextLabel description = new TextLabel(ViewStrings.getStrings(29)[6]);
    title.align = 96;
    description.align = 96;
    description.setTextColor(0xffcf1623);
    Object[] subWins = new Object[] {title, description};
    int[] marginList = new int[] {TextUtil.scaleX(8)};
    LinearLayout2 layout = new LinearLayout2(subWins, marginList, 1, 1);

    // Dialog type 0, with the screen instance receiving its keys.
    ChoiceWindow.showChoice(typeDialog, layout, (KeyListener)Screen2.getInstance());
  }

  public static void removeLastChild(ComponentContainer parent) {
    // Needs at least one child, because an empty parent would ask for child -1; the new last
    // child, if any, is shown.
    parent.removeChild(parent.getChild(parent.getChildCount() - 1));
    if (parent.getChildCount() > 0) {
      parent.getChild(parent.getChildCount() - 1).show();
    }
  }

  /**
   * Depth-first search: the parent itself is checked first, then each child in order, descending
   * into a container before moving on to the next child. With duplicate ids the first in that
   * order is returned; null means none.
   */
  public static Component findComponentRecursive(ComponentContainer parent, int id) {
    Component comp = parent;
    if (parent.tagIndex != id) {
      for (int n = 0; n < parent.getChildCount(); n++) {
        comp = parent.getChild(n);
        if (comp.tagIndex == id) {
          return comp;
        } else if (comp instanceof ComponentContainer) {
          comp = findComponentRecursive((ComponentContainer) comp, id);
          if (comp != null) {
            return comp;
          }
        }
      }
      comp = null;
    }
    return comp;
  }

  public static ChoiceWindow newCenteredDialog(int id, ComponentContainer parent, String message) {
    ChoiceWindow comp = new ChoiceWindow();
    comp.drawEvenIfCovered = true;
    comp.setText(message);
    // Centring uses the size the dialog has after setText, halved with integer division.
    comp.posX = Screen2.getWidth() / 2 - comp.width / 2;
    comp.posY = Screen2.getHeight() / 2 - comp.height / 2;
    comp.tagIndex = id;
    parent.addChild(comp);
    comp.show();
    return comp;
  }

  public static ChoiceWindow buildSkillDialog(ItemStack info) {
    ChoiceWindow comp = null;

    if (info != null && ItemUtil.isEquipment(info.def)) {
      String[] texts = ViewStrings.getStrings(29)[3];
      EquipItem def = (EquipItem) info.def;
      Object[] subWins;

      int EFFECT_NUM = info.extra;
      int[] ids = null;
      String[] names = null;
      // Names are loaded only when there is at least one effect, and lookupName runs only in that
      // case, so ids and names are never null when read.
      if (EFFECT_NUM > 0) {
        Object[] effInfo = KindTable.loadKoukaTypes();
        ids = (int[]) effInfo[0];
        names = (String[]) effInfo[1];
      }
      String[] listSkill = new String[def.getMaxLevel() + 1];
      for (int n = 0; n < listSkill.length; n++) {
        listSkill[n] = "";
      }
      listSkill[0] = texts[0];
      for (int n = 0; n < EFFECT_NUM; n++) {
        listSkill[n + 1] = "　" + lookupName(info.hits[n], ids, names) + " +" + info.sizes[n];
      }
      TextLabel comSkill = new TextLabel(listSkill);
      comSkill.width = TextUtil.scaleX(120);

      TextLabel comAbility = null;
      boolean hasAbility = false;
      // The ability column appears only if one of the five values is non-zero, and then it lists
      // all five, labelled texts[5] to texts[9].
      for (int n = 0; n < 5; n++) {
        if (info.getValue(n) != 0) {
          hasAbility = true;
          break;
        }
      }
      if (hasAbility) {
        String[] listAbility = new String[5 + 1];
        listAbility[0] = texts[4];
        for (int n = 0; n < 5; n++) {
          listAbility[n + 1] = "　" + texts[n + 5] + " +" + info.getValue(n);

        }
        comAbility = new TextLabel(listAbility);
        comAbility.width = TextUtil.scaleX(96);
      }

      // equipKind items add a rank and bonus column grouped with the skills; comAbility may be
      // null in either layout.
      if (def.type == KindTable.equipKind) {
        String[] listInfo = new String[] {texts[1], texts[2] + info.rank, texts[3] + info.bonus};
        TextLabel comInfo = new TextLabel(listInfo);
        subWins = new Object[] {new LinearLayout2(new Object[] {comInfo, comSkill},
            null, 1, 0),
            comAbility};
      } else {
        subWins = new Object[] {comSkill, comAbility};
      }

      comp = new ChoiceWindow(0);
      comp.setBorder(defaultStyle);
      comp.setAlpha(0xff);
      comp.cancelable = true;

      LinearLayout2 lay = new LinearLayout2(subWins, null, 0, 0);

      comp.setContentWindow(lay);
      // Button mode 0 and the full-screen size are applied after the content is set.
      comp.setButtonMode(0);
      comp.setWidth(Screen2.getWidth());
      comp.setHeight(Screen2.getHeight());
    }

    return comp;
  }

  public static ChoiceWindow newTitledDialog(int id, ComponentContainer parent, String message) {
    // Same as newCenteredDialog, but creates a ChoiceWindow of type 2.
    ChoiceWindow comp = new ChoiceWindow(2);
    comp.drawEvenIfCovered = true;
    comp.setText(message);
    comp.posX = Screen2.getWidth() / 2 - comp.width / 2;
    comp.posY = Screen2.getHeight() / 2 - comp.height / 2;
    comp.tagIndex = id;
    parent.addChild(comp);
    comp.show();
    return comp;
  }
}
