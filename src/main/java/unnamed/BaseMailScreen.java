/*
 * Builds a tab-bar menu screen and opens one sub-dialog for each tab index. Every child dialog
 * reports back through onChange. show builds the tab bar and loads icon set 5 when no tab bar
 * exists, and releaseResources removes the bar and unloads the set again. Each dialog field is set
 * when its dialog opens. All of them except submitDialog are cleared when that child reports event
 * 5. Subclasses change which dialogs open, and what the header options do, by overriding
 * createOptionDialog, createItemView, createHeader, moveToFront and buildTabs.
 */
package unnamed;

public class BaseMailScreen extends ComponentContainer implements CursorListener {
   /**
    * Global switch for the second header option: it picks which screen that option opens and which
    * enable flag decides whether its label is greyed out.
    */
   public static boolean useNetwork = false;
   public ToolBar tabBar;
   protected SelectionList headerPanel;
   protected Bitmap2 tabSkin;
   private MainMenuScreen copyDialog;
   private CraftScreen deleteDialog;
   private ItemMenu sendDialog;
   private ItemListScreen sizeDialog;
   private PostMenuScreen postMenuDialog;
   private OptionsMenu attachDialog;
   private MenuScreen itemView;
   private MiniMapWidget settingsDialog;
   private ScrollBar listData;
   private Bitmap2 iconSkin;
   private ChoiceWindow submitDialog;
   private GameLoop game;
   private WorldScreen session;
   /**
    * Rows are used by index: row 0 holds status-line texts, row 1 the tab labels, row 2 the option
    * labels, row 3 the option strings and row 4 the logout confirmation line.
    */
   protected String[][] texts;
   private String[] labels;
   /**
    * options and optionItems are parallel arrays of equal length, and ExtendedMailScreen grows
    * both together.
    */
   protected String[] options;
   protected TextLabel[] optionItems;

   public BaseMailScreen(GameLoop game, WorldScreen session) {
      this.submitDialog = null;
      this.game = game;
      this.session = session;
      this.texts = ViewStrings.getStrings(16);
      this.labels = this.texts[1];
      // Each entry picks a column of rows 2 and 3, so with {0, 1} option i takes column i of both
      // rows.
      int[] indices = new int[]{0, 1};
      this.options = new String[indices.length];
      this.optionItems = new TextLabel[indices.length];

      for(int i = 0; i < indices.length; ++i) {
         int slot = indices[i];
         this.options[i] = this.texts[3][slot];
         this.optionItems[i] = new TextLabel(this.texts[2][slot]);
      }

   }

   /**
    * x is fixed at scaleX(1). y centres the dialog vertically and then shifts it by y: with a
    * screen height of 320 and a dialog height of 200, y becomes 60 + y.
    */
   public static final void centerDialogAt(SelectionList dialog, int y) {
      dialog.setPosition(TextUtil.scaleX(1), (Screen2.getHeight() - dialog.getHeight()) / 2 + y);
   }

   /**
    * The listener must be registered before show so that the dialog's close event (5) reaches
    * onChange, where the child is destroyed and its field cleared.
    */
   private void showDialog(SelectionList dialog, int y) {
      centerDialogAt(dialog, y);
      dialog.addListener(this);
      this.addChild(dialog);
      dialog.show();
   }

   protected MainMenuScreen createOptionDialog(GameLoop gameLoop, ScrollBar scrollBar, Border tab) {
      return new MainMenuScreen(gameLoop, scrollBar, tab);
   }

   protected MenuScreen createItemView(Border tab) {
      return new MenuScreen(tab);
   }

   /**
    * The action is chosen by comparing the chosen label's text with the row-2 labels, not by
    * position, so it still works when a subclass appends options. The second label opens
    * PostMenuScreen when useNetwork and its flag are set, or ItemListScreen when useNetwork is off
    * and its flag is set. Otherwise it does nothing.
    */
   protected void moveToFront(int index) {
      if (this.optionItems[index].getText().equals(this.texts[2][0])) {
         this.sendDialog = GameLoop.getModuleCache().createBattlePanel(0, PlayerData.instance.container, this.game);
         this.showDialog(this.sendDialog, TextUtil.scaleX(-8));
      } else if (this.optionItems[index].getText().equals(this.texts[2][1])) {
         if (useNetwork) {
            if (PostMenuScreen.enabled3) {
               this.postMenuDialog = new PostMenuScreen(0);
               boolean compact = GameLoop.instance.getLogger().isDisabled();
               PostMenuScreen dialog = this.postMenuDialog;
               // Subtracting half the screen height cancels the centring done in centerDialogAt,
               // leaving y = -dialogHeight/2 + anchor. The dialog's middle therefore lands near
               // scaleX(114) or scaleX(153) from the top: with H=320 and h=100, y = 110 + anchor -
               // 160.
               int offset = -Screen2.getHeight() / 2;
               this.showDialog(dialog, TextUtil.scaleX(compact ? 114 : 153) + offset);
            }
         } else if (ItemListScreen.enabled2) {
            this.sizeDialog = new ItemListScreen();
            this.showDialog(this.sizeDialog, TextUtil.scaleX(-8));
            this.sizeDialog.open();
         }
      }

   }

   /**
    * Tab-bar events: 4 hides the screen, 5 passes the close on to listeners and frees resources,
    * and 1 opens the dialog for tab index 0 to 6. Events from other sources: a first-choice
    * confirmation logs out, a header pick goes to moveToFront, 7 closes everything, and 5 destroys
    * the reporting child.
    */
   @Override
   public void onChange(Component source, int event, int index) {
      if (source == this.tabBar) {
         if (event == 4) {
            this.hide();
         } else if (event == 5) {
            this.notifyListeners(5, index);
            this.releaseResources();
         } else if (event == 1) {
            if (index == 0) {
               this.copyDialog = this.createOptionDialog(this.game, this.listData, this.tabBar.getBounds(0));
               this.copyDialog.subOffsetY = TextUtil.scaleX(-1);
               this.showDialog(this.copyDialog, TextUtil.scaleX(-8));
            } else if (index == 1) {
               this.deleteDialog = new CraftScreen(this.tabBar.getBounds(1));
               this.deleteDialog.subOffsetY = TextUtil.scaleX(-1);
               this.showDialog(this.deleteDialog, TextUtil.scaleX(-12));
            } else if (index == 2) {
               this.headerPanel = this.createHeader();
               Border bounds = new Border(this.tabBar.getBounds(2));
               // The second option is greyed out when its screen is unavailable
               if (useNetwork && PostMenuScreen.enabled3) {
                  this.optionItems[1].setTextColor(-1);
               } else if (!useNetwork && ItemListScreen.enabled2) {
                  this.optionItems[1].setTextColor(-1);
               } else {
                  this.optionItems[1].setTextColor(-7763575);
               }

               this.headerPanel.setupList(this.optionItems, this.listData, bounds, this.options);
               this.headerPanel.subOffsetY = TextUtil.scaleX(-1);
               this.headerPanel.setDirections(new boolean[]{true, true, false, false});
               this.showDialog(this.headerPanel, TextUtil.scaleX(-8));
            } else if (index == 3) {
               this.attachDialog = GameLoop.getModuleCache().createOptionsMenu(this.game, null, this.session, this.listData, 0);
               this.attachDialog.subOffsetY = TextUtil.scaleX(-1);
               this.showDialog(this.attachDialog, TextUtil.scaleX(-8));
            } else if (index == 4) {
               // Unlike the other tabs, the item view skips centerDialogAt and keeps the position
               // createItemView gives it.
               this.itemView = this.createItemView(this.tabBar.getBounds(4));
               this.itemView.addListener(this);
               this.addChild(this.itemView);
               this.itemView.show();
            } else if (index == 5) {
               // The confirmation window is built once and reused across selections of this tab.
               // It is disposed only in releaseResources.
               if (this.submitDialog == null) {
                  this.submitDialog = new ChoiceWindow(2);
                  this.submitDialog.setRenderer(UiBuilder.defaultStyle);
                  this.submitDialog.marginLeft = TextUtil.scaleX(6);
                  this.submitDialog.marginTop = TextUtil.scaleX(6);
                  this.submitDialog.setLine(this.texts[4][0]);
                  this.submitDialog.addListener(this);
               }

               this.submitDialog.setListener(this);
            } else if (index == 6) {
               this.settingsDialog = (MiniMapWidget)this.session.miniMap.clone();
               this.settingsDialog.setMode(1);
               this.settingsDialog.addListener(this);
               this.settingsDialog.drawEvenIfCovered = false;
               this.settingsDialog.resetView();
               this.addChild(this.settingsDialog);
               this.settingsDialog.show();
            }

            // Tab 5 blanks the status line, and every other tab shows texts[0][1] while its dialog
            // is open.
            if (index == 5) {
               Screen2.get().showText(0, "");
            } else {
               Screen2.get().showText(0, this.texts[0][1]);
            }
         }
      } else {
         if (source == this.submitDialog) {
            // The game is saved before the logout call, and only when the first choice (index 0)
            // is confirmed.
            if (event == 1 && this.submitDialog.getIndex() == 0) {
               GameLoop.instance.saveSafely();
               ServerProtocol.logout();
               SoundManager.instance.play("se_submit1");
            }
         } else if (source == this.headerPanel && event == 1) {
            this.moveToFront(this.headerPanel.getIndex());
         }

         // Event 7 from any non-tab-bar source closes both the tab bar and this screen.
         if (event == 7) {
            this.tabBar.hide();
            this.hide();
         }

         if (event == 5) {
            // submitDialog is left out of this check, so it is never destroyed here and survives
            // until releaseResources.
            if (source == this.copyDialog || source == this.deleteDialog || source == this.headerPanel || source == this.sendDialog || source == this.sizeDialog || source == this.postMenuDialog || source == this.attachDialog || source == this.itemView || source == this.settingsDialog) {
               this.destroyChild(source);
            }

            if (source == this.copyDialog) {
               this.copyDialog = null;
            }

            if (source == this.deleteDialog) {
               this.deleteDialog = null;
            }

            if (source == this.headerPanel) {
               this.headerPanel = null;
            }

            if (source == this.sendDialog) {
               this.sendDialog = null;
            }

            if (source == this.sizeDialog) {
               this.sizeDialog = null;
            }

            if (source == this.postMenuDialog) {
               this.postMenuDialog = null;
            }

            if (source == this.attachDialog) {
               this.attachDialog = null;
            }

            if (source == this.itemView) {
               this.itemView = null;
            }

            if (source == this.settingsDialog) {
               this.settingsDialog = null;
            }

            // The status text is restored only while the tab bar still exists and is open. After
            // releaseResources, tabBar is null.
            if (this.tabBar != null && !this.tabBar.isClosed()) {
               Screen2.get().showText(0, this.texts[0][0]);
            }
         }
      }

   }

   /**
    * Builds the tabs on first use. A tab bar whose value is 7 is reset to the first tab before
    * being shown.
    */
   @Override
   public void show() {
      if (this.tabBar == null) {
         this.buildTabs();
      }
      this.enabled = true;
      super.show();
      if (this.tabBar.getValue() == 7) {
         this.tabBar.select(0);
      }

      tabBar.show();
      TextUtil.setScreenTexts(this.texts[0][0], "");
   }

   protected void buildTabs() {
      // Tabs are built on show when none exist. Icon set 5 is loaded here and unloaded in
      // releaseResources, so the two must stay paired.
      GameLoop.runGc();
      UiImages.loadIconSet(5);
      this.tabSkin = UiImages.getIconSet(5)[0];
      this.iconSkin = UiImages.getIconSet(5)[1];
      int length = this.labels.length;
      Border[] tabIcons = new Border[length];

      int i;
      // Each icon is a 21x21 cell cut from a strip 168 wide, which holds 8 cells. Tab i starts at
      // source x i*21, so tab 3 starts at 63.
      for(i = 0; i < length; ++i) {
         tabIcons[i] = new Border(this.tabSkin, 0, 0, TextUtil.scaleSize(21), TextUtil.scaleSize(21), i * 21, 0, 21, 21, 168, 21, true);
      }

      // One width per label, 8 entries, so labels may not have more than 8 entries. Label i is
      // read from source y i*10 on a 39x80 sheet.
      int[] widths = new int[]{39, 17, 18, 27, 36, 28, 17, 23};
      Border[] tabLabels = new Border[tabIcons.length];

      for(i = 0; i < tabLabels.length; ++i) {
         tabLabels[i] = new Border(this.iconSkin, 0, 0, widths[i], 10, 0, i * 10, widths[i], 10, 39, 80);
      }

      this.tabBar = new ToolBar(tabIcons, 7, tabLabels, this.labels);
      this.tabBar.setPosition((Screen2.getWidth() - this.tabBar.getWidth()) / 2, (Screen2.getHeight() - this.tabBar.getHeight()) / 2);
      this.tabBar.addListener(this);
      this.addChild(this.tabBar);
      // This single ScrollBar is shared by the option dialog, the header panel and the options
      // menu.
      this.listData = new ScrollBar();
   }

   /**
    * Runs the same teardown as a tab-bar close event, but always reports index 0.
    */
   public void closeAll() {
      this.hide();
      this.notifyListeners(5, 0);
      this.releaseResources();
   }

   public boolean hasItemView() {
      return this.itemView != null;
   }

   /**
    * Disposes the reused confirmation window, drops the tab bar and both skins, then unloads icon
    * set 5. Because tabBar is null afterwards, the next show rebuilds everything.
    */
   public void releaseResources() {
      super.refresh();
      if (this.submitDialog != null) {
         this.submitDialog.dispose();
         this.submitDialog = null;
      }

      this.listData = null;
      this.removeChild(this.tabBar);
      this.tabBar = null;
      this.tabSkin = null;
      this.iconSkin = null;
      UiImages.unloadIconSet(5);
      GameLoop.runGc();
   }

   protected SelectionList createHeader() {
      return new SelectionList();
   }

   /**
    * Only disables and deselects the screen. Children and the tab bar stay attached until
    * releaseResources.
    */
   @Override
   public void hide() {
      this.enabled = false;
      this.deselect();
      ChatManager.instance.showHelpAndInfo();
   }
}
