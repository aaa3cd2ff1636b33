package unnamed;

/**
 * Player of one sound: its source, attributes (1 level, 4 volume, 6 loop count, 7 backend) and
 * position. This base keeps the state and the position by the clock without playing aloud;
 * SoundPlayer plays through Android. getInstance makes one through the system.
 */
public class BasePlayer {
	private MediaSource current;
	private final int[] params = new int[8];
	private boolean running;
	private int startOffset;
	private long startTime;

	protected BasePlayer() {
	}

	public static BasePlayer getInstance() {
		return DojaSystem.instance.createRenderer(-1);
	}

	public void play() {
		playFrom(0);
	}

	public void playFrom(int offset) {
		startOffset = offset;
		startTime = System.currentTimeMillis();
		running = true;
	}

	public void stop() {
		if (running) {
			startOffset = getPosition();
			running = false;
		}
	}

	public int getPosition() {
		if (!running) {
			return startOffset;
		}
		return startOffset + (int) (System.currentTimeMillis() - startTime);
	}

	public void setAttribute(int attribute, int value) {
		params[attribute] = value;
	}

	public void setSource(DataSource source) {
		if (running) {
			throw new PlayerException(1);
		}
		current = (MediaSource) source;
	}

	public MediaSource getSource() {
		return current;
	}

	public void setParam(int attribute, int value) {
		setAttribute(attribute, value);
	}

	public void setSound(SoundData sound) {
		setSource(sound);
	}

	public SoundData getSound() {
		return (SoundData) getSource();
	}

	/** Plays on from the given position, e.g. to pick up the music again after a pause. */
	public void seek(int position) {
		playFrom(position);
	}
}
