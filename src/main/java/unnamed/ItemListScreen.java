/*
 * Paged purchase list. A loading dialog is shown while ItemListing fetches a page or runs a
 * purchase, and paint checks each frame whether that request field has become null, then rebuilds
 * the rows or shows an error. awaitingRefresh tracks a list request and showingDetail a purchase,
 * and paint uses them to decide which result to read. Paint does not check until event 6 has set
 * loaded, and closing syncs the player's inventory.
 */
package unnamed;

public class ItemListScreen
  extends UiContainer implements UiListener
{

  /**
   * Widths are multiples of the font's character width: 36 for a row, 18 for the icon cell, 6 for
   * the quantity text and 10 for the second text line.
   */
  private static final int ROW_WIDTH = UiStyle.charWidth() * 18 * 2;
  private static final int SMALL_ROW_WIDTH = UiStyle.charWidth() * 9 * 2;
  private static final int NAME_WIDTH = UiStyle.charWidth() * 6;
  private static final int COUNT_WIDTH = UiStyle.charWidth() * 10;
  public static boolean enabled2 = true;
  private String labels[][];
  private ItemListing itemList;
  private Label countText;
  private UiDialog actionBox;
  private UiDialog messageBox;
  private final int padding = UiUtil.scale(14);
  private boolean awaitingRefresh = false;
  private boolean showingDetail = false;
  private String pendingName;
  private int itemCount2;
  private int currentPage;
  private boolean loaded;

  public ItemListScreen()
  {
    itemList = null;
    labels = StringTable.getStrings(19);
    ScrollBar scrollBar = new ScrollBar(padding + UiUtil.scale(2), padding);
    countText = new Label("", ROW_WIDTH, UiStyle.font.height());
    countText.align = 96;
    setupList(8, ROW_WIDTH, scrollBar, null, 2);
    setHeaderItems(new Object[]
    {
      countText
    });
    setListener((UiListener) this);
    // The frame extends left and top by the padding through negative insets, and the third and
    // fourth scroll bar bounds give the right and bottom insets.
    footerHeight = padding + UiUtil.scale(2);
    int bounds[] = scrollBar.getBounds();
    insetRight = bounds[2];
    insetBottom = bounds[3];
    insetLeft = -padding;
    insetTop = -padding;
    // The catalog must be loaded before ItemListing is built.
    ItemCatalog.ensureLoaded();
    itemList = new ItemListing();
    modal = true;
    applyLayout();
    // Only in fullscreen: a navigator gets two slots, one near the right edge above the list and
    // one below the footer; slots 2 and 3 are flagged false and get no position.
    if (ViewHandler.instance.fullscreen)
    {
      int positions[][] = new int[4][];
      int pos1x = UiUtil.scale(28);
      int pos1y = UiUtil.scale(2);
      int panelx = width - pos1x - pos1y;
      int pnely = insetTop - UiUtil.scale(2) - pos1y - pos1x;
      positions[0] = (new int[]
      {
        panelx, pnely
      });
      pnely = pos1y + (height + footerHeight + listView.getHeight());
      positions[1] = (new int[]
      {
        panelx, pnely
      });
      setNavigator(ViewHandler.instance.resolve(new boolean[]
      {
        true, true, false, false
      }, positions, 0, this));
      hasNavigator = true;
    }
  }

  /**
   * Rebuilds the rows from the current page of ItemListing. The cursor keeps its index if the page
   * is unchanged and starts at 0 otherwise, then the page counter and the paging flag are updated.
   */
  private void rebuildList()
  {
    boolean itemsAvailable = true;
    int selection = getCursorIndex();
    if (currentPage != itemList.page)
    {
      selection = 0;
    }
    clearItems();
    itemCount2 = itemList.pageCount;
    currentPage = itemList.page;
    String str = "";
    if (itemList.count > 0)
    {
      for (int i = 0; i < itemList.count; i++)
      {
        ItemIcon icon = new ItemIcon(itemList.itemIds[i], SMALL_ROW_WIDTH, UiUtil.scale(12), itemList.quantities[i], true);
        icon.highlightable = false;
        icon.framed = false;
        int cct = itemList.quantities[i];
        // On number-first languages XX is put before both label lines, so the number is printed
        // first; the joined text is split at <br> into the quantity line and the price line.
        String langs[] = UiUtil.split(TextFormat.replaceAll((new StringBuilder()).append(!UiUtil.isNumberFirst() ? "" : "XX").append(labels[1][0]).append("<br>").append(!UiUtil.isNumberFirst() ? "" : "XX").append(labels[1][1]).toString(), new String[]
        {
          "XX", String.valueOf(cct), "XX", String.valueOf(itemList.prices[i])
        }), "<br>");
        // A quantity of 1 shows only the × sign instead of the quantity line.
        str = cct > 1 ? langs[0] : "\u00d7";
        Label nameLabel = new Label(str, NAME_WIDTH, UiStyle.font.height());
        nameLabel.align = 4;
        Label priceLabel = new Label(langs[1], COUNT_WIDTH, UiStyle.font.height());
        priceLabel.align = 4;
        RowView row = new RowView(new Object[]
        {
          icon, nameLabel, priceLabel
        }, null);
        addItem((Object) row);
      }

      // Clamping keeps the cursor on a real row after the page shrinks, e.g. cursor 4 with 4 rows
      // left becomes 3.
      int itemCount = getItemCount();
      if (selection < 0)
      {
        selection = 0;
      } else if (selection >= itemCount)
      {
        selection = itemCount - 1;
      }
      setSelectedIndex(selection);
    } else if (currentPage == 0)
    {
      setDescription((String) null);
      messageBox = showDialog(2, labels[2]);
    }
    // The counter is 1-based: page index 2 of 5 shows "3/5", and no pages shows "0/0".
    int shownPage = currentPage + 1;
    shownPage = itemCount2 <= 0 ? 0 : shownPage;
    countText.setText((new StringBuilder()).append(shownPage).append("/").append(itemCount2).toString());
    pageable = itemCount2 <= 1 ? false : itemsAvailable;
  }

  private UiDialog showDialog(int type, Object message)
  {
    return Dialogs.create(0, type, message, this, this);
  }

  /**
   * The dialog is persistent; paint closes it when the request ends.
   */
  private void showLoading()
  {
    actionBox = showDialog(0, labels[0][0]);
    actionBox.persistent = true;
  }

  @Override
  public void onUiEvent(UiComponent source, int type, int value)
  {
    if (source == this)
    {
      if (type == 1)
      {
        if (getSelectedIndex() >= 0)
        {
          int index = getSelectedIndex();
          if (index >= 0)
          {
            // A purchase starts only if the container can take one more of that item. The name is
            // kept for the success message.
            if (PlayerData.instance.container.canAdd(itemList.itemIds[index], 1))
            {
              pendingName = itemList.names[index];
              showingDetail = true;
              showLoading();
              itemList.purchase(itemList.entryIds[index]);
            } else
            {
              messageBox = showDialog(2, labels[4]);
            }
          }
        }
      } else if (type == 2)
      {
        // The description comes from the selected row's item options, or is cleared when the list
        // is empty.
        String s = null;
        if (getItemCount() > 0)
        {
          RowView row = (RowView) getSelectedItem();
          ItemIcon icon = (ItemIcon) row.getChild(0);
          s = icon.getItem().options;
        }
        setDescription(s);
      } else if (type == 4)
      {
        PlayerState.instance.syncInventory();
        close();
      } else if (type == 6)
      {
        loaded = true;
      } else if ((!awaitingRefresh) && (type == 12) && (value != 0))
      {
        int page = currentPage;
        if (value < 0)
        {
          if (page > 0)
          {
            page--;
          } else
          {
            page = itemCount2 - 1;
          }
        } else if (value > 0)
        {
          if (page < itemCount2 - 1)
          {
            page++;
          } else
          {
            page = 0;
          }
        }
        if (page != currentPage)
        {
          awaitingRefresh = true;
          showLoading();
          itemList.requestPage(page);
        }
      }
    }
    if ((source == messageBox) && (type == 5))
    {
      // Tag 1 restarts the app, tag 2 syncs inventory and closes the screen, and other tags only
      // dismiss the dialog.
      if (messageBox.tag == 1)
      {
        App.restart();
      } else if (messageBox.tag == 2)
      {
        PlayerState.instance.syncInventory();
        close();
      }
    }
  }

  @Override
  public void open()
  {
    super.open();
    // awaitingRefresh blocks paging until the first list arrives.
    awaitingRefresh = true;
    showLoading();
    itemList.requestList();
  }

  @Override
  protected void paint(Graphics g)
  {
    if (loaded && itemList != null)
    {
      int success = 0;
      boolean finished = false;
      // A finished list request is checked before a finished purchase, so at most one result is
      // handled per frame; a result of 0 counts as success.
      if ((awaitingRefresh) && (itemList.listRequest == null))
      {
        success = itemList.listResult == 0 ? 1 : 0;
        finished = true;
      } else if ((showingDetail) && (itemList.purchaseRequest == null))
      {
        success = itemList.purchaseResult == 0 ? 1 : 0;
        finished = true;
      }
      if (finished)
      {
        actionBox.close();
        if (success != 0)
        {
          rebuildList();
          if (showingDetail)
          {
            showingDetail = false;
            String langs[] = UiUtil.split(TextFormat.replaceText((new StringBuilder()).append(UiUtil.isNumberFirst() ? "XX" : "").append(labels[3][0]).append("<br>").append(labels[3][1]).toString(), "XX", pendingName), "<br>");
            messageBox = showDialog(0, new String[]
            {
              langs[0], langs[1]
            });
          } else
          {
            // awaitingRefresh is cleared here after a successful list load.
            awaitingRefresh = false;
          }
        } else
        {
          // On failure both flags are cleared so new requests can start; debug builds add
          // listResult to the text.
          awaitingRefresh = false;
          showingDetail = false;
          String s1 = labels[5][0];
          messageBox = showDialog(1, new String[]
          {
            Debug.enabled ? s1 + "ERR_CODE=" + itemList.listResult : s1, labels[5][1]
          });
        }
      }
    }
    super.paint(g);
    PlayerData inventory = PlayerData.instance;
    int x = originX + UiUtil.scale(2);
    // Money is drawn just below the panel, after the list.
    int y = originY + height;
    MoneyRenderer.draw(inventory, x, UiUtil.scale(1) + y, g);
  }
}
