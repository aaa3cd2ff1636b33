/*
 * A session that does nothing: resolve returns null for any name, isEmpty reports false, and every
 * other operation is a no-op. ObjectLoader.deserializeStream returns one for every stream.
 */
package unnamed;

public class NullSession extends Session
{

	@Override
	public String resolve(final String filename)
	{
		return null;
	}

	@Override
	public void apply(final Option option, final boolean flag)
	{
	}

	@Override
	public void close()
	{
	}

	@Override
	public boolean isEmpty()
	{
		return false;
	}

	@Override
	public void flush()
	{
	}

	@Override
	public void reset()
	{
	}

}
