package unnamed;

/**
 * A frame counter whose getters always return 0 and whose setRange ignores its arguments.
 */
public class FrameCounter
{

	public int getCurrent() {
		return 0;
	}

	public void setRange(final int count, final int total) {}

	public int getLimit() {
		return 0;
	}

}
