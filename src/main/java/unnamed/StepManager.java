/*
 * Keeps an ordered, growable list of steps that it updates and renders in order, plus a stack of
 * conditional steps that compete for input. A conditional step joins the stack the first time it
 * reports active during an update, and gets onActive only while it sits on top. It leaves the
 * stack once it is inactive after its update. Optional profiling adds up each step's elapsed
 * milliseconds over frames for a report.
 */
package unnamed;

import java.util.Stack;

public class StepManager implements GameStep, RenderPass {
	boolean profiling;
	int[] stepTimes;
	long lastTime;
	int frameCount;
	/**
	 * The top of the stack, its last element, is the conditional step that receives onActive.
	 */
	Stack pending;
	/**
	 * Starts at 30 and grows by 15 when full.
	 */
	private int capacity;
	protected GameStep[] steps;
	protected int count;

	public StepManager() {
		this.pending = new Stack();
		this.capacity = 30;
		this.steps = new GameStep[this.capacity];
		this.count = 0;
	}

	/**
	 * Returns the first step, in update order, whose class is type or a subclass of it, or null.
	 */
	public GameStep findStep(Class type) {
		GameStep found;
		for (int i = 0; i < this.count; ++i) {
			if (type.isAssignableFrom(this.steps[i].getClass())) {
				found = this.steps[i];
				return found;
			}
		}

		found = null;
		return found;
	}

	/**
	 * Shifts the steps from index up by one; index must lie between 0 and count.
	 */
	public void insertStep(int index, GameStep step) {
		this.ensureCapacity();

		for (int i = this.count - 1; i >= index; --i) {
			this.steps[i + 1] = this.steps[i];
		}

		this.steps[index] = step;
		++this.count;
	}

	public void pushScene(ConditionalStep scene) {
		// Index 0 is the bottom of the stack, so this scene gets input only after every step above
		// it has left.
		this.pending.insertElementAt(scene, 0);
	}

	/**
	 * Removes the first match by identity and closes the gap; a step that is absent leaves the
	 * list unchanged.
	 */
	public void removeStep(GameStep step) {
		for (int i = 0; i < this.count; ++i) {
			if (this.steps[i] == step) {
				while (i + 1 < this.count) {
					this.steps[i] = this.steps[i + 1];
					++i;
				}

				this.steps[i] = null;
				--this.count;
				break;
			}
		}

	}

	@Override
	public void update(GameLoop loop) {
		InputState input = InputState.instance;
		// With flagTwo set, holding input 2 while profiling prints the report and starts a new
		// measuring period.
		if (Flags.flagTwo && this.profiling && input.isHeld(2)) {
			ErrorReporter.logProfile(this.profileReport());
			this.resetProfile();
		}

		for (int i = 0; i < this.count; ++i) {
			if (this.profiling) {
				this.profileStep(loop, i);
			}

			if (this.steps[i] instanceof ConditionalStep) {
				ConditionalStep conditional = (ConditionalStep) this.steps[i];
				if (conditional.isActive()) {
					if (!this.pending.contains(conditional)) {
						this.pending.addElement(conditional);
					} else if (conditional == this.pending.peek()) {
						conditional.onActive(loop, input);
					}
				}

				conditional.update(loop);
				if (!conditional.isActive()) {
					this.pending.removeElement(conditional);
				}
			} else {
				this.steps[i].update(loop);
			}
		}

		// Records the time of the last step.
		if (this.profiling) {
			this.profileStep(loop, this.count);
		}

	}

	/**
	 * Charges the time since the previous call to the step before index. Index 0 starts a new
	 * frame instead, resetting the loop's render time and counting the frame. Time spent in
	 * RenderStep and TimedStep is also added to renderTimeMs.
	 */
	void profileStep(GameLoop loop, int index) {
		int previous = index - 1;
		long now = System.currentTimeMillis();
		if (previous >= 0) {
			long elapsed = now - this.lastTime;
			this.stepTimes[previous] += (int) elapsed;
			if (this.steps[previous] instanceof RenderStep
					|| this.steps[previous] instanceof TimedStep) {
				loop.renderTimeMs += elapsed;
			}
		} else {
			loop.renderTimeMs = 0L;
			++this.frameCount;
		}

		this.lastTime = now;
	}

	@Override
	public void render(GameLoop loop, GlRenderer renderer, int pass) {
		for (int i = 0; i < this.count; ++i) {
			if (this.steps[i] instanceof RenderPass) {
				((RenderPass) this.steps[i]).render(loop, renderer, pass);
			}
		}

	}

	void addPending(ConditionalStep step) {
		this.pending.addElement(step);
	}

	@Override
	public void dispose() {
		for (int i = 0; i < this.count; ++i) {
			this.steps[i].dispose();
			this.steps[i] = null;
		}

		this.count = 0;
		this.steps = (GameStep[]) null;
	}

	public void removePending(ConditionalStep step) {
		this.pending.removeElement(step);
	}

	/**
	 * Disposes before removing; the step stays in the pending stack if it was there.
	 */
	public void disposeStep(GameStep step) {
		step.dispose();
		this.removeStep(step);
	}

	public void addStep(GameStep step) {
		this.insertStep(this.count, step);
	}

	public int pendingCount() {
		return this.pending.size();
	}

	/**
	 * How many steps hold the input: the pending ones.
	 */
	public int getCount() {
		return pendingCount();
	}

	public void removePendingStep(GameStep step) {
		this.pending.removeElement(step);
	}

	void ensureCapacity() {
		// For example, with 30 steps the 31st insert grows both the step array and any timing
		// array to 45.
		if (this.count >= this.capacity) {
			int newCapacity = this.capacity + 15;
			GameStep[] grown = new GameStep[newCapacity];
			System.arraycopy(this.steps, 0, grown, 0, this.capacity);
			this.steps = grown;
			if (this.stepTimes != null) {
				int[] times = new int[newCapacity];
				System.arraycopy(this.stepTimes, 0, times, 0, this.stepTimes.length);
				this.stepTimes = times;
			}
			this.capacity = newCapacity;
		}

	}

	public void enableProfiling() {
		// stepTimes has a slot for each step the manager can hold, so steps added later are timed too.
		this.stepTimes = new int[this.capacity];
		this.profiling = true;
	}

	void resetProfile() {
		for (int i = 0; i < this.count; ++i) {
			this.stepTimes[i] = 0;
		}

		this.frameCount = 0;
	}

	/**
	 * Lists each step that averages at least 1 ms per frame under its toString and adds the rest
	 * into one figure, then appends the total average. For example, 120 ms over 60 frames averages
	 * 2.0.
	 */
	String profileReport() {
		float rest = 0.0F;
		String report = "";
		long total = 0L;

		for (int i = 0; i < this.count; ++i) {
			total += (long) this.stepTimes[i];
			float average = (float) this.stepTimes[i] / (float) this.frameCount;
			if (average >= 1.0F) {
				report = report + this.steps[i].toString() + " : " + average + "\n";
			} else {
				rest += average;
			}
		}

		String result = report + MessageLog.getMessage(140) + rest + "\n";
		result += MessageLog.getMessage(141) + (float) total
				/ (float) this.frameCount + "\n";
		return result;
	}
}
