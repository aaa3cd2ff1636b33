/*
 * Reverses the reward popup slide: each poll copies the tweened value to the ticket panel, and
 * when the tween ends the popup is marked hidden.
 */
package unnamed;

class HidePopupAction extends TimedPopupAction {

	final ResultMenu owner3;

	public HidePopupAction(ResultMenu owner, RewardPanel rewardPanel) {
		super(owner, rewardPanel, true);
		this.owner3 = owner;
	}

	@Override
	public boolean isComplete() {
		boolean result = super.isComplete();
		this.panel.panel.setPosition(this.panel.popup.value);
		if (result) {
			this.panel.popup.shown = false;
		}
		return result;
	}
}
