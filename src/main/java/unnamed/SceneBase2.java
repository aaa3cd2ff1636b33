/*
 * Base for scene input handlers. Only attach must be implemented; the other methods default to
 * doing nothing, returning 0, or returning a null render target.
 */
package unnamed;

public abstract class SceneBase2
{
	public void setEntry(final int i, final String string) {}

	public abstract void attach(Scene minDojaScene);

	public Graphics getRenderTarget() {
		return null;
	}

	public void setLocation(final String inputLetter, final int x, final int y, final int type) {}

	public int getLevel() {
		return 0;
	}

	public int getCount() {
		return 0;
	}
	public void setSlot(final String inputLetter, final int x, final int y) {}

	public int getIndex() {
		return 0;
	}
}
