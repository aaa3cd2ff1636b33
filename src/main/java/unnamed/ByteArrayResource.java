/*
 * Exposes a byte array as a DataResource. getStream creates a single stream over the whole array
 * on its first call and returns that same stream afterwards, so its read position is shared by
 * every caller.
 */
package unnamed;

public class ByteArrayResource extends DataResource {
	private byte[] data;
	private ByteArrayDataStream stream = null;

	protected ByteArrayResource(byte[] paramArrayOfByte) {
		super(paramArrayOfByte);
		this.data = paramArrayOfByte;
	}

	@Override
	public DataStream getStream() {
		if (this.stream == null) {
			byte[] arrayOfByte = this.data;
			int i = this.data.length;
			ByteArrayDataStream localDataStream = new ByteArrayDataStream(arrayOfByte, 0, i);
			this.stream = localDataStream;
		}
		return this.stream;
	}
}
