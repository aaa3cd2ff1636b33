/*
 * Extends the mail screen with a third header option, added only when ServerProtocol.requestTag is
 * non-empty. Choosing that option saves the game, plays a sound and queues request 14 with
 * protocol values. Factory overrides swap in subclass dialogs and a StatePanel header.
 */
package unnamed;

public class ExtendedMailScreen extends BaseMailScreen {
   public ExtendedMailScreen(GameLoop game, WorldScreen session) {
      super(game, session);
      // Runs after super so both parallel arrays already exist. Both grow by one, taking column 2
      // of rows 2 and 3.
      if (!ServerProtocol.requestTag.equals("")) {
         TextLabel[] newItems = new TextLabel[this.optionItems.length + 1];
         System.arraycopy(this.optionItems, 0, newItems, 0, this.optionItems.length);
         newItems[this.optionItems.length] = new TextLabel(this.texts[2][2]);
         this.optionItems = newItems;
         String[] newOptions = new String[this.options.length + 1];
         System.arraycopy(this.options, 0, newOptions, 0, this.options.length);
         newOptions[this.options.length] = this.texts[3][2];
         this.options = newOptions;
      }
   }


   private void sendMail() {
      GameLoop.instance.saveSafely();
      SoundManager.instance.play("se_submit1");
      // The tag is gameParam followed by faParam and "1" while ServerProtocol.enabled is set, or
      // "0" otherwise.
      String tag = ServerProtocol.gameParam + (ServerProtocol.enabled ? ServerProtocol.faParam + "1" : ServerProtocol.faParam + "0");
      RequestQueue.getInstance().send(14, new String[]{ServerProtocol.requestTag + tag, ServerProtocol.requestTag, ServerProtocol.userAgent, ServerProtocol.account});
      // Clearing the flag means the next tag ends in "0". The StatePanel cast below holds because
      // createHeader returns a StatePanel.
      ServerProtocol.enabled = false;
      ((StatePanel)this.headerPanel).requestUpdate();
   }

   @Override
   public MainMenuScreen createOptionDialog(GameLoop gameLoop, ScrollBar scrollBar, Border tab) {
      return new ExtendedMainMenuScreen(gameLoop, scrollBar, tab);
   }

   @Override
   protected MenuScreen createItemView(Border tab) {
      return new HoverMenuScreen(tab);
   }

   @Override
   protected void moveToFront(int index) {
      // Matches by label text, so only the appended option sends a request. Every other choice
      // goes to the base behaviour.
      if (this.optionItems[index].getText().equals(this.texts[2][2])) {
         this.sendMail();
      } else {
         super.moveToFront(index);
      }

   }

   /**
    * setOffset must follow super.buildTabs, because tabSkin is assigned there.
    */
   @Override
   protected void buildTabs() {
      super.buildTabs();
      this.tabSkin.setOffset(0, 1);
   }

   @Override
   protected SelectionList createHeader() {
      return new StatePanel();
   }
}
