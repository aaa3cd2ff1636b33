/*
 * A step that sets the camera view, label heights and projection, then has the step manager draw
 * passes 0 to 3 in one of two orders.
 */
package unnamed;

public class RenderStep implements GameStep {
	/**
	 * Most recently created instance; dispose clears it.
	 */
	public static RenderStep instance;
	public static int instanceCount;
	public boolean skipShadow;

	public RenderStep() {
		instance = this;
		instanceCount = 0;
	}

	@Override
	public void update(GameLoop loop) {
		GlRenderer renderer = loop.getRenderer();
		BaseCamera camera = Camera.instance;
		camera.lookAt();
		// Trial platforms use twice the label height. Otherwise the name height is divided by the
		// zoom scale, with the divisor floored at 0.5, so the height is never more than doubled.
		if (Platform.isTrial()) {
			Creature.highlightHeight = Creature.labelHeight * 2.0F;
		} else {
			Creature.highlightHeight = Creature.nameHeight / Math.max(0.5F,
					MathUtil.scaleOf(camera.zoomScale));
		}

		renderer.applyCamera(camera.viewMatrix);
		renderer.setPerspective(SceneConfig.instance.landNear,
				SceneConfig.instance.landFar, camera.fieldOfView);
		// Normally pass 2 is drawn first. When the field counter is 1, shadows are skipped, a
		// shadow state is active or the loop is paused, passes run in plain order from 0 to 3.
		if (FieldScene.counter == 1 || this.skipShadow
				|| ShadowState.instance != null
						&& ShadowState.instance.isActive() || loop.isPaused()) {
			loop.getStepManager().render(loop, renderer, 0);
			loop.getStepManager().render(loop, renderer, 1);
			loop.getStepManager().render(loop, renderer, 2);
			loop.getStepManager().render(loop, renderer, 3);
		} else {
			loop.getStepManager().render(loop, renderer, 2);
			loop.getStepManager().render(loop, renderer, 0);
			loop.getStepManager().render(loop, renderer, 1);
			loop.getStepManager().render(loop, renderer, 3);
		}

	}

	@Override
	public void dispose() {
		instance = null;
	}

	@Override
	public String toString() {
		return "Rendering";
	}
}
