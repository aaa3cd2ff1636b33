/*
 * Slides the reward popup in: each poll copies the tweened value to the ticket panel, and when the
 * tween ends the popup is marked shown.
 */
package unnamed;

class ShowPopupAction extends TimedPopupAction {

	final ResultMenu owner2;

	public ShowPopupAction(ResultMenu owner, RewardPanel rewardPanel) {
		super(owner, rewardPanel, false);
		this.owner2 = owner;
	}

	@Override
	public boolean isComplete() {
		boolean result = super.isComplete();
		this.panel.panel.setPosition(this.panel.popup.value);
		if (result) {
			this.panel.popup.shown = true;
		}
		return result;
	}
}
