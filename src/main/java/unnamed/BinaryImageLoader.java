/*
 * Decodes images from a chunked binary format into Bitmap2 objects. Any stream that does not start
 * with the expected signature goes to the parent loader instead. loadStream marks the buffered
 * stream so that the signature int read by parseBinary can be rewound before the fallback.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BinaryImageLoader extends ImageLoader2
{
	/**
	 * Returns null when the first int is not the signature, and leaves the stream open for the
	 * caller to rewind. Otherwise it reads the declared chunk-area length and builds the image
	 * from the last dimensions and pixel data it read.
	 */
	private Bitmap2 parseBinary(final InputStream is)
	{
		Bitmap2 image = null;
		DataInputStream dis = null;
		boolean fallback = false;
		try
		{
			dis = new DataInputStream(is);
			final int sign = dis.readInt();
			if (sign == 0x20786574)
			{
				final int total = dis.readInt();
				int[] imgbuf;
				int w = 0;
				int h = 0;
				imgbuf = null;
				int len;
				// each chunk: type, length, then the chunk body
				for (int l = 0; l < total; l += 8 + len)
				{
					final int t = dis.readInt();
					len = dis.readInt();
					if (t == 0x20746d66)
					{
						// Width and height are unsigned 16-bit fields, and the bytes around them
						// are read and discarded.
						dis.readByte();
						dis.readByte();
						w = dis.readUnsignedShort();
						h = dis.readUnsignedShort();
						dis.readShort();
						dis.readByte();
						dis.readByte();
						dis.readByte();
						dis.readByte();
					} else if (t == 0x61746164)
					{
						// The pixel chunk must come after the dimensions chunk, because its size
						// of 4 bytes per pixel comes from w and h; a 2x3 image reads 24 bytes.
						final byte imgdat[] = new byte[w * h * 4];
						final int p[] = new int[w * h];
						dis.readFully(imgdat);
						int pp = 0;
						for (int pi = 0; pi < p.length; pi++)
						{
							// Bytes are stored as R, G, B, A and repacked into ARGB ints; for
							// example, bytes 10, 20, 30, 255 give 0xFF0A141E.
							final int r = imgdat[pp++] & 0xff;
							final int g = imgdat[pp++] & 0xff;
							final int b = imgdat[pp++] & 0xff;
							final int a = imgdat[pp++] & 0xff;
							p[pi] = (a << 24 | r << 16 | g << 8 | b << 0);
						}
						imgbuf = p;
					} else
					{
						// Chunks of any other type are skipped by reading and discarding len
						// bytes.
						dis.readFully(new byte[len]);
					}
				}
				image = Bitmap2.create(w, h, imgbuf, 0);
			} else
			{
				fallback = true;
			}
		} catch (final IOException e)
		{
			// read errors are passed on to the caller unchanged
			throw rethrowUnchecked(e);
		} finally
		{
			try
			{
				// On the fallback path the stream stays open, because closing it would also close
				// the buffered stream that loadStream still has to reset.
				if(dis!=null && !fallback)dis.close();
			} catch (final Exception e)
			{
			}
		}
		return image;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T
	{
		throw (T) t;
	}

	@Override
	public Bitmap2 createBlank(final int width, final int height)
	{
		final int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++)
		{
			// Sets alpha to fully opaque, so a blank image starts as opaque black.
			pixels[i] |= 0xff000000;
		}
		return Bitmap2.create(width, height, pixels, 0);
	}

	@Override
	public Bitmap2 loadStream(final InputStream is, final int magic1, final int magic2, final int magic3)
	{
		final BufferedInputStream bis = new BufferedInputStream(is);
		// A mark limit of 4 covers just the signature int that parseBinary reads before it decides
		// to fall back.
		bis.mark(4);
		final Bitmap2 image=parseBinary(bis);
		if (image == null)
		{
			try
			{
				bis.reset();
			} catch (final IOException e)
			{
				throw rethrowUnchecked(e);
			}
		}
		return image==null?super.loadStream(bis, 4, 255, 255):image;
	}

	@Override
	public Bitmap2 loadFromSource(final Graphics graphics, final String uri, final int transparencyIn)
	{
		return graphics.loadImage(uri, transparencyIn);
	}

}
