/*
 * Base reward-popup tween between a point 14 below the screen and one the panel's height plus
 * MARGIN.y plus 14 above. It has a duration argument of 60, and the flag passes the direction to
 * TweenTask.
 */
package unnamed;

/**
 * Timed Action
 */
class TimedPopupAction extends TweenTask {

	final ResultMenu owner;
	protected RewardPanel panel;

	public TimedPopupAction(ResultMenu owner, RewardPanel rewardPanel, boolean up) {
		super(rewardPanel.popup, new Vec32(0.0F, Screen2.getHeight() + 14.0F, 0.0F),
				new Vec32(0.0F, -(rewardPanel.panel.getSize().y + ResultMenu.MARGIN.y + 14.0F), 0.0F), 60, up);
		this.owner = owner;
		this.panel = rewardPanel;
	}

}
