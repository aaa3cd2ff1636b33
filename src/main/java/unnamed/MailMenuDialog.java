/*
 * Shows a centred three-entry menu. Entry 0 opens the compose dialog. Entries 1 and 2 set
 * PlayerSave mode 1 with slot 0 or 1, create a save node and show a waiting dialog. draw polls the
 * save and, once none is pending, hides the waiting dialog and opens a MailBoxPanel. Event 5 from
 * the menu is passed on as 5, and event 6 from any source is passed on as 6.
 */
package unnamed;

public class MailMenuDialog extends ActionWidget implements CursorListener {
  private MailCreateDialog createDialogRef;
  private MailBoxPanel resultDialog;
  private ChoiceWindow confirmDialog;
  private boolean closing = false;
  /**
   * Row 0 gives the menu entries, row 1 goes to the list as its fourth argument, and texts[2][0]
   * is the waiting text.
   */
  private String[][] texts = TextUtil.wrapTextRows("ui/txt/mail_menu.txt", ResourceLoader.getInstance());
  private SelectionList menuBox;

  public MailMenuDialog() {
    menuBox = new SelectionList(texts[0], Theme.session, null, texts[1]);
    menuBox.setPosition(Screen2.getWidth() / 2 - menuBox.width / 2, Screen2.getHeight() / 2 - menuBox.height / 2);
    menuBox.addListener(this);
    addChild(menuBox);
    menuBox.show();
  }

  private ChoiceWindow createDialog(int type, int mode, Object data) {
    return UiBuilder.newDialog(type, mode, data, this, this);
  }

  private void showConfirm() {
    if (confirmDialog == null || confirmDialog.isClosed()) {
      confirmDialog = createDialog(0, 0, texts[2][0]);
      confirmDialog.inputLocked = true;
      confirmDialog.animated = true;
    }
  }

  @Override
  public void onChange(Component source, int event, int index) {
    if (source == menuBox) {
      if (event == 1) {
        if (index == 0) {
          createDialogRef = new MailCreateDialog();
          addChild(createDialogRef);
          createDialogRef.show();
        } else if (index == 1) {
          PlayerSave.instance.mode = 1;
          PlayerSave.instance.slot = 0;
          PlayerSave.instance.createSaveNode();
          showConfirm();
          closing = true;
        } else if (index == 2) {
          PlayerSave.instance.mode = 1;
          PlayerSave.instance.slot = 1;
          PlayerSave.instance.createSaveNode();
          showConfirm();
          closing = true;
        }
      } else if (event == 5) {
        fireEvent(5, 0);
      }
    }

    if (event == 6) {
      fireEvent(6, 0);
    }
  }

  @Override
  protected void draw(Graphics g) {
    super.draw(g);
    // closing is cleared here, so each request opens the result panel only once.
    if (closing && !PlayerSave.instance.hasPendingSave()) {
      if (confirmDialog != null && !confirmDialog.isClosed()) {
        confirmDialog.hide();
      }

      resultDialog = new MailBoxPanel();
      addChild(resultDialog);
      resultDialog.show();
      closing = false;
    }
  }
}
