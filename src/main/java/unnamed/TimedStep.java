package unnamed;

/**
 * The step after rendering that waits for the renderer to finish the frame's drawing, so the
 * time it takes counts as render time (StepManager.profileStep).
 */
public class TimedStep implements GameStep {
	@Override
	public void update(GameLoop loop) {
		GlRenderer renderer = loop.getRenderer();
		if (renderer != null) {
			renderer.flush();
		}
	}

	@Override
	public void dispose() {
	}

	@Override
	public String toString() {
		return "Timing";
	}
}
