/*
 * Adds one extra entry before the last entry of the inherited pet edit menu and handles picking
 * it. buildMenu picks a banner variant from PetManager status and splices the entry into both
 * menuLabels and menuLabelGroups. When the message box reports event code 1 on that entry,
 * onCursorEvent reads a stored response and posts request 14 with a shop detail URL. It then turns
 * message box input off, and paint turns it back on once DojaSystem has no loading task. In mode 0
 * the constructor also builds the message dialog and a back button with arrow sprites.
 */
package unnamed;

import java.io.BufferedReader;

public class BannerShopScreen extends PetEditScreen {
   /**
    * Set by buildMenu: 0 while PetManager status is below 1, otherwise 1. It picks both the entry
    * label and how the item number is found.
    */
   private int bannerVariant = 0;

   public BannerShopScreen(int mode) {
      super(mode);
      // buildMenu must run before the dialog is built, because the dialog takes menuLabels and
      // menuLabelGroups with the extra entry already inserted.
      this.buildMenu();
      if(mode == 0) {
         this.messageBox = new MessageDialog(this.menuLabels, this.menuLabelGroups, this.infoFileName, this, this);
         this.messageBox.setFlags(new boolean[]{true, true, false, false});
         // Outside the "jp" language, item 1 of the dialog is shown but turned off.
         if(!LanguageSelector.getLanguage().equals("jp")) {
            ((LabelWindow)this.messageBox.getItem(1)).enabled = false;
         }

         this.backButton = UiBuilder.newDialogWithListener(0, 0, this.menuTexts[37][2] + "0", (CursorListener)null);
         this.backButton.framed = false;
         this.backButton.inputLocked = true;
         // Pins the button to the right screen edge with a scaled 8 pixel margin, 8 pixels below
         // contentTop.
         this.backButton.setPosition(Screen2.getWidth() - this.backButton.getWidth() - TextUtil.scale(8), this.contentTop + TextUtil.scale(8));
         if(ViewHandler.instance.fullscreen) {
            Bitmap2[] arrows = new Bitmap2[2];
            int size = TextUtil.scale(48);
            int height = this.backButton.getHeight();
            arrows[0] = ViewHandler.instance.createSprite(16, size, height);
            arrows[0].setPosition(this.backButton.screenX, this.backButton.screenY);
            arrows[0].show();
            arrows[1] = ViewHandler.instance.createSprite(18, size, height);
            // The second arrow sits flush with the button's right edge, because its left edge is
            // the button width minus the sprite width.
            arrows[1].setPosition(this.backButton.screenX + this.backButton.getWidth() - size, this.backButton.screenY);
            arrows[1].show();
            this.backButton.setIcons(arrows);
         }
      }

   }

   @Override
   public void onCursorEvent(Component source, int event, int index) {
      if(source == this.messageBox) {
         // Rebuilding first means bannerVariant and the index of the inserted entry match the
         // current pet status before the index is compared.
         this.refreshMenu();
         int start;
         if(event == 1) {
            // The inserted entry is always second to last. For example, 4 inherited labels become
            // 5, so the entry is at index 3, which is 5 - 2.
            if(index == this.menuLabels.length - 2) {
               // Stays empty if the read throws, so the variant 1 branch then finds no ITEM_NO and
               // posts nothing.
               String response = "";

               try {
                  String query = "?act=ensign_nobanner&clps=CLPS_KEY";
                  if(Platform.getType() == 3) {
                     query = query + "&platform_code=" + "iphone";
                  }

                  // The storage key is the platform build id followed by the query string. A type
                  // 3 platform adds an iphone platform code to that key.
                  byte[] bytes = ScratchpadStore.readBytes(PlatformBridge.current().getBuildId() + query);
                  response = new String(bytes);
               } catch (Exception e) {
               } finally {
                  if(0 != 0) {
                     try {
                        ((BufferedReader)null).close();
                     } catch (Exception e) {
                     }
                  }
               }

               // Input is turned off after posting so the entry cannot be picked again. paint
               // turns input back on once no loading task remains.
               if(((LabelWindow)this.messageBox.getItem(index)).enabled) {
                  if(this.bannerVariant == 0) {
                     RequestQueue.getInstance().post(14, new String[]{ServerProtocol.shopUrl + "&l=shopitem_detail&ino=422", ServerProtocol.shopUrl, ServerProtocol.authToken, ServerProtocol.deviceId});
                     this.messageBox.inputEnabled = false;
                  } else if(this.bannerVariant == 1) {
                     start = response.indexOf("ITEM_NO=");
                     if(start >= 0) {
                        String itemNo = response.substring(start);
                        int end = itemNo.indexOf("&");
                        // Takes the text between "ITEM_NO=" and the next "&", or the rest of the
                        // response if there is no "&". For example, "A=1&ITEM_NO=77&B=2" gives
                        // "77".
                        itemNo = itemNo.substring("ITEM_NO=".length(), end < 0?itemNo.length():end);
                        RequestQueue.getInstance().post(14, new String[]{ServerProtocol.shopUrl + "&l=shopitem_detail&ino=" + itemNo, ServerProtocol.shopUrl, ServerProtocol.authToken, ServerProtocol.deviceId});
                        this.messageBox.inputEnabled = false;
                     }
                  }
               }
            } else {
               super.onCursorEvent(source, event, index);
            }
         } else {
            super.onCursorEvent(source, event, index);
         }
      } else {
         super.onCursorEvent(source, event, index);
      }

   }

   @Override
   protected void paint(Graphics g) {
      // Re-enables the dialog that onCursorEvent turned off after posting a request.
      if(!DojaSystem.instance.hasLoadingTask() && !this.messageBox.inputEnabled) {
         this.messageBox.inputEnabled = true;
      }

      super.paint(g);
   }

   @Override
   protected void buildMenu() {
      super.buildMenu();
      if(PetManager.instance.status < 1) {
         this.bannerVariant = 0;
      } else {
         this.bannerVariant = 1;
      }

      // insert the banner entry before the last menu entry
      String[] labels = new String[this.menuLabels.length + 1];
      // Copies all but the last label, puts the banner label in the old last position and moves
      // the old last label one step further. The groups array below gets the same splice, so both
      // arrays stay the same length.
      System.arraycopy(this.menuLabels, 0, labels, 0, this.menuLabels.length - 1);
      labels[this.menuLabels.length - 1] = this.menuTexts[23][this.bannerVariant + 1];
      labels[this.menuLabels.length + 0] = this.menuLabels[this.menuLabels.length - 1];
      this.menuLabels = labels;
      String[][] groups = new String[this.menuLabelGroups.length + 1][];
      System.arraycopy(this.menuLabelGroups, 0, groups, 0, this.menuLabelGroups.length - 1);
      groups[this.menuLabelGroups.length - 1] = this.menuTexts[56];
      groups[this.menuLabelGroups.length + 0] = this.menuLabelGroups[this.menuLabelGroups.length - 1];
      this.menuLabelGroups = groups;
   }

   @Override
   protected void refreshMenu() {
      this.buildMenu();
      ((LabelWindow)this.messageBox.getItem(1)).text = this.menuLabels[1];
   }
}
