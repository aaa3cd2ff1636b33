/*
 * State shared by ResultMenu, its reward thread and the popup tweens: chosen reward, fetch time,
 * ticket panel and slide value.
 */
package unnamed;

class RewardPanel {
	final ResultMenu owner;

	public Measure reward;
	public TicketPanel panel;
	public PopupState popup;
	public long timestamp;

	public RewardPanel(ResultMenu owner, TicketPanel panel) {
		this.owner = owner;
		this.reward = null;
		this.panel = panel;
		this.popup = new PopupState();
		this.timestamp = 0L;
		this.popup.shown = false;
	}
}
