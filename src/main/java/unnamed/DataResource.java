package unnamed;

/**
 * Resource data held in memory, read through a stream.
 */
public abstract class DataResource {
	protected final int length;

	protected DataResource(byte[] data) {
		this.length = data.length;
	}

	public abstract DataStream getStream();
}
