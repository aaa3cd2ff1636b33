/*
 * Runs a shop screen. It builds one of three main menus depending on the mode, plus a paged item
 * list with a points footer, category menus, storage-slot dialogs and a multi-step flow for
 * putting an item up. Every widget event goes to onChange, which tells the sources apart by
 * comparing them with its own fields. Each server request sets one pending flag or pendingAction,
 * shows the shared busy dialog and calls a StateSync method. On each call, draw checks whether
 * shopState has gone idle, then handles one pending kind by its status code. show starts this
 * cycle and hide undoes the scene mode and pause that show and draw set up.
 */
package unnamed;

/**
 * The screen registers itself as the listener of every list, dialog, picker and panel it creates,
 * so all their events arrive in onChange and are told apart only by object identity.
 */
public class ShopScreen2 extends ComponentContainer implements CursorListener
{
  /**
   * Parallel to menuSubCodes, indexed by the actionMenu cursor. Codes of 1000 or more take their
   * label from uiTexts[27] at code - 1000 and later set subChoice to that offset. Smaller codes
   * are textsA indices and become actionCode. For example, index 8 holds 1002, so its label is
   * uiTexts[27][2] and subChoice becomes 2.
   */
  private static final int[] menuActionCodes = {0, 32, 35, 33, 36, 34, 10, 28, 1002, 1003, 1001};
  /**
   * A nonzero entry opens submenuLists[entry - 1] instead of finishing the choice. For example,
   * cursor index 3 has sub code 2, so the second submenu list opens and its code 33 is used only
   * for the label.
   */
  private static final int[] menuSubCodes    = {0,  1,  0,  2,  0,  3,  0,  0,    0,    0,    0};
  /**
   * Once set, the reply check in draw never fires again, and nothing in this class clears it, so
   * after one failed reply the screen only shows the error dialog.
   */
  private boolean	errorShown;
  /**
   * actionCode, subChoice and menuChoice are the three filter values sent by moveToFront with
   * every page request. The category menus and submenuExtra fill them in before the first request.
   */
  private int		actionCode;
  private int		subChoice;
  private int		menuChoice;
  private int[]		menuOptions;
  /**
   * Each flag marks which request is waiting for a reply. draw tests them in a fixed else-if order
   * and handles one per call, clearing the flag it handles.
   */
  private boolean enterPending;
  private boolean submitPending;
  private boolean cancelPending;
  private boolean usePending;
  private boolean equipPending;
  private boolean buyPending;
  private boolean upgradePending;
  /**
   * Holds 7 or 8 for the two setup requests and 9 for the save started by selectItem. Any nonzero
   * value also counts as a pending request in draw's reply check.
   */
  private int		pendingAction;
  /**
   * itemCount and the arrays below hold the result list copied by loadResults. showNextResult
   * walks through them one dialog at a time.
   */
  private int		itemCount;
  private ItemStack[] itemStacks;
  private int[]		itemPrices;
  private int[]		itemQuantities;
  private String[]		itemNames;
  /**
   * pendingQuantity, quantityValue, pendingCategory and pendingSlot collect the choices of the
   * listing flow. promptSell shows them, and the dialog-7 confirmation sends them in one
   * restoreBatch call.
   */
  private int		pendingQuantity;
  private int		quantityValue;
  private int		pendingCategory;
  private int		pendingSlot;
  /**
   * The page fields below are overwritten from shopState by loadPage after every page reply.
   * pageIndex is also set ahead of time when a page flip is requested.
   */
  private int		pageCount;
  private int		shopItemTotal;
  private ItemStack[] shopItems;
  private int[]		itemCosts;
  private String[]		itemLabels;
  private int[]		itemIds;
  private byte[]		itemSlots;
  private int[]		itemLevels;
  private int		pageIndex;
  private int		selectedItem;
  /**
   * Holds isUsable for the item in the purchase dialog, not a points check. A false value routes
   * confirmation through the extra warning dialog 11.
   */
  private boolean canAfford;
  private int		animTick;
  private int[]		itemCounts;
  /**
   * Index of the result currently shown. draw resets it to -1 before the first showNextResult,
   * which increments it before use.
   */
  private int		currentItem;
  /**
   * slotCount and the slot arrays are rebuilt by loadSlots. Index i is slot i + 1 in server terms,
   * and slotFilled marks which indices received a listing.
   */
  private int		slotCount;
  private boolean[]	slotFilled;
  private ItemStack[] slotItems;
  private int[]		slotTypes;
  private byte[]		slotFlags;
  private String[]		slotNames;
  private String[]		slotLabels;
  private long[]		slotExpiry;
  private int		selectedSlot;
  private ItemStack		pendingItem;
  private ItemStack		pendingTarget;
  /**
   * Rotation in degrees for the model preview drawn in render, kept in 0..359 by activate and
   * reset to 0 by buyItem.
   */
  private int wheelAngle;
  /**
   * Nine values filled by ItemUtil.measureDrop and drawn as a 3x3 grid under the detail popup with
   * delay 16.
   */
  private int[] slotGraphic;
  /**
   * Borrowed from WorldScreen.instance rather than created here, so this screen only clears, shows
   * and resets it and never disposes it.
   */
  private ScrollingText bottomBar;
  private Button2 frame;
  private ChoiceWindow slotMenu;
  private ValueDigitPicker picker;
  private ChoiceWindow confirmDialog;
  private ChoiceWindow busyDialog;
  private ChoiceWindow messageDialog;
  private ChoiceWindow detailPopup;
  private ItemPickerPanel equipPanel;
  private PlayerDialog loadingDialog;
  private ItemMenu inventoryList;
  private ArrowSelector itemPanel;
  private SelectionList leftButton;
  private SelectionList middleButton;
  private SelectionList rightButton;
  private SelectionList actionMenu;
  private SelectionList[] submenuLists;
  private SelectionList submenuExtra;
  private TextLabel goldLabel;
  private TextLabel pageLabel;
  private TextLabel statLabel1;
  private TextLabel statLabel2;
  private TextLabel statLabel3;
  /**
   * Width of the page counter in the item panel header, fixed once from the theme's line height
   * when the class loads.
   */
  private static final int labelWidth = Theme.getLineHeight() * 15;
  /**
   * Each row feeds one submenu list, and the cursor index picks a code from the row. Every code is
   * a textsA index for its label, and codes 38 and 39 are rewritten to 35 and 32 when chosen.
   */
  private static final int[][] submenuCodes = {
          {29, 1, 2, 3, 4, 5, 6, 7, 8, 9},
          {30, 11, 12, 13, 14, 15},
          {31, 16, 17, 18, 19, 20, 21, 23, 24, 25, 26, 27},
          {38, 39}
  };
  /**
   * textsA indices for the header label of each submenuLists entry, in the same order as
   * submenuCodes.
   */
  private static final int[]     submenuIds = {32, 33, 34, 35};
  /**
   * True only when icon set 5 was not loaded before this screen, so dispose unloads it only if
   * this screen loaded it.
   */
  private boolean ownsMusic;
  private Bitmap2[] uiSprites;
  private String[][] uiTexts;
  private String[] textsA;
  private String[] textsB;

  /**
   * Screen mode: 2 builds the setup menu with a cost line, 1 and any other value build a
   * MessageDialog. A nonzero mode also changes slot counts, pausing and the close event.
   */
  private int menu;
  private SelectionList mainMenu;
  private SelectionList subMenu;
  private String[] shopLabels;
  private StateSync shopState;
  private Shop helper;

  /**
   * Builds every widget up front and adds the lists as children. ownerId decides the StateSync
   * state (1 when nonzero) and, in mode 1, which first option is offered. Icon sets 20 and 13 and
   * the tile sheets loaded here are released in dispose.
   */
  public ShopScreen2(int menu, int ownerId)
  {
    super();
    // One shared separator component placed in several of the layouts built later, as the frame
    // row.
    frame = new Button2(0, 0, TextUtil.scaleX(160), 0, Theme.MOSS, 1);

    equipPanel = null;
    loadingDialog = null;
    slotGraphic = new int[9];

    this.menu = menu;

    // Runs a collection before loading the icon sets and text table below; dispose runs another
    // after releasing them.
    GameLoop.runGc();

    if (UiImages.getIconSet(5) == null)
    {
      UiImages.loadIconSet(5);
      ownsMusic = true;
    }

    UiImages.loadIconSet(20);
    UiImages.loadIconSet(13);
    SpriteCache.loadTileSheets();

    uiSprites = UiImages.getIconSet(13);
    // uiTexts is a table of string rows. textsA and textsB alias its first two rows, and every
    // other uiTexts[n] used in this class indexes the same table.
    uiTexts = TextUtil.wrapTextRows("ui/txt/st_menu.txt", ResourceLoader.getInstance());

    textsA = uiTexts[0];
    textsB = uiTexts[1];

    if (menu == 2)
    {
      // Option ids index uiTexts[2] for labels and drive onChange: 3 requests setup 0, 5 requests
      // deletion and 4 requests setup 1. Their order matters because refreshCostLabel enables
      // items by position.
      menuOptions = new int[] {3, 5, 4};

      // Row numbers of the tooltip texts for each option, matched by position i with menuOptions.
      int[] messages = {43, 45, 44};

      String[] options = new String[menuOptions.length];
      String[] messages_body = new String[menuOptions.length];

      for (int i = 0; i < menuOptions.length; ++i)
      {
        int id = menuOptions[i];
        String body = uiTexts[messages[i]][0];

        // join the message lines with line breaks
        for (int j = 1; j < uiTexts[messages[i]].length; ++j)
          body = body + "<br>" + uiTexts[messages[i]][j];

        options[i] = uiTexts[2][id];
        messages_body[i] = body;
      }

      mainMenu = new SelectionList(options, Theme.session, null, messages_body);
      mainMenu.width = TextUtil.scaleX(200);
      mainMenu.setListener(this);
      mainMenu.setLayout(4, 2, 3, 0);
      mainMenu.tooltip.height = Theme.defaultFont.getHeight() * 4;
      addChild(mainMenu);

      int menuHeight = mainMenu.getHeight();

      // The second label is a placeholder that refreshCostLabel replaces with a map name or a
      // default text.
      shopLabels = new String[] { uiTexts[40][0], "" };

      // A disabled, fixed-size status list inside mainMenu. It sits below the options and has no
      // cursor, so it only displays shopLabels.
      subMenu = new SelectionList(shopLabels, Theme.session, null, null);
      subMenu.setPosition(TextUtil.scaleX(4), menuHeight);
      subMenu.width = mainMenu.width - subMenu.marginRight * 2;
      subMenu.enabled = false;
      subMenu.sizeFixed = true;
      subMenu.cursorStyle = -1;
      subMenu.setCursor(0);
      subMenu.setLayout(4, 2, 3, 0);
      subMenu.refreshLayout();
      subMenu.backdropShown = false;

      mainMenu.addChild(subMenu);
      // The main menu is grown to cover both its own rows and the nested status list, plus a small
      // gap.
      mainMenu.height = menuHeight + subMenu.getHeight() + TextUtil.scaleX(4);

      mainMenu.setPosition((Screen2.width() - mainMenu.width) / 2, (Screen2.height() - mainMenu.getHeight()) / 2 - Theme.defaultFont.getHeight());
      mainMenu.left = (Screen2.width() - Theme.panelWidth) / 2;

      // Called with mode 0, it leaves ConfigStore untouched and only mirrors the values already
      // stored there into the label and item states.
      refreshCostLabel(0);
    }
    else if(menu == 1)
    {
      // The first option is 0 when ownerId equals the player's comboCount and 1 otherwise. Option
      // 2 is always second.
      menuOptions = new int[] {(ownerId == Player.instance.comboCount ? 0 : 1), 2};
      String content = "st_info_personal.txt";

      int[] messages = {3, 4, 5};

      String[] options = new String[menuOptions.length];
      String[][] messages_body = new String[menuOptions.length][];

      for(int i = 0; i < menuOptions.length; ++i)
      {
        int id = menuOptions[i];
        options[i] = uiTexts[2][id];
        // messages is indexed by the option id, not by position. For example, ids {1, 2} take
        // uiTexts[4] and uiTexts[5] as bodies.
        messages_body[i] = uiTexts[messages[id]];
      }

      // The assignment compiles because MessageDialog is a SelectionList subtype. The screen
      // passes itself twice, as owner and listener.
      mainMenu = new MessageDialog(options, messages_body, content, this, this);
      ((MessageDialog)mainMenu).setFlags(new boolean[] {true, true, false, false});
    }
    else
    {
      menuOptions = new int[] {0, 1, 2};
      String content = "st_info.txt";

      int[] messages = {3, 4, 5};

      String[] options = new String[menuOptions.length];
      String[][] messages_body = new String[menuOptions.length][];

      for(int i = 0; i < menuOptions.length; ++i)
      {
        int id = menuOptions[i];
        options[i] = uiTexts[2][id];
        messages_body[i] = uiTexts[messages[id]];
      }

      mainMenu = new MessageDialog(options, messages_body, content, this, this);
      ((MessageDialog)mainMenu).setFlags(new boolean[] {true, true, false, false});
    }

    // Page requests and dialogs reset or refill this shared bar, so its messages follow the
    // current step of the flow.
    bottomBar = WorldScreen.instance.scrollText;

    int lineHeight = Theme.defaultFont.getHeight();

    // Shows the label of the chosen category, set when actionMenu confirms.
    goldLabel = new TextLabel("", 16 * lineHeight, lineHeight);
    goldLabel.align = 96;

    // Text is "current/total" once loadPage runs. "1/1" is only the initial value.
    pageLabel = new TextLabel("1/1", labelWidth, lineHeight);
    pageLabel.align = 96;

    LinearLayout2 headerRow = new LinearLayout2(new Object[] { goldLabel, pageLabel }, new int[] { 1 }, 1, 1);

    ScrollBar scrollBar = new ScrollBar(TextUtil.scaleX(28), TextUtil.scaleX(42));
    int[] insets = scrollBar.getInsets();
    // The panel width adds the scroll bar's side insets, the same insets later given as arrow
    // offsets, so the content keeps its base width inside the arrows.
    int subwidth = TextUtil.scaleX(208) + insets[2] + insets[3];
    ArrowSelector arrowSelector = new ArrowSelector(new Object[] { headerRow }, 8, scrollBar, subwidth, 0);

    // A negative content offset puts the gold and page header row above the list area, one pixel
    // clear of it.
    arrowSelector.contentY = -(headerRow.getHeight() + 1);
    arrowSelector.arrowY = TextUtil.scaleX(-14);

    arrowSelector.arrowLeft = insets[2];
    arrowSelector.arrowRight = insets[3];

    arrowSelector.setAlpha(192);
    arrowSelector.spacing = TextUtil.scaleX(1);

    arrowSelector.setPosition((Screen2.width() - arrowSelector.getWidth()) / 2, (Screen2.height() - arrowSelector.getHeight()) / 2);
    arrowSelector.setListener(this);

    addChild(arrowSelector);
    itemPanel = arrowSelector;

    // statLabel1 shows the player's points, statLabel2 the points left after the highlighted
    // item's price, and statLabel3 the bag fill as size/capacity.
    statLabel1 = new TextLabel(null, lineHeight * 5, lineHeight);
    statLabel2 = new TextLabel(null, lineHeight * 5, lineHeight);
    statLabel3 = new TextLabel(null, lineHeight * 5, lineHeight);

    statLabel3.align = 4;
    statLabel2.align = 4;
    statLabel1.align = 4;

    // Text weights are used to right-pad shorter captions so the three values line up. With
    // weights 4, 6 and 5, max is 6 and the gaps grow by 2, 0 and 1 line heights.
    int[] textWeights = { TextUtil.textWeight(uiTexts[6][0]), TextUtil.textWeight(uiTexts[6][1]), TextUtil.textWeight(uiTexts[6][2]) };
    int max = ArrayUtil.max(textWeights);
    int lineHeight2 = Theme.getLineHeight();

    LinearLayout2 pointsRow = new LinearLayout2(new Object[] { uiTexts[6][0], statLabel1, uiTexts[6][6] }, new int[] { TextUtil.scaleX(12) + (max - textWeights[0]) * lineHeight2, TextUtil.scaleX(5) });

    LinearLayout2 remainingRow = new LinearLayout2(new Object[] { uiTexts[6][1], statLabel2, uiTexts[6][6] }, new int[] { TextUtil.scaleX(12) + (max - textWeights[1]) * lineHeight2, TextUtil.scaleX(5) });

    LinearLayout2 bagRow = new LinearLayout2(new Object[] { uiTexts[6][2], statLabel3 }, new int[] { TextUtil.scaleX(12) + (max - textWeights[2]) * lineHeight2 });

    itemPanel.footer = new LinearLayout2(new Object[] { pointsRow, remainingRow, bagRow }, new int[] { TextUtil.scaleX(1) }, 1, 0);

    // Labels for actionMenu come from two sources, split at code 1000 as described for
    // menuActionCodes.
    String[] actionLabels = new String[menuActionCodes.length];

    for (int i = 0; i < actionLabels.length; ++i)
    {
      if (menuActionCodes[i] >= 1000)
        actionLabels[i] = uiTexts[27][(menuActionCodes[i] - 1000)];
      else
        actionLabels[i] = textsA[menuActionCodes[i]];
    }

    String[][] submenuLabels = new String[submenuCodes.length][];

    for (int i = 0; i < submenuLabels.length; ++i)
    {
      submenuLabels[i] = new String[submenuCodes[i].length];
      for (int j = 0; j < submenuLabels[i].length; ++j)
        submenuLabels[i][j] = textsA[submenuCodes[i][j]];
    }

    // One scroll bar instance is handed to every menu built below.
    ScrollBar menuScrollBar = new ScrollBar(TextUtil.scaleX(16), TextUtil.scaleX(0));

    // Placement 0 puts the category menu at the left edge.
    actionMenu = createMenu(actionLabels, uiTexts[6][3], menuScrollBar, 0);

    submenuLists = new SelectionList[submenuCodes.length];

    for (int i = 0; i < submenuCodes.length; ++i)
      submenuLists[i] = createMenu(submenuLabels[i], textsA[submenuIds[i]], menuScrollBar, 1);

    // The final filter menu comes from textsB and sits at the lower right, above the bottom bar.
    submenuExtra = createMenu(textsB, uiTexts[6][4], menuScrollBar, 2);

    // The first-step recipient menu for a listing: cursor 0 lists directly, 1 opens middleButton
    // and 2 opens rightButton.
    leftButton = new SelectionList(uiTexts[28], menuScrollBar);
    leftButton.setAlpha(208);
    leftButton.setLayout(4, 4, 3, 0);

    leftButton.setListener(this);
    leftButton.setPosition(TextUtil.scaleX(2), (Screen2.height() - leftButton.getHeight()) / 2);
    leftButton.modal = true;
    leftButton.spacing = TextUtil.scaleX(2);

    TextLabel leftHeader = new TextLabel(uiTexts[29][0], leftButton.getWidth() - TextUtil.scaleX(10), Theme.defaultFont.getHeight());
    leftHeader.align = 96;

    leftButton.setHeader(leftHeader);
    addChild(leftButton);

    middleButton = new SelectionList(uiTexts[30], menuScrollBar);
    middleButton.setAlpha(208);
    middleButton.setLayout(4, 8, 3, 0);

    middleButton.setListener(this);
    middleButton.setPosition(Screen2.width() - middleButton.getWidth() - 2, (Screen2.height() - middleButton.getHeight()) / 2);
    middleButton.modal = true;

    middleButton.spacing = TextUtil.scaleX(2);

    TextLabel middleHeader = new TextLabel(uiTexts[29][1], middleButton.getWidth() - TextUtil.scaleX(10), Theme.defaultFont.getHeight());
    middleHeader.align = 96;

    middleButton.setHeader(middleHeader);
    addChild(middleButton);

    rightButton = new SelectionList(uiTexts[31], menuScrollBar);
    rightButton.setAlpha(208);
    rightButton.setLayout(4, 8, 3, 0);

    rightButton.setListener(this);
    rightButton.setPosition(Screen2.width() - rightButton.getWidth() - TextUtil.scaleX(2), (Screen2.height() - rightButton.getHeight()) / 2);
    rightButton.modal = true;

    rightButton.spacing = TextUtil.scaleX(2);

    TextLabel rightHeader = new TextLabel(uiTexts[29][2], rightButton.getWidth() - TextUtil.scaleX(10), Theme.defaultFont.getHeight());
    rightHeader.align = 96;

    rightButton.setHeader(rightHeader);
    addChild(rightButton);

    // A nonzero ownerId selects state 1. The same id is also passed on, and draw later compares
    // shopState.getLimit with comboCount.
    int state = (ownerId != 0 ? 1 : 0);
    shopState = new StateSync(state, ownerId);

    helper = new Shop();
  }

  /**
   * Dialog ids 1 and 2 are those whose closing leads to logout or hide, so mainMenu is disabled
   * first to stop further input behind them. The ids used in this class are the values onChange
   * compares against messageDialog.delay.
   */
  private ChoiceWindow makeDialog(int dialogType, int messageId, Object content)
  {
    if ((messageId == 1) || (messageId == 2))
      mainMenu.enabled = false;

    return UiBuilder.newDialog(dialogType, messageId, content, this, this);
  }

  /**
   * Builds a modal list with a header label, registers this screen as listener and adds it as a
   * child. Width is at least 120 scaled units. Placement 0 is left, 1 is centered, 2 is lower
   * right. Any other value keeps the list's default position.
   */
  private SelectionList createMenu(String[] items, String labelText, ScrollBar scrollBar, int placement)
  {
    int minWidth = TextUtil.scaleX(120);
    int defaultY = TextUtil.scaleX(50);
    int defaultX = TextUtil.scaleX(20);
    SelectionList list = new SelectionList(items, scrollBar);
    list.setAlpha(208);
    if (list.getWidth() < minWidth)
      list.width = minWidth;

    list.modal = true;
    list.spacing = TextUtil.scaleX(2);

    switch (placement)
    {
      case 0:
        list.setPosition(TextUtil.scaleX(2), defaultY); break;
      case 1:
        list.setPosition((Screen2.width() - list.getWidth()) / 2, (Screen2.height() - list.getHeight()) / 2);

        // A centered list may not start lower than defaultY + defaultX. At scale 1 its top is
        // capped at 70 even on tall screens.
        if (list.top > defaultY + defaultX)
          list.top = (defaultY + defaultX);

        break;
      case 2:
        list.setPosition(Screen2.width() - list.getWidth() - TextUtil.scaleX(2), Screen2.height() - list.getHeight() - bottomBar.getHeight());

        // The lower-right list is pinned above the bottom bar, but its top may not exceed 2 *
        // defaultX + defaultY, which is 90 at scale 1.
        if (list.top > defaultX * 2 + defaultY)
          list.top = (defaultX * 2 + defaultY);

        break;
    }

    list.setLayout(4, 8, 3, 0);
    list.setListener(this);

    TextLabel labelLabel = new TextLabel(labelText, list.getWidth() - TextUtil.scaleX(10), Theme.defaultFont.getHeight());
    labelLabel.align = 96;

    list.setHeader(labelLabel);
    addChild(list);

    return list;
  }

  /**
   * Assembles the vertical body of slot and listing dialogs. Parts that do not apply are left
   * null: no stack means no item row, a negative price means no price line, and a negative
   * category means no category text. A String[] extra is spread into one row per line, and any
   * other extra is a single last row.
   */
  private LinearLayout2 buildItemRow(ItemStack stack, int count, int price, int category, String name, String reason, Object extra)
  {
    String titleText = uiTexts[6][7];
    // With several slots, the title gets the 1-based slot number. selectedSlot 0 shows as 1.
    if (slotCount > 1)
      titleText = titleText + (selectedSlot + 1);

    LinearLayout2 costRow;
    if (stack != null)
    {
      ItemSlot itemSlot = new ItemSlot(stack, TextUtil.scaleX(120), TextUtil.scaleX(12));
      itemSlot.active3 = false;
      itemSlot.showCount = false;
      itemSlot.showPrimary = false;
      costRow = new LinearLayout2(new Object[] { itemSlot, count + uiTexts[39][0] }, null);
    }
    else
    {
      costRow = null;
    }

    String priceText = null;
    if (price >= 0)
      priceText = formatNumber(price) + " " + uiTexts[6][6];

    TextLabel reasonText = null;
    if (name == null)
      name = "";

    if (category >= 0)
    {
      // All five lines are joined, every "XX" is replaced by name, and the result is split again.
      // Only in the Japanese locale is an extra "XX" put before the fourth line, so there the name
      // is placed in front of it.
      String substr = ArrayUtil.replace(uiTexts[36][0] + "<br>" + uiTexts[36][1] + "<br>" + uiTexts[36][2] + "<br>" + (TextUtil.isJapaneseLocale() ? "XX" : "") + uiTexts[36][3] + "<br>" + uiTexts[36][4], "XX", name);
      String[] lines = TextUtil.splitString(substr, "<br>");

      String chosenText = null;
      if (category == 0)
        chosenText = lines[0];

      if (category == 2)
        chosenText = lines[1];

      if (category == 3)
        chosenText = lines[2];

      // Category 1 picks the fourth line when a name is given and the fifth when it is empty. The
      // empty case is also colored by the check below.
      if (category == 1)
      {
        if (name.equals(""))
          chosenText = lines[4];
        else
          chosenText = lines[3];
      }

      reasonText = new TextLabel(chosenText);

      if ((category == 1) && (name.equals("")))
        reasonText.setTextColor(-3205597);
    }

    Object[] rows = { titleText, frame, costRow, priceText, reasonText, reason };
    Object[] allRows;
    if ((extra instanceof String[]))
    {
      String[] extraLines = (String[])extra;
      allRows = new Object[rows.length + extraLines.length];

      for (int k = 0; k < rows.length; ++k)
        allRows[k] = rows[k];

      for (int k = 0; k < extraLines.length; ++k)
        allRows[(rows.length + k)] = extraLines[k];
    }
    else
    {
      allRows = new Object[] { titleText, frame, costRow, priceText, reasonText, reason, extra };
    }

    // Six gaps for the fixed rows; rows added from a String[] extra follow the layout's own
    // spacing.
    int[] gaps = { TextUtil.scaleX(4), TextUtil.scaleX(6), TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(2), TextUtil.scaleX(14) };

    return new LinearLayout2(allRows, gaps, 1, 1);
  }

  /**
   * Requests a result page: marks buyPending, shows the busy dialog and sends the page number with
   * the three current filter values. The reply is handled in draw's buyPending branch, which calls
   * loadPage.
   */
  private void moveToFront(int page)
  {
    buyPending = true;
    showBusy();

    shopState.setCells(page, actionCode, subChoice, menuChoice);

    bottomBar.reset();
  }

  /**
   * Remembers the category and target, then opens confirmation dialog 7 showing the item, count,
   * chosen price and category text. Confirming it in onChange sends the listing with these values.
   */
  private void promptSell(int category, int targetId, String targetName)
  {
    pendingCategory = category;
    pendingSlot = targetId;

    messageDialog = makeDialog(2, 7, buildItemRow(pendingItem, pendingQuantity, quantityValue, pendingCategory, targetName, null, uiTexts[23]));

    messageDialog.cancelable = true;

    bottomBar.reset();
  }

  /**
   * An item that passes canBuy starts a save request as pendingAction 9, and draw then calls
   * buyItem with the result. Any other item opens a detail popup with delay 16, and for tradeable
   * items the drop grid values are measured into slotGraphic for render to draw.
   */
  private void selectItem(ItemStack stack)
  {
    if (canBuy(stack.def))
    {
      pendingTarget = stack;
      pendingAction = 9;

      showBusy();
      SceneManager.instance.reset();

      helper.beginSave(pendingTarget.def.id);
    }
    else
    {
      if (detailPopup != null)
        detailPopup.dispose();

      detailPopup = UiBuilder.buildMessageDialog(stack);

      // This runs only for tradeable items, so for other stacks slotGraphic keeps whatever values
      // it held before.
      if (stack.isTradeable())
        ItemUtil.measureDrop(stack, false, slotGraphic);

      if (detailPopup != null)
      {
        detailPopup.delay = 16;
        detailPopup.setOwner(this);
      }
    }

    SoundManager.instance.play("se_submit2");
  }

  /**
   * Marks submitPending and sends the request. The reply branch in draw shows a message for status
   * 210 or 213 and otherwise loads and presents the results one by one.
   */
  private void startRepair(boolean useVoucher)
  {
    submitPending = true;

    showBusy();

    shopState.setPending(useVoucher);
    shopState.requestReset();
  }

  /**
   * Items that are neither EquipItem nor Equipment count as usable. An EquipItem needs kind 6 or
   * an equip check. An Equipment needs the player's pendingAction bit, enough rank and a faction
   * match: faction 0 with standard items or faction 1 with seasonal ones.
   */
  private boolean isUsable(ItemDef def)
  {
    boolean result = true;

    if ((def instanceof EquipItem))
    {
      result = (KindTable.kindOf(def) == 6) || (ItemSlots.canEquip((EquipItem)def, Player.instance));
    }
    else if ((def instanceof Equipment))
    {
      Equipment equipment = (Equipment)def;
      result = (equipment.hasBit(Player.instance.pendingAction)) && (Player.instance.rank >= equipment.state)
              && (((Player.instance.faction == 0) && (equipment.isStandard())) || ((Player.instance.faction == 1) && (equipment.isSeasonal())));
    }
    return result;
  }

  /**
   * Groups digits by three with commas by building the string backwards and reversing it. For
   * -1234: digits "1234", reversed "432,1", then "-" is appended and the final reversal gives
   * "-1,234".
   */
  private String formatNumber(int value)
  {
    int negative = value < 0 ? 1 : 0;

    String digits = Integer.toString(Math.abs(value));

    int length = digits.length();

    String reversed = "";
    int count = 0;

    // build the digits in reverse, inserting a comma every three digits
    for (int m = length - 1; m >= 0; --m)
    {
      reversed = reversed + digits.charAt(m);
      ++count;

      // The count == length check stops a comma after the last digit. For example, 123456 becomes
      // "123,456", not ",123,456".
      if ((count % 3 != 0) || (count == length))
        continue;
      reversed = reversed + ",";
    }

    if (negative != 0)
      reversed = reversed + "-";

    String result = "";

    for (int m = reversed.length() - 1; m >= 0; --m)
      result = result + reversed.charAt(m);

    return result;
  }

  /**
   * Kind 2 items get their map data from helper.buffer and are applied as a slot set; other items
   * are applied as a single EquipItem with that buffer. Then a full-screen, input-locked popup
   * with delay 17 is opened, which render draws as a rotating model and activate closes on cancel.
   */
  private void buyItem(ItemStack stack)
  {
    if (KindTable.kindOf(stack.def) == 2)
    {
      stack.setMapData(helper.buffer);

      ItemSlots slots = new ItemSlots();
      slots.setSlot(stack, ((EquipItem)stack.def).type);

      BattleUtils.applyEffectsWith(Player.instance, new EquipItem[0], null, 0, slots);
    }
    else
    {
      BattleUtils.applyEffectsWith(Player.instance, new EquipItem[] { (EquipItem)stack.def }, new byte[][][][] { helper.buffer }, 0, null);
    }

    detailPopup = new ChoiceWindow();
    detailPopup.setRenderer(UiBuilder.defaultStyle);

    detailPopup.setAlpha(255);
    detailPopup.setWidth(Screen2.width());
    detailPopup.setHeight(Screen2.height());

    detailPopup.inputLocked = true;
    detailPopup.delay = 17;

    detailPopup.setOwner(this);
    wheelAngle = 0;

    // An empty notice clears the hint line while the preview popup is up. activate restores the
    // hint when it closes.
    Screen2.current().showNotice(1, "");
  }

  /**
   * Only an equippable EquipItem of kind 2 passes. Everything else, including Equipment, goes to
   * the detail popup path in selectItem.
   */
  private boolean canBuy(ItemDef def)
  {
    boolean result = false;

    if (!(def instanceof EquipItem)) return false;

    result = (ItemSlots.canEquip((EquipItem)def, Player.instance)) && (KindTable.kindOf(def) == 2);

    return result;
  }

  /**
   * Hides the category and filter menus once the first page has loaded and the item panel is
   * shown.
   */
  private void refreshMenus()
  {
    actionMenu.hide();

    for (int i = 0; i < submenuLists.length; ++i)
      submenuLists[i].hide();

    submenuExtra.hide();
  }

  /**
   * Opens the dialog for one storage slot. An index past slotCount - 1 or an unfilled slot gets a
   * locked notice with a red cost line, and confirming it opens the inventory for choosing an
   * item. A filled slot gets its item, price, category and optional expiry notice, with the second
   * button preselected.
   */
  private void selectSlot(int slot)
  {
    selectedSlot = slot;
    String expiryNotice = null;

    if ((selectedSlot > slotCount - 1) || (!slotFilled[selectedSlot]))
    {
      TextLabel locked = new TextLabel(uiTexts[9]);
      TextLabel cost = new TextLabel(uiTexts[37]);
      cost.setSolidColor(Theme.RED);
      slotMenu = UiBuilder.newDialogWithListener(0, 0, buildItemRow(null, -1, -1, -1, null, null, new LinearLayout2(new Object[] { locked, cost }, new int[] { TextUtil.scaleX(4), TextUtil.scaleX(16) }, 1, 1)), this);
    }
    else
    {
      // An expiry of 0 means the slot has no time limit, so no notice is added.
      if (slotExpiry[selectedSlot] != 0L)
      {
        long remaining = slotExpiry[selectedSlot] - ConfigStore.instance.getMillis();
        if (remaining > 0L)
        {
          expiryNotice = uiTexts[38][0];
          if (remaining < 24L * 60L * 60L * 1000L)
          {
            // Minutes are rounded up, so any partial minute counts as a full one. For example,
            // 90,000 ms left gives (90000 + 59999) / 60000 = 2 minutes, shown as "00:02".
            int minutes = (int)((remaining + 60000L - 1L) / 60L / 1000L);
            expiryNotice += DigitRenderer.padNumber(minutes / 60, 2) + ":" + DigitRenderer.padNumber(minutes % 60, 2);
          }
          else
          {
            // From one day up, the day count is rounded up by adding a day minus one millisecond.
            // For example, 24 hours plus 1 ms gives 2 days. Only the second line of the
            // substituted text is appended.
            String label = ArrayUtil.replace(uiTexts[38][0] + "<br>" + (TextUtil.isJapaneseLocale() ? "XX" : "") + uiTexts[38][1], "XX", String.valueOf((remaining + 86399999L) / 24L / 60L / 60L / 1000L));
            expiryNotice += TextUtil.splitString(label, "<br>")[1];
          }
        }
        else
        {
          // A limit already reached shows the third expiry text instead of a countdown.
          expiryNotice = uiTexts[38][2];
        }
      }

      slotMenu = UiBuilder.newDialogWithListener(2, 0, buildItemRow(slotItems[selectedSlot], slotItems[selectedSlot].getCount(), slotTypes[selectedSlot], slotFlags[selectedSlot], slotNames[selectedSlot], expiryNotice, uiTexts[8][0]), this);

      slotMenu.padding = TextUtil.scaleX(2);
      slotMenu.layout = 1;
      slotMenu.setButtonMode(2);
      slotMenu.selectItem(1);
    }

    // Owned by mainMenu rather than this screen. activate cycles slots with the cursor only while
    // this dialog is the deepest selected component.
    slotMenu.setOwner(mainMenu);
    slotMenu.cancelable = true;
  }

  private boolean isEquipable(ItemStack it)
  {
    // Kind 2 always counts. Kind 6 counts only when Database.clientVersion is below the compared
    // constant, the same constant that picks between the text rows in onChange.
    return (KindTable.kindOf(it.def) == 2) || ((Database.clientVersion < 14012301) && (KindTable.kindOf(it.def) == 6));
  }

  /**
   * Mode 1 stores one preset and the current low word as the map id. Mode 2 clears both, and any
   * other mode keeps ConfigStore as it is. This needs shopLabels, which only mode 2 of the
   * constructor creates, and it assumes the menu-2 option order {3, 5, 4}.
   */
  private void refreshCostLabel(int menu)
  {
    if (menu == 1)
    {
      ConfigStore.instance.maxPresets = 1;
      ConfigStore.instance.gridSize = PacketUtil.getLowWord();
    }
    else if (menu == 2)
    {
      ConfigStore.instance.maxPresets = 0;
      ConfigStore.instance.gridSize = 0;
    }

    // With a stored preset, setup 0 is disabled while deletion and setup 1 are enabled. Without
    // one, only setup 0 can be chosen, and only when the player's pendingAction is 21.
    if (ConfigStore.instance.maxPresets != 0)
    {
      shopLabels[1] = MapFieldTable.INSTANCE.nameOf(ConfigStore.instance.gridSize);
      mainMenu.setItemEnabled(0, false);
      mainMenu.setItemEnabled(1, true);
      mainMenu.setItemEnabled(2, true);
    }
    else
    {
      shopLabels[1] = uiTexts[41][0];
      mainMenu.setItemEnabled(0, Player.instance.pendingAction == 21);
      mainMenu.setItemEnabled(1, false);
      mainMenu.setItemEnabled(2, false);
    }
  }

  /**
   * Reuses the busy dialog while it is still visible, so back-to-back requests never stack a
   * second one. draw hides it when a reply is handled.
   */
  private void showBusy()
  {
    if ((busyDialog == null) || (busyDialog.isHidden()))
    {
      busyDialog = makeDialog(0, 0, uiTexts[6][5]);
      busyDialog.inputLocked = true;
      busyDialog.animated = true;

      busyDialog.setDimBackground(true);
    }
  }

  /**
   * Sends the highlighted listing's id, slot, item uid, base cost, count and extra value in one
   * request. The reply branch maps status 0 to a success dialog, 200/201 and 221 to messages, and
   * anything else to the error dialog.
   */
  private void requestPurchase()
  {
    upgradePending = true;
    showBusy();

    shopState.setSingle(itemIds[selectedItem], itemSlots[selectedItem], shopItems[selectedItem].uid, itemCosts[selectedItem], shopItems[selectedItem].getCount(), itemLevels[selectedItem]);
  }

  /**
   * These references point at shopState's own arrays. showNextResult reads them by currentItem.
   */
  private void loadResults()
  {
    itemCount = shopState.limitCount;
    itemStacks = shopState.limitItems;
    itemPrices = shopState.limitCounts;
    itemQuantities = shopState.limitMax;
    itemNames = shopState.limitTitles;
    itemCounts = shopState.limitCosts;
  }

  /**
   * Runs in O(slotCount * entryCount), since each slot scans every entry for a matching level.
   */
  private void loadSlots()
  {
    int itemCount = shopState.entryCount;

    // The slot count depends on menu: menu 0 uses the market's slots, and any other menu those of
    // the player's own shop (the server's settings, 1048).
    slotCount = (menu != 0 ? ConfigStore.instance.pageCount : ConfigStore.instance.pageSize);

    slotFilled = new boolean[slotCount];
    slotItems = new ItemStack[slotCount];
    slotTypes = new int[slotCount];
    slotFlags = new byte[slotCount];
    slotNames = new String[slotCount];
    slotLabels = new String[slotCount];
    slotExpiry = new long[slotCount];

    for (int i = 0; i < slotCount; ++i)
    {
      for (int j = 0; j < itemCount; ++j)
      {
        // levels hold 1-based slots, so slot i matches the value i + 1. The first listing for a slot
        // wins and later duplicates are ignored. Slots with no listing stay unfilled.
        if (i != shopState.levels[j] - 1)
          continue;
        slotFilled[i] = true;
        slotItems[i] = shopState.items[j];
        slotTypes[i] = shopState.amounts[j];
        slotFlags[i] = shopState.flagBytes[j];
        slotNames[i] = shopState.names[j];
        slotLabels[i] = shopState.descs[j];
        slotExpiry[i] = shopState.times[j];

        break;
      }
    }
  }

  /**
   * Rebuilds every row from scratch. Each row shows the item, its count and a cost equal to amount
   * plus value. The item is colored when not usable, and the cost when the player's points fall
   * short.
   */
  private void loadPage()
  {
    itemPanel.clearItems();

    pageCount = shopState.slotCount;
    pageIndex = shopState.offset;
    shopItemTotal = shopState.entryCount;
    shopItems = shopState.items;
    itemCosts = shopState.amounts;
    itemLevels = shopState.values;
    itemLabels = shopState.titles;
    itemIds = shopState.ids;
    itemSlots = shopState.levels;

    for (int i = 0; i < shopItemTotal; ++i)
    {
      int unit = Theme.getLineHeight();
      int rowHeight = Theme.defaultFont.getHeight();

      ItemSlot itemSlot = new ItemSlot(shopItems[i], unit * 18, rowHeight);
      itemSlot.active3 = false;
      itemSlot.showCount = false;
      itemSlot.showPrimary = false;

      TextLabel countLabel = new TextLabel(String.valueOf(shopItems[i].getCount()), unit * 2, rowHeight);
      countLabel.align = 4;

      int cost = itemCosts[i] + itemLevels[i];
      String costText = formatNumber(cost) + " Z";
      TextLabel costLabel = new TextLabel(costText, unit * 13, rowHeight);
      costLabel.align = 4;

      if (!isUsable(shopItems[i].def))
        itemSlot.enabledColor = -3205597;

      if (PlayerData.instance.getPoints() < itemCosts[i] + itemLevels[i])
        costLabel.setTextColor(-3205597);

      Object[] cells = { itemSlot, countLabel, costLabel };
      int[] gaps = { TextUtil.scaleX(6), TextUtil.scaleX(3) };

      LinearLayout2 row = new LinearLayout2(cells, gaps);
      itemPanel.add(row);
    }

    // The counter is 1-based. Offset 0 of 3 pages shows "1/3", and with no pages it shows "0/0"
    // and clears the remaining-points label.
    int i = pageIndex + 1;

    if (pageCount <= 0)
    {
      statLabel2.setText(null);
      i = 0;
    }

    pageLabel.setText(i + "/" + pageCount);
    // Arrows stay visible only when there is more than one page to flip through.
    itemPanel.alwaysArrows = (pageCount > 1);
  }

  /**
   * Each call moves to the next result and shows it in dialog 3. Closing that dialog calls this
   * again, so the results chain until the last one, and then the screen hides. With two results,
   * currentItem goes -1, 0, 1 and the next close calls hide.
   */
  private void showNextResult()
  {
    if (currentItem < itemCount - 1)
    {
      ++currentItem;

      // Template 60 is used when the entry's cost count is above zero, 59 otherwise. $1 becomes
      // the max, $2 the title and $3 the max minus the cost count.
      String[] lines = ArrayUtil.replaceTokens(uiTexts[(itemCounts[currentItem] > 0 ? 60 : 59)], new String[] { "$1", String.valueOf(itemQuantities[currentItem]), "$2", itemNames[currentItem], "$3", String.valueOf(itemQuantities[currentItem] - itemCounts[currentItem]) });

      ItemSlot itemSlot = new ItemSlot(itemStacks[currentItem], TextUtil.scaleX(120), TextUtil.scaleX(12));
      itemSlot.active3 = false;
      itemSlot.showCount = false;
      itemSlot.showPrimary = false;

      Object[] rows = new Object[lines.length];

      for (int i = 0; i < lines.length; ++i)
        rows[i] = lines[i];

      // The third text line is replaced by a row holding the item icon, the price and that line's
      // text, so the template must have at least three lines.
      rows[2] = new LinearLayout2(new Object[] { itemSlot, itemPrices[currentItem] + lines[2] }, null);

      messageDialog = makeDialog(0, 3, new LinearLayout2(rows, null, 1, 1));

      SoundManager.instance.play("se_itembuy");
    }
    else
    {
      hide();
    }
  }

  private void showSellHint()
  {
    if (bottomBar.isHidden())
      bottomBar.show();

    bottomBar.clear();
    bottomBar.setMessages(uiTexts[10], Theme.WHITE);
  }

  /**
   * Returns false when the current map's table entry has a zero extra id, or when a titled
   * friendly creature stands close by. A map id missing from the table does not block. Both
   * conditions must pass for setup 0 to be sent.
   */
  private boolean canOpenShopHere()
  {
    boolean result = false;

    for (int i = 0; i < MapFieldTable.INSTANCE.count; ++i)
    {
      if (MapFieldTable.INSTANCE.ids[i] != PacketUtil.getLowWord())
        continue;
      if (MapFieldTable.INSTANCE.extraIds[i] == 0)
        return result;

      break;
    }

    // no shop may be opened next to another titled friendly character
    for (int i = 0; i < NpcSet.instance.size(); ++i)
    {
      Creature mob = NpcSet.instance.get(i);

      // A creature is skipped unless it is friendly, has a title, has a position magnitude within
      // 4 of the player's and is closer than 4 units.
      if (!mob.isFriendly() || mob.title.length() <= 0 || Math.abs(mob.position.magnitude() - Player.instance.position.magnitude()) > 4.0F || !(Geometry.distance(mob.position, Player.instance.position) < 4.0F))
        continue;

      return result;
    }

    result = true;

    return result;
  }

  /**
   * Selects the whole stack under the cursor, shows it as "count/max" and switches the list to
   * cursor mode 1. The inventory branch of onChange treats inventoryList.state == 1 as the step
   * where the count is already chosen.
   */
  private void selectAllOfItem()
  {
    ItemSlot itemSlot = (ItemSlot)inventoryList.getCursorItem();

    itemSlot.minCount = 1;
    itemSlot.selectedCount = itemSlot.getItem().getCount();

    itemSlot.label = (itemSlot.selectedCount + "/" + itemSlot.maxCount);

    inventoryList.setCursorMode(1);
  }

  /**
   * Sends the selected slot as one 1-based byte, matching the 1-based levels read by loadSlots.
   * Status 0 shows the withdrawn item and empties the slot, and status 200 leads to a repeat of
   * the submit request.
   */
  private void requestWithdraw()
  {
    usePending = true;

    showBusy();

    shopState.setBytes(new byte[] { (byte)(selectedSlot + 1) });
  }

  /**
   * Routes every widget event by comparing the source with this screen's fields. Option 1 is a
   * confirm, 4 a back step, 5 a close, 2 a cursor move, 9 a detail request and 12 a page flip, as
   * the branches below use them. Any unmatched source with option 1 is looked up among the submenu
   * lists.
   */
  @Override
  public void onChange(Component cursor, int option, int index)
  {
    if (cursor == mainMenu)
    {
      if (option == 5)
      {
        hide();
      }
      else if (option == 6)
      {
        if (menu == 2)
          bottomBar.reset();
      }
      else if (option == 1)
      {
        // Ids 0 and 5 both request the slot list. The reply loads the slots and opens slot 0.
        if ((menuOptions[index] == 0) || (menuOptions[index] == 5))
        {
          cancelPending = true;

          showBusy();

          shopState.requestDelete();
          bottomBar.reset();
        }
        else if (menuOptions[index] == 1)
        {
          // Browsing needs at least one free bag slot. A nonzero mode requests page 0 right away
          // with action 0, sub choice 0 and filter 1, while mode 0 first asks for a category.
          if (PlayerData.instance.container.freeSlots() > 0)
          {
            if (menu != 0)
            {
              actionCode = 0;

              subChoice = 0;
              menuChoice = 1;

              moveToFront(0);
            }
            else
            {
              actionMenu.show();

              bottomBar.clear();
              bottomBar.setMessages(uiTexts[15], Theme.WHITE);
            }
          }
          else
          {
            bottomBar.reset();
            messageDialog = makeDialog(0, 2, uiTexts[19]);
          }
        }
        else if (menuOptions[index] == 3)
        {
          // Setup 0 is sent only after the location check passes. The reply is handled as
          // pendingAction 7, which on success stores a preset through refreshCostLabel(1).
          if (canOpenShopHere())
          {
            pendingAction = 7;

            showBusy();

            shopState.requestSetup(0);
          }
          else
          {
            messageDialog = makeDialog(0, 0, uiTexts[42]);
          }
        }
        else if (menuOptions[index] == 4)
        {
          // Setup 1 has no location check. Its success path clears the preset through
          // refreshCostLabel(2).
          pendingAction = 8;

          showBusy();

          shopState.requestSetup(1);
        }
      }
    }
    else if (cursor == slotMenu)
    {
      if (option == 1)
      {
        if ((selectedSlot > slotCount - 1) || (!slotFilled[selectedSlot]))
        {
          // An empty slot opens the inventory as a panel inside mainMenu to pick an item. The
          // panel type is 6 when shopState has a limit and 3 otherwise.
          inventoryList = GameLoop.getModuleCache().createBattlePanel(shopState.getLimit() != 0 ? 6 : 3, PlayerData.instance.container, GameLoop.instance);

          inventoryList.setPosition(TextUtil.scaleX(1), (Screen2.height() - inventoryList.getHeight()) / 2 - TextUtil.scaleX(22));

          inventoryList.setListener(this);
          inventoryList.fillList(inventoryList.tabIndex);

          mainMenu.addChild(inventoryList);
          inventoryList.show();

          showSellHint();
        }
        else if (slotMenu.getCursorIndex() == 0)
        {
          // one extra free slot is needed unless item 17005 can still take more
          int limititemfree = 0;
          if ((Database.clientVersion >= 14012301) && (isEquipable(slotItems[selectedSlot])))
          {
            ItemStack tigerBox = PlayerData.instance.container.findById(17005);
            if ((tigerBox == null) || (PlayerData.instance.container.totalCount(tigerBox.def) <= tigerBox.def.stackLimit))
              limititemfree = 1;
          }

          // The comparison is strict, so with limititemfree 1 a bag with exactly one free slot
          // still gets the bag-full dialog.
          if (PlayerData.instance.container.freeSlots() > limititemfree)
          {
            if (isEquipable(slotItems[selectedSlot]))
            {
              // Equipable items first go through confirmation dialog 15. Its cursor-0 close calls
              // requestWithdraw, and other items are withdrawn directly.
              if (Database.clientVersion >= 14012301)
                messageDialog = makeDialog(2, 15, uiTexts[63]);
              else
                messageDialog = makeDialog(2, 15, uiTexts[56]);

              messageDialog.setDimBackground(true);
            }
            else {
              requestWithdraw();
            }
          }
          else {
            messageDialog = makeDialog(0, 2, uiTexts[19]);
          }
        }
      }
    }
    else if (cursor == inventoryList)
    {
      if (inventoryList.getSelectedIndex() >= 0)
      {
        ItemStack stack = ((ItemSlot)inventoryList.getCursorItem()).getItem();

        if (option == 1)
        {
          ItemSlot itemSlot = (ItemSlot)inventoryList.getCursorItem();

          SoundManager.instance.play("se_submit2");

          // The first confirm on a usable item picks the whole stack; equipable items first pass
          // warning dialogs 13 and 14. The second confirm, in state 1, opens the price picker and
          // the listing confirmation.
          if (itemSlot.usable)
          {
            if (inventoryList.state != 1)
            {
              if (isEquipable(stack))
              {
                inventoryList.ignoreClose = false;

                if (Database.clientVersion >= 14012301)
                  messageDialog = makeDialog(1, 13, uiTexts[62]);
                else
                  messageDialog = makeDialog(1, 13, uiTexts[54]);

                messageDialog.setDimBackground(true);
              }
              else
              {
                selectAllOfItem();
              }
            }
            else
            {
              if (itemSlot.selectedCount > 0)
              {
                pendingItem = itemSlot.getItem();
                pendingQuantity = itemSlot.selectedCount;

                // The picker's upper bound is lower for equipable items. The value it reports is
                // stored by the picker branch as quantityValue.
                picker = new ValueDigitPicker(0, 9, isEquipable(pendingItem) ? 900000000 : 999999999);

                picker.setListener(this);
                picker.show();

                Component elemToLink = picker;

                // Equipable items get extra notice lines under the picker, so the whole panel
                // rather than the bare picker becomes the dialog's last row.
                if (isEquipable(pendingItem))
                {
                  Object[] rows = new Object[2 + uiTexts[55].length];

                  rows[0] = picker;
                  rows[1] = frame;

                  for (int i = 0; i < uiTexts[55].length; ++i)
                    rows[(i + 2)] = uiTexts[55][i];

                  LinearLayout2 pickerPanel = new LinearLayout2(rows, null, 1, 1);
                  pickerPanel.enabled = true;

                  pickerPanel.show();
                  elemToLink = pickerPanel;
                }

                LinearLayout2 row = buildItemRow(pendingItem, pendingQuantity, -1, -1, null, null, elemToLink);

                row.enabled = true;

                confirmDialog = makeDialog(0, 0, row);
                confirmDialog.cancelable = true;

                confirmDialog.setDimBackground(true);
                confirmDialog.autoClose = false;

                bottomBar.clear();
                bottomBar.setMessages(uiTexts[20], Theme.WHITE);
              }

              // Back to mode 0, so a later confirm on the list starts again from picking the
              // count.
              inventoryList.setCursorMode(0);
            }

          }
          else
          {
            messageDialog = makeDialog(0, 0, uiTexts[21]);
          }

        }
        else if (option == 9)
        {
          if (stack != null)
          {
            selectItem(stack);
          }
        }
        else if (option == 2)
        {
          // The detail hint is shown only for equipment or items that pass canBuy; otherwise the
          // notice is cleared.
          if ((stack == null) || ((!ItemUtil.isEquipment(stack.def)) && (!canBuy(stack.def))))
            Screen2.current().showNotice(1, "");
          else
            Screen2.current().showNotice(1, uiTexts[6][8]);
        }
      }
      else
      {
        Screen2.current().showNotice(1, "");
      }
    }
    else if (cursor == picker)
    {
      if (option == 1)
      {
        // For the picker, index carries the chosen number, which is later shown as the price and
        // sent in restoreBatch.
        quantityValue = index;
      }
    }
    else if (cursor == confirmDialog)
    {
      if (option == 1)
      {
        // The third recipient option is enabled only when the player has nonzero points.
        leftButton.setItemEnabled(2, PlayerData.instance.getPoints() != 0);
        leftButton.show();

        bottomBar.clear();
        bottomBar.setMessages(uiTexts[32], Theme.WHITE);
      }
      else if (option == 4)
      {
        showSellHint();
      }
    }
    else if (cursor == leftButton)
    {
      if (option == 1)
      {
        // This local shadows the mode field of the same name, and it holds the cursor index only.
        int menu = leftButton.getCursorIndex();
        if (menu == 0)
          promptSell(0, 0, null);
        else if (menu == 1)
          middleButton.show();
        else if (menu == 2)
          rightButton.show();
      }
      else if (option == 4)
      {
        bottomBar.clear();
        bottomBar.setMessages(uiTexts[20], Theme.WHITE);
      }
    }
    else if (cursor == middleButton)
    {
      if (option == 1)
      {
        if (middleButton.getCursorIndex() == 0)
        {
          promptSell(2, 0, null);
        }
        else
        {
          // Opens a player chooser. render detects when it has closed and passes its pick to
          // promptSell with category 1.
          loadingDialog = new PlayerDialog(this, 1, true);
          loadingDialog.allowEmpty = true;

          bottomBar.clear();
          bottomBar.setMessages(uiTexts[33], Theme.WHITE);
        }
      }
    }
    else if (cursor == rightButton)
    {
      if (option == 1)
      {
        if (rightButton.getCursorIndex() == 0)
        {
          promptSell(3, 0, null);
        }
        else
        {
          equipPanel = new ItemPickerPanel();

          equipPanel.setAlpha(224);
          equipPanel.setListener(this);

          addChild(equipPanel);
          equipPanel.countItems();

          bottomBar.clear();
          bottomBar.setMessages(uiTexts[34], Theme.WHITE);
        }
      }
    }
    else if (cursor == equipPanel)
    {
      if (option == 1)
      {
        int roleId = equipPanel.selectedId();

        // Choosing the player's own comboCount is ignored, so the panel stays open.
        if (roleId != Player.instance.comboCount)
          promptSell(1, roleId, equipPanel.selectedName());
      }
      else if (option == 5)
      {
        destroyChild(equipPanel);
        equipPanel = null;

        bottomBar.clear();
        bottomBar.setMessages(uiTexts[32], Theme.WHITE);
      }
    }
    else if (cursor == itemPanel)
    {
      int selected = itemPanel.getSelectedIndex();

      if (option == 2)
      {
        // Remaining points are the player's points minus the highlighted price. With 1000 points
        // and a cost of 800 + 50 it shows 150 in white. With a cost of 1200 it shows -200 in the
        // warning color. With no valid selection the full points are shown.
        int remaining = PlayerData.instance.getPoints();

        if ((selected >= 0) && (selected < shopItemTotal))
        {
          ItemDef def = shopItems[selected].def;

          if (!ItemUtil.isEquipment(def) && !canBuy(def))
            Screen2.current().showNotice(1, "");
          else
            Screen2.current().showNotice(1, uiTexts[6][8]);

          remaining -= itemCosts[selected] + itemLevels[selected];
        }

        statLabel2.setText(String.valueOf(remaining));

        if (remaining >= 0)
          statLabel2.setTextColor(-1);
        else
          statLabel2.setTextColor(-3205597);
      }

      if (selected >= 0)
      {
        if (option == 1)
        {
          int cursorIndex = itemPanel.getCursorIndex();

          // After the name substitution the lines are split again. The first two form the title,
          // the next two are the captions of the points rows, and the fifth is the closing text.
          String title = uiTexts[22][0] + "<br>" + (TextUtil.isJapaneseLocale() ? "XX" : "") + uiTexts[22][1] + "<br>" + uiTexts[22][2] + "<br>" + uiTexts[22][3] + "<br>" + uiTexts[22][4];

          title = ArrayUtil.replace(title, "XX", itemLabels[cursorIndex]);

          String[] lines = TextUtil.splitString(title, "<br>");

          title = lines[0] + lines[1];

          ItemSlot itemSlot = new ItemSlot(shopItems[cursorIndex], TextUtil.scaleX(120), TextUtil.scaleX(12));
          itemSlot.active3 = false;
          itemSlot.showCount = false;
          itemSlot.showPrimary = false;

          LinearLayout2 costRow = new LinearLayout2(new Object[] { itemSlot, shopItems[cursorIndex].getCount() + uiTexts[39][0] }, null);

          TextLabel priceLabel = new TextLabel(formatNumber(itemCosts[cursorIndex] + itemLevels[cursorIndex]) + " " + uiTexts[6][6]);

          if (PlayerData.instance.getPoints() < itemCosts[cursorIndex] + itemLevels[cursorIndex])
            priceLabel.setTextColor(-3205597);

          ItemDef def = shopItems[cursorIndex].def;

          // Saved here because the dialog-9 confirmation checks it after the dialog is gone.
          canAfford = isUsable(def);

          Component info = null;

          if ((def instanceof EquipItem))
          {
            // Kind 6 EquipItems get no info block; other EquipItems get unit info.
            info = KindTable.kindOf(def) == 6 ? null : UiBuilder.buildUnitInfo((EquipItem)def);
          }
          else if ((def instanceof Equipment))
          {
            info = UiBuilder.buildHeroInfo((Equipment)def);
          }
          else if ((def instanceof ItemSlot3))
          {
            ItemSlot3 slotDef = (ItemSlot3)def;
            if (slotDef.slot >= 0)
            {
              // A negative stack index falls back to the definition's slot.
              String msg = ArrayUtil.replace(MessageLog.getMessage(465), "$1", shopItems[cursorIndex].index < 0 ? slotDef.slot : shopItems[cursorIndex].index);
              info = new TextLabel(msg);
            }
          }

          LinearLayout2 pointsRow = new LinearLayout2(new Object[] { lines[2], statLabel1, uiTexts[6][6] }, null);

          LinearLayout2 remainingRow = new LinearLayout2(new Object[] { lines[3], statLabel2, uiTexts[6][6] }, null);

          Object[] rows = { title, frame, costRow, priceLabel, info, frame, pointsRow, remainingRow, frame, lines[4] };

          int[] gaps = { TextUtil.scaleX(4), TextUtil.scaleX(6), TextUtil.scaleX(2), TextUtil.scaleX(16), TextUtil.scaleX(2), TextUtil.scaleX(4), TextUtil.scaleX(1), TextUtil.scaleX(2), TextUtil.scaleX(6), TextUtil.scaleX(6) };

          messageDialog = makeDialog(2, 9, new LinearLayout2(rows, gaps, 1, 1));

          messageDialog.cancelable = true;
          messageDialog.scrollable = true;

          // Saved last so that requestPurchase and the dialog-9 handlers work on the same listing
          // shown here.
          selectedItem = cursorIndex;
        }
        else if ((option == 9) && (selected < shopItemTotal))
        {
          selectItem(shopItems[selected]);
        }
      }

      // page flip, wrapping around at both ends
      if ((!buyPending) && (option == 12) && (index != 0))
      {
        // Flips wrap in both directions. From page 0 of 3, index -1 gives -1 and wraps to 2. From
        // page 2, +1 gives 3 and wraps to 0. buyPending blocks a flip while a page request is
        // still waiting.
        int page = pageIndex + index;

        if ((index < 0) && (page < 0))
          page = pageCount - 1;

        if ((index > 0) && (page >= pageCount))
          page = 0;

        if ((page != pageIndex) && (pageCount > 0))
        {
          pageIndex = page;
          moveToFront(page);

          SoundManager.instance.play("se_cursor2");
        }
      }
    }
    else if (cursor == messageDialog)
    {
      if (option == 1)
      {
        // Closing the withdrawal result (dialog 4) reopens the same slot, which now shows as
        // unfilled.
        if (messageDialog.delay == 4)
        {
          selectSlot(selectedSlot);
        }
        else if (messageDialog.delay == 7)
        {
          // Confirming the listing hides every step of the flow and sends one entry. Count, slot
          // and category are sent as bytes, with the slot 1-based. For equipable items the stack
          // with id 17005 is attached as current.
          if (messageDialog.getCursorIndex() == 0)
          {
            if (equipPanel != null)
              equipPanel.hide();

            middleButton.hide();
            rightButton.hide();
            leftButton.hide();

            confirmDialog.hide();
            inventoryList.hide();

            equipPending = true;
            showBusy();

            shopState.setCurrent(isEquipable(pendingItem) ? PlayerData.instance.container.findById(17005) : null);
            shopState.restoreBatch(1, new long[] { pendingItem.uid }, new byte[] { (byte)pendingQuantity }, new byte[] { (byte)(selectedSlot + 1) }, new int[] { quantityValue }, new String[] { "" }, new byte[] { (byte)pendingCategory }, new int[] { pendingSlot });
          }
          else if (bottomBar.isHidden())
          {
            bottomBar.show();
          }
        }
        else if (messageDialog.delay == 9)
        {
          if (messageDialog.getCursorIndex() == 0)
          {
            // Points are checked again at confirm time, because they may have changed since the
            // dialog opened. Only then does the usable check route to warning 11.
            if (PlayerData.instance.getPoints() < itemCosts[selectedItem] + itemLevels[selectedItem])
              messageDialog = makeDialog(0, 0, uiTexts[24][0]);
            else if (!canAfford)
              messageDialog = makeDialog(2, 11, uiTexts[25]);
            else
              requestPurchase();
          }
        }
        else if (messageDialog.delay == 11)
        {
          if (messageDialog.getCursorIndex() == 0)
            requestPurchase();
        }
      }
      else if (option == 9)
      {
        if ((cursor == messageDialog) && (messageDialog.delay == 9))
        {
          selectItem(shopItems[selectedItem]);
        }
      }
      else if (option == 5)
      {
        // Close dispatch by dialog id: 1 logs out, 2 hides the screen, 3 shows the next result, 5
        // repeats the submit, 12 either retries with the voucher on cursor 0 or hides, 13 opens
        // warning 14, 14 picks the stack on cursor 0, and 15 withdraws on cursor 0.
        int dialogId = messageDialog.delay;

        if (dialogId == 1)
          Database.logout();
        else if (dialogId == 2)
          hide();
        else if (dialogId == 3)
          showNextResult();
        else if (dialogId == 5)
          startRepair(false);
        else if (dialogId == 12)
        {
          if (messageDialog.getCursorIndex() == 0)
            startRepair(true);
          else
            hide();
        }
        else if (dialogId == 13)
        {
          messageDialog = makeDialog(2, 14, uiTexts[53]);
          messageDialog.setDimBackground(true);
        }
        else if (dialogId == 14)
        {
          // ignoreClose is set back to true whichever button closed dialog 14, undoing the false
          // set when warning 13 opened.
          inventoryList.ignoreClose = true;

          if (messageDialog.getCursorIndex() == 0)
            selectAllOfItem();
        }
        else if ((dialogId == 15) && (messageDialog.getCursorIndex() == 0))
        {
          requestWithdraw();
        }
      }
      else if ((option == 4) && (messageDialog.delay == 7) && (bottomBar.isHidden()))
      {
        bottomBar.show();
      }

    }
    else if (cursor == submenuExtra)
    {
      if (option == 1)
      {
        // The filter value is 1-based, so the first entry sends 1. It matches the 1 sent directly
        // when a nonzero mode skips this menu.
        menuChoice = (submenuExtra.getCursorIndex() + 1);
        moveToFront(0);
      }
      else if (option == 4)
      {
        bottomBar.clear();
        bottomBar.setMessages(uiTexts[15], Theme.WHITE);
      }
    }
    else if (cursor == actionMenu)
    {
      if (option == 1)
      {
        int choice = menuActionCodes[actionMenu.getCursorIndex()];
        int submenu = menuSubCodes[actionMenu.getCursorIndex()];

        // The chosen label is shown in the item panel header as the active category.
        goldLabel.setText((String)actionMenu.getCursorItem());

        if (submenu < 1)
        {
          if (choice < 1000)
          {
            // Codes 35, 36 and 37 fold onto 32, 33 and 34. For example, cursor index 2 holds 35
            // with sub code 0, so actionCode becomes 32.
            if (choice == 35) choice = 32;
            else if (choice == 36) choice = 33;
            else if (choice == 37) choice = 34;

            actionCode = choice;

            subChoice = 0;
          }
          else
          {
            // Codes of 1000 or more clear actionCode and carry their offset in subChoice. For
            // example, cursor index 9 holds 1003, which gives subChoice 3.
            actionCode = 0;

            subChoice = (choice - 1000);
          }

          submenuExtra.show();

          bottomBar.clear();
          bottomBar.setMessages(uiTexts[26], Theme.WHITE);
        }
        else
        {
          submenuLists[(submenu - 1)].show();
        }
      }
    }
    else if (option == 1)
    {
      for (int i = 0; i < submenuLists.length; ++i)
      {
        if (cursor == submenuLists[i])
        {
          // Codes 38 and 39 fold onto 35 and 32. For example, the fourth list at cursor 1 holds
          // 39, so actionCode becomes 32.
          actionCode = submenuCodes[i][submenuLists[i].getCursorIndex()];

          if (actionCode == 38)
            actionCode = 35;
          else if (actionCode == 39)
            actionCode = 32;

          subChoice = 0;

          submenuExtra.show();

          bottomBar.clear();
          bottomBar.setMessages(uiTexts[26], Theme.WHITE);

          break;
        }
      }
    }
  }

  /**
   * Marks enterPending and shows the busy dialog, so no request is sent until draw sees the player
   * data ready. A nonzero mode unpauses the world, and hide pauses it again.
   */
  @Override
  public void show()
  {
    super.show();

    enterPending = true;
    showBusy();

    if (menu != 0)
      WorldScreen.instance.setPaused(false);
  }

  @Override
  protected void draw(Graphics g)
  {
    if (enterPending)
    {
      if (PlayerData.instance.isClear())
      {
        enterPending = false;

        SceneManager.instance.push(SceneMode.SHOP);

        // When a limit is set that differs from comboCount, submitPending is set without sending
        // anything. The reply check then handles the current shopState status as soon as
        // shopState.pending is null and helper is idle.
        if ((shopState.getLimit() != 0) && (shopState.getLimit() != Player.instance.comboCount))
          submitPending = true;
        else
          startRepair(false);
      }
    }
    else
    {
      boolean replyOk = false;
      boolean replyArrived = false;

      // a reply arrived for one of the pending requests
      if ((!errorShown) && (shopState.pending == null) && (!helper.busy) && ((submitPending) || (cancelPending) || (usePending) || (equipPending) || (buyPending) || (upgradePending) || (pendingAction != 0)))
      {
        replyArrived = true;
        // A status that is nonzero and below 200, including a negative one, counts as failure.
        // Zero and 200 or more go to the branches, which test specific codes such as 210.
        replyOk = !((shopState.status != 0) && (shopState.status < 200));
      }

      if (replyArrived)
      {
        if ((busyDialog != null) && (!busyDialog.isHidden()))
          busyDialog.hide();

        if (replyOk)
        {
          // The action is copied before clearing, because pendingAction is part of the reply
          // condition. Leaving it set would make the next call handle the same reply again.
          int action = pendingAction;
          pendingAction = 0;

          if (submitPending)
          {
            submitPending = false;

            if (shopState.status == 210)
            {
              messageDialog = makeDialog(0, 2, uiTexts[11]);
            }
            else if (shopState.status == 213)
            {
              String[] msg = ArrayUtil.replaceTokens(uiTexts[52], new String[] { "$1", String.valueOf(999999999) });

              messageDialog = makeDialog(2, 12, msg);
            }
            else
            {
              // Starts at -1 so the first showNextResult lands on index 0.
              currentItem = -1;

              loadResults();

              if (itemCount > 0)
                showNextResult();
              else
                mainMenu.show();
            }
          }
          else if (cancelPending)
          {
            cancelPending = false;

            if ((shopState.status == 211) || (shopState.status == 212))
            {
              messageDialog = makeDialog(0, 2, MessageLog.getMessage(458));
            }
            else if (shopState.status == 210)
            {
              messageDialog = makeDialog(0, 2, uiTexts[11]);
            }
            else
            {
              loadSlots();
              selectSlot(0);
            }
          }
          else if (usePending)
          {
            usePending = false;

            if (shopState.status == 0)
            {
              LinearLayout2 layout = buildItemRow(slotItems[selectedSlot], slotItems[selectedSlot].getCount(), slotTypes[selectedSlot], slotFlags[selectedSlot], slotNames[selectedSlot], null, uiTexts[12]);

              messageDialog = makeDialog(0, 4, layout);
              slotFilled[selectedSlot] = false;
            }
            else if (shopState.status == 200)
            {
              mainMenu.enabled = false;

              messageDialog = makeDialog(0, 5, uiTexts[13]);
            }
            else
            {
              // A status other than 0 or 200 here is treated as a failure and falls through to the
              // error dialog below.
              replyOk = false;
            }
          }
          else if (equipPending)
          {
            equipPending = false;

            messageDialog = makeDialog(0, 2, uiTexts[14]);
          }
          else if (buyPending)
          {
            buyPending = false;

            if ((shopState.status == 211) || (shopState.status == 212))
            {
              messageDialog = makeDialog(0, 2, MessageLog.getMessage(458));
            }
            else if (shopState.status == 210)
            {
              messageDialog = makeDialog(0, 2, uiTexts[11]);
            }
            else
            {
              loadPage();

              // Only the first successful page reveals the panel, fills the points and bag labels
              // and hides the category menus. Later page flips only refresh the rows.
              if (itemPanel.isHidden())
              {
                statLabel1.setText(String.valueOf(PlayerData.instance.getPoints()));

                ItemBag payload = PlayerData.instance.container;
                statLabel3.setText(payload.size() + "/" + payload.capacity);

                itemPanel.show();
                refreshMenus();
              }

              if (bottomBar.isHidden())
                bottomBar.show();

              bottomBar.clear();
              bottomBar.setMessages(uiTexts[15], Theme.WHITE);
            }
          }
          else if (upgradePending)
          {
            upgradePending = false;

            if (shopState.status == 0)
            {
              itemPanel.hide();
              bottomBar.reset();

              ItemSlot itemSlot = new ItemSlot(shopItems[selectedItem], TextUtil.scaleX(120), TextUtil.scaleX(12));
              itemSlot.active3 = false;
              itemSlot.showCount = false;
              itemSlot.showPrimary = false;

              LinearLayout2 itemRow = new LinearLayout2(new Object[] { itemSlot, shopItems[selectedItem].getCount() + uiTexts[61][0] }, null);

              LinearLayout2 layout = new LinearLayout2(new Object[] { itemRow, uiTexts[61][1] }, null, 1, 1);

              messageDialog = makeDialog(0, 2, layout);
            }
            else if ((shopState.status == 200) || (shopState.status == 201))
            {
              messageDialog = makeDialog(0, 0, uiTexts[17]);
            }
            else if (shopState.status == 221)
            {
              messageDialog = makeDialog(0, 0, uiTexts[47]);
            }
            else
            {
              replyOk = false;
            }
          }
          else if (action == 7)
          {
            if (shopState.status == 220)
            {
              messageDialog = makeDialog(0, 0, uiTexts[46]);
            }
            else if (shopState.status == 222)
            {
              messageDialog = makeDialog(0, 0, uiTexts[48]);
            }
            else if (shopState.status == 223)
            {
              messageDialog = makeDialog(0, 0, uiTexts[49]);
            }
            else if (shopState.status == 225)
            {
              messageDialog = makeDialog(0, 0, uiTexts[51]);
            }
            else
            {
              refreshCostLabel(1);
            }
          }
          else if (action == 8)
          {
            if (shopState.status == 224)
            {
              messageDialog = makeDialog(0, 0, uiTexts[50]);
            }
            else if (shopState.status == 225)
            {
              messageDialog = makeDialog(0, 0, uiTexts[51]);
            }
            else
            {
              refreshCostLabel(2);
            }
          }
          else if (action == 9)
          {
            // The save requested by selectItem has finished, so helper.buffer now holds the data
            // buyItem applies.
            buyItem(pendingTarget);
          }
          pendingAction = 0;
        }

        if (!replyOk)
        {
          // The error dialog uses id 1, whose closing logs out, and errorShown stops any further
          // reply handling.
          errorShown = true;

          String[] str = new String[] { uiTexts[18][0], uiTexts[18][1] };
          messageDialog = makeDialog(0, 1, str);
        }
      }
    }

    // Reply handling runs before the children draw, so dialogs created above appear in the same
    // call.
    super.draw(g);
  }

  /**
   * Besides drawing children, this polls the player chooser for closing, draws pulsing side arrows
   * while a slot dialog with several slots is open, and draws the grid or model for the detail
   * popup once it has finished its transition.
   */
  @Override
  public void render(Graphics g)
  {
    super.render(g);

    if ((loadingDialog != null) && (loadingDialog.getChildCount() == 0))
    {
      // No open window left means the dialog has closed. A selectedId of 0 means nobody was picked.
      if (loadingDialog.selectedId != 0)
        promptSell(1, loadingDialog.selectedId, loadingDialog.selectedName);

      removeChild(loadingDialog);
      loadingDialog = null;

      bottomBar.clear();
      bottomBar.setMessages(uiTexts[32], Theme.WHITE);
    }

    if ((slotMenu != null) && (!slotMenu.isHidden()) && (slotCount > 1))
    {
      // The pulse cycles through five steps: animTick % 5 gives 0, 36, 72, 108 and 144 degrees,
      // and 4 * sin truncated and negated gives 0, -2, -3, -3 and -2.
      int pulse = -(int)(MathUtil.sinDegrees(animTick % 5 * 180 / 5) * 4.0F);

      g.setFlip(1);
      // pulse is zero or negative, so subtracting it moves the left arrow rightward.
      UiImages.drawBorder(g, TextUtil.scaleX(4) - TextUtil.scaleX(pulse), Screen2.height() / 2 - TextUtil.scaleX(6));

      g.setFlip(0);
      int rightX = Screen2.width() - TextUtil.scaleX(4) - TextUtil.scaleX(16);
      // Adding the non-positive pulse moves the right arrow leftward, mirroring the left arrow's
      // motion.
      UiImages.drawBorder(g, TextUtil.scaleX(pulse) + rightX, Screen2.height() / 2 - TextUtil.scaleX(6));

      ++animTick;
    }

    if ((detailPopup != null) && (detailPopup.active) && (detailPopup.getTransition() == 0))
      if (detailPopup.delay == 16)
      {
        int[] values = new int[9];
        int gridX = detailPopup.getWidth() / 2 - TextUtil.scaleX(160) / 2;
        int gridY = detailPopup.getHeight() - TextUtil.scaleX(40);

        // The nine slotGraphic values measured in selectItem are drawn against an all-zero values
        // array, faded with the popup.
        BurstRenderer.drawGrid3x3(values, slotGraphic, null, false, gridX, gridY, uiSprites[7], g, detailPopup.fadeAlpha(200));

        g.setTranslation(0, 0);
      }
      else if (detailPopup.delay == 17)
      {
        BurstRenderer.drawModelView(Player.instance, Player.instance.resolveName("Equipment"), 0, 0, Screen2.width(), Screen2.height(), 1.0F, 4.0F, 0.0F, 0.0F, 0.0F, wheelAngle, g);
      }
  }

  /**
   * Handles two inputs before the children. A cursor delta on an open multi-slot dialog cycles
   * slots with wraparound, so from slot 0 of 3 a delta of -1 goes to 2. While the model preview is
   * active, it takes cancel and the wheel itself, and children get no input.
   */
  @Override
  public void activate()
  {
    int delta = InputState.instance.getCursorDelta();

    if ((delta != 0) && (slotMenu != null) && (getDeepestSelected() == slotMenu) && (!slotMenu.isHidden()) && (slotMenu.getTransition() == 0) && (slotCount > 1))
    {
      selectedSlot = delta + selectedSlot;

      if (selectedSlot < 0)
        selectedSlot = (slotCount - 1);
      else if (selectedSlot >= slotCount)
        selectedSlot = 0;

      slotMenu.hide();
      selectSlot(selectedSlot);

      SoundManager.instance.play("se_cursor2");
    }

    if ((detailPopup != null) && (detailPopup.active) && (detailPopup.getTransition() == 0) && (detailPopup.delay == 17))
    {
      if (InputState.instance.isCancel())
      {
        // Recalculating stats undoes the preview effects applied in buyItem before the popup is
        // hidden.
        BattleUtils.recalcStats(Player.instance);

        detailPopup.hide();
        Screen2.current().showNotice(1, uiTexts[6][8]);

        SoundManager.instance.play("se_cancel2");
      }
      else if (InputState.instance.getWheelDelta() != 0)
      {
        // Each wheel step turns by frameMs * 8 / 100 degrees in integer math. A frameMs of 33
        // gives 2 degrees per step. The angle is then brought back into 0..359.
        wheelAngle += InputState.instance.getWheelDelta() * (GameLoop.frameMs * 8 / 100);

        if (wheelAngle < 0)
          wheelAngle += 360;

        wheelAngle %= 360;
      }
    }
    else
    {
      super.activate();
    }
  }

  /**
   * Releases only what the constructor loaded: icon set 5 only when this screen owns it, plus sets
   * 20 and 13 and the tiles. The item panel and detail popup are disposed explicitly.
   */
  @Override
  public void dispose()
  {
    super.dispose();

    if (ownsMusic)
      UiImages.unloadIconSet(5);

    UiImages.unloadIconSet(20);
    UiImages.unloadIconSet(13);

    SpriteCache.unloadTiles();

    itemPanel.dispose();

    if (detailPopup != null)
      detailPopup.dispose();

    GameLoop.runGc();
  }

  /**
   * Pops the SHOP scene mode pushed in draw and flushes player data before hiding. A nonzero mode
   * also sends event 5 and pauses the world that show unpaused.
   */
  @Override
  public void hide()
  {
    SceneManager.instance.pop(SceneMode.SHOP);
    PlayerData.instance.flush();

    super.hide();

    if (menu != 0)
    {
      sendEvent(5, 0);
      WorldScreen.instance.setPaused(true);
    }
  }
}
