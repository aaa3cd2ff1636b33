/*
 * Base for steps that can claim input while active; disposing does nothing unless overridden.
 */
package unnamed;

public abstract class ConditionalStep implements GameStep {
	@Override
	public abstract void update(GameLoop loop);

	public abstract void onActive(GameLoop loop, InputState input);

	public abstract boolean isActive();

	@Override
	public void dispose() {
	}
}
