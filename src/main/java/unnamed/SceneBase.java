package unnamed;

public abstract class SceneBase {
	public int mode;
	public Bitmap2 ui;
	public HeightSampler map;
	public StepManager steps;
	public Creature savedUnit;
	public boolean active;
	/** Whether the scene draws at its high quality; the options' first setting above 0 turns it on. */
	public boolean highQuality;

	public SceneBase() {
		this.active = true;
	}

	/**
	 * Goes onto the pending stack, not the step list. It is ignored before steps exist.
	 */
	public void addStep(ConditionalStep step) {
		if (this.steps != null) {
			this.steps.addPending(step);
		}

	}

	public abstract void enter(GameLoop loop);

	public abstract void exit(GameLoop loop);

	public abstract void release();

	/**
	 * Counts pending conditional steps, not all steps.
	 */
	public int getStepCount() {
		return this.steps == null ? 0 : this.steps.pendingCount();
	}
}
