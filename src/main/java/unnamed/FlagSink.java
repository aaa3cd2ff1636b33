package unnamed;

/**
 * Takes a flag that is switched on or off.
 */
public interface FlagSink {
	void setFlag(boolean flag);
}
