/*
 * Opens named data sources for reading or writing. Only names that begin with the resource prefix
 * can be opened, and they are read as files under the shared system's data path. Every other
 * request fails with an IOException, and the data-stream methods wrap the plain ones, so they fail
 * the same way.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BaseStreamHandler
{
	public InputStream openStream(final String name) throws IOException
	{
		if (!name.startsWith("resource:///"))
			throw new IOException(name + ":invProtocol");

		return new FileInputStream(DojaSystem.instance.dataPath + name.substring("resource:///".length()));
	}

	public Connection openConnection(final String name, final int mode, final boolean timeout) throws IOException
	{
		throw new IOException("inv_uri:"+name);
	}

	public OutputStream openOutput(final String name) throws IOException
	{
		throw new IOException(name + ":invProtocol");
	}

	public DataInputStream openDataInput(final String name) throws IOException
	{
		return new DataInputStream(openStream(name));
	}

	public DataOutputStream openDataOutput(final String name) throws IOException
	{
		return new DataOutputStream(openOutput(name));
	}

}
