/*
 * Top-level party menu with three items. Item 0 opens a PartyMenu2 editor while fewer than four
 * battle slots are filled, item 1 opens a PartyMenu list, and item 2 opens a two-choice
 * confirmation. The menu listens to itself and to each child it opens, so onChange first splits on
 * the source and then on the change code: 1 is a selection and 5 is a close. Each child is held in
 * its field only while it is open and is set to null when it closes.
 */
package unnamed;

public class PartyMainMenu extends SelectionList implements CursorListener {
   private PartyMenu2  partyMenu;
  private PartyMenu  partyList;   
  private ChoiceWindow confirmButton;
   CallRecord  task;
   private String[][] texts; 
   
   public PartyMainMenu() {
      texts = ViewStrings.getStrings(18);
      setupList(texts[0], Theme.session, null, texts[1]);
      setListener(this);
   }

   @Override
public void onChange(Component source,   int  changeCode, int data) {
 if (source  != this) {     
   if (source == partyMenu)  {
      // the edit menu closed after the party was registered
      if (changeCode == 5 && partyMenu.saved == 1) {
        // Only a close after a successful save (saved set to 1 in PartyMenu2.draw) ends this menu;
        // a close without a save leaves partyMenu attached.
        setState(7, 0);    
        deactivate();
        destroyChild(partyMenu);
        partyMenu = null;
       }
    }
  if (source == partyList) {
     if (changeCode == 5) {
          destroyChild(partyList);
          // Chat is turned off while the list is shown and turned back on here when the list
          // closes.
          ScreenshotTaker.instance.chatOpen = true;
          partyList = null;
     }
   } else if (source == confirmButton) {
         if (changeCode == 5) {
            confirmButton.dispose();
            confirmButton = null;
         } else {
            if (changeCode == 1)  {
               if (confirmButton.getIndex() ==0) {
                  if (BattleSlots.instance.count > 0) {
                  TuusinManager.instance.reset();
                  task = BattleUtils.newRefreshEvent();
                  }
               }
            }  
         }
      }
    } else {
     if (changeCode == 1) {
       if (data == 0)  {
         if (BattleSlots.instance.count < 4) {
            partyMenu = new PartyMenu2();
           partyMenu.setListener(this);
            addChild(partyMenu);
           partyMenu.show();
        }
         } else if (data  ==  1)    {
             {  if (BattleSlots.instance.count  > 0)  {
            partyList =  new PartyMenu();
                partyList.setListener(this);
            addChild(partyList);
           ScreenshotTaker.instance.chatOpen  = false;
           partyList.show();
         }
            }
    } else if (data == 2) {
         {
          if (BattleSlots.instance.count > 0) {
       confirmButton = new ChoiceWindow(2);
PanelBorder  mainWindow1 = new  PanelBorder();
             mainWindow1.setBounds(TextUtil.scaleX(8), 
                         TextUtil.scaleX(8), TextUtil.scaleX(28), TextUtil.scaleX(28));
              confirmButton.setRenderer(mainWindow1);
       confirmButton.setLine(texts[2][0]);
              confirmButton.setHeight(Theme.defaultFont.getHeight() * 4);
          confirmButton.setListener((MenuListener) this);
             confirmButton.setOwner(this);
       }
           }
        }
           }
  }
}

  // items 1 and 2 need party members, item 0 needs a free slot
@Override
protected void draw(Graphics sb)  {
  boolean sizeOK;
  if (BattleSlots.instance.count > 0)  {
      sizeOK = true;   
 } else sizeOK = false;
  this.setItemEnabled(2, sizeOK);
  this.setItemEnabled(1, sizeOK);
  // These are recomputed on every frame before drawing, so the enabled state follows slot changes
  // made by the child menus.
  this.setItemEnabled(0, (BattleSlots.instance.count >= 4)?false:true);
 super.draw(sb);
  } 
}
