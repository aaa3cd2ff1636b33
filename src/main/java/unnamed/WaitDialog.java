/*
 * Centered modal box that blocks until PlayerData reports isClear, then finishes an action: type 1
 * uses the item stack passed as target and logs its name, and type 3 resumes the owning
 * CommandRecord. Submit and cancel are disabled, so only that condition closes it.
 */
package unnamed;

public class WaitDialog extends ChoiceWindow
{
    int dialogType;
    Object target;
    CommandRecord owner;
    
    public WaitDialog(final CommandRecord owner, final ComponentContainer componentContainer, final String text, final int dialogType, final Object target) {
        this.drawEvenIfCovered = true;
        // The text is left out while a ScriptScene is active.
        this.setText(ScriptScene.instance.isActive() ? null : text);
        this.left = Screen2.getWidth() / 2 - this.width / 2;
        this.top = Screen2.getHeight() / 2 - this.height / 2;
        componentContainer.addChild(this);
        this.show();
        this.submitEnabled = false;
        this.cancelable = false;
        this.dialogType = dialogType;
        this.target = target;
        this.owner = owner;
    }
    
    @Override
    public void activate() {
        super.activate();
        if (this.dialogType == 1) {
            if (PlayerData.instance.isClear()) {
                final ItemStack itemStack = (ItemStack)this.target;
                GameLoop.instance.logMessage(ArrayUtil.replace(MessageLog.getMessage(361), "$Name", itemStack.def.name), 8);
                BattleUtils.useItemAction(itemStack);
                this.parent.removeChild(this);
            }
        }
        else {
            if (this.dialogType != 3) {
                // Any type other than 1 or 3 throws an Error on the first activate.
                throw new Error(this.dialogType + ":NoSuchWaitDlgType");
            }
            if (PlayerData.instance.isClear()) {
                this.parent.removeChild(this);
                this.owner.resume();
            }
        }
    }
}
