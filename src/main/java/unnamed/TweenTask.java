package unnamed;

/**
 * Task that moves target.value from start to end over duration steps, one step per isComplete
 * poll, and reports complete once the end is reached. Reversed, it runs from end to start.
 */
class TweenTask extends Task {

	protected final PopupState target;
	private final Vec32 start;
	private final Vec32 end;
	private final int duration;
	private int step;

	public TweenTask(PopupState target, Vec32 start, Vec32 end, int duration, boolean reverse) {
		this.target = target;
		this.start = reverse ? end : start;
		this.end = reverse ? start : end;
		this.duration = duration;
		this.step = 0;
		this.target.value = new Vec32(this.start);
	}

	@Override
	public boolean isComplete() {
		if (this.step < this.duration) {
			++this.step;
		}
		float blend = this.duration > 0 ? (float) this.step / (float) this.duration : 1.0F;
		Vec32.lerp(this.start, this.end, blend, this.target.value);
		return this.step >= this.duration;
	}
}
