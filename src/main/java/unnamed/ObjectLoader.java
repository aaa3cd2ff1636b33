/*
 * Loads documents and sessions from streams or byte arrays, and each byte-array method wraps the
 * bytes in a stream and delegates to the stream method. parseStream returns null and loadByName
 * always throws. deserializeStream returns a new NullSession without reading the stream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ObjectLoader
{
	protected ObjectLoader()
	{
	}

	public Document parseStream(final InputStream in)
	{
		return null;
	}

	public Document parseBytes(final byte[] dump)
	{
		return parseStream(new ByteArrayInputStream(dump));
	}

	public Session loadByName(final String name)
	{
		throw new UnsupportedFormatException();
	}

	public Session deserializeStream(final InputStream store)
	{
		return new NullSession();
	}

	public Session deserializeBytes(final byte[] dump)
	{
		return deserializeStream(new ByteArrayInputStream(dump));
	}

}
