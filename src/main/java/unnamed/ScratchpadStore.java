/*
 * Static helpers for scratchpad reads and writes, record-file storage, resource and texture
 * loading, HTTP downloads, and parsing of vector and color settings. Scratchpad access goes
 * through scratchpad: URLs from ConnectionFactory, or, when useScratchpad is false, through
 * sys_sp<id>.bin files in the record store that initStorage sets up. Every record operation first
 * calls ensureAvailable, so initStorage must run before any of them. Loaders append name/result
 * pairs to loadLog while it is non-null. beginAccess and endAccess share one lock and a counter
 * that admits a single holder at a time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class ScratchpadStore
{
	/**
	 * Chooses between scratchpad URLs (true) and record files named sys_sp<id>.bin (false) in both
	 * openScratchpad methods.
	 */
	public static boolean useScratchpad = true;
	/**
	 * Cleared only by disable; once false, isAvailable stays false, so every record operation
	 * fails in ensureAvailable.
	 */
	static boolean enabled = true;
	static ImageLoader storage;
	static FileStore recordStore;
	/**
	 * When non-null, each texture, sound or resource load appends an Object[] of {name, loaded
	 * object}.
	 */
	public static Vector loadLog = null;
	/**
	 * Indexed by scratchpad id: the byte size a fallback record file is created with or padded up
	 * to; it must be filled in before the fallback path runs.
	 */
	public static int[] sizes;
	/**
	 * Number of current holders between beginAccess and endAccess; beginAccess keeps it at 0 or 1.
	 */
	private static volatile int accessCount = 0;
	private static volatile Object lock = new Object();

	public static boolean isAvailable()
	{
		// Needs all three conditions: not disabled, initStorage found storage, and that storage is
		// still visible.
		return enabled && storage != null && storage.isVisible();
	}

	public static void disable()
	{
		// Logs and clears the flag only while storage is available, so repeated calls log once.
		if (isAvailable()) {
			Platform.log(Strings.get(383));
			enabled = false;
		}
	}

    public static int readBlendFlag(StatusFile statusFile, String key, int dflt)
	{
		// A missing key keeps dflt; any present value other than the two recognised words yields
		// 0.
		String value = statusFile.getValue(key);
		if (value != null) {
			if (value.equals("ALPHA")) {
				dflt = 32;
			} else if (value.equals("ADD")) {
				dflt = 64;
			} else {
				dflt = 0;
			}
		}

		return dflt;
	}

    public static DataInputStream openScratchpadInput(int spId, int filePos)
            throws IOException
	{
		return openScratchpadInput(spId, filePos, -1);
	}

    public static DataInputStream openScratchpadInput(int spId, int filePos, int length)
            throws IOException
	{
		DataInputStream result;
		if (useScratchpad) {
			String url = "scratchpad:///" + spId + ";pos=" + filePos;
			if (length >= 0) {
				url += ",length=" + length;
			}

			result = ConnectionFactory.openDataInputStream(url);
		} else {
			String fileName = "sys_sp" + spId + ".bin";
			// A missing file is created zero-filled at sizes[spId] bytes, so callers can read any
			// position inside the scratchpad.
			if (!recordExists(fileName)) {
				writeRecord(fileName, new ByteArrayInputStream(new byte[sizes[spId]]));
			} else {
				FileEntry entry = recordStore.get(fileName);
				int curSize = (int) entry.size();
				// A shorter file is grown by reading its bytes into a zeroed array of the full
				// size and rewriting the whole file; openRecordOutput deletes and recreates it
				// first.
				if (curSize < sizes[spId]) {
					byte[] old = new byte[sizes[spId]];
					DataInputStream in = new DataInputStream(openRecordInput(fileName));
					try {
						in.readFully(old, 0, curSize);
					} finally {
						in.close();
					}

					OutputStream out = openRecordOutput(fileName);
					try {
						out.write(old);
					} finally {
						out.close();
					}
				}
			}

			result = new DataInputStream(openRecordInput(fileName));
			// The position is reached by skipping from the start of the file.
			result.skipBytes(filePos);
		}

		return result;
	}

    public static DataOutputStream openScratchpadOutput(int spId, int filePos)
            throws IOException
	{
		return openScratchpadOutput(spId, filePos, -1);
	}

	public static DataOutputStream openScratchpadOutput(int spId, int filePos, int length)
			throws IOException
	{
		DataOutputStream result;
		if (useScratchpad) {
			String url = "scratchpad:///" + spId + ";pos=" + filePos;
			if (length >= 0) {
				url += ",length=" + length;
			}

			result = ConnectionFactory.openDataOutputStream(url);
		} else {
			String fileName = "sys_sp" + spId + ".bin";
			byte[] old = null;

			// The first filePos bytes are read back so they can be rewritten ahead of the caller's
			// data, making later writes land at filePos; reading through openScratchpadInput also
			// creates or pads the file first.
			if (filePos > 0) {
				old = new byte[filePos];

				DataInputStream in = openScratchpadInput(spId, 0);
				try {
					in.readFully(old);
				} finally {
					in.close();
				}
			}

			// deleteOld is false so an existing file is reused rather than recreated.
			result = new DataOutputStream(openRecordOutput(fileName, false));
			if (old != null) {
				result.write(old);
			}
		}

		return result;
	}

    public static void bindVector(Vec3 vec, CsvReader csv, String prefix, Vec3 dflt)
	{
		// Reads the columns prefix+"x", "y" and "z", each falling back to the matching component
		// of dflt.
		vec.set(csv.getFloat(prefix + "x", dflt.getX()),
				csv.getFloat(prefix + "y", dflt.getY()),
				csv.getFloat(prefix + "z", dflt.getZ()));
	}

    public static Vec3 readVector(StatusFile statusFile, String key)
	{
		// Expects "x,y,z" with optional spaces around the parts, e.g. "1.5, 2, -3" gives (1.5, 2,
		// -3); a missing key returns null, and a value with fewer than two commas (character 44)
		// makes substring throw.
		String vecStr = statusFile.getValue(key);
		Vec3 result;
		if (vecStr == null) {
			result = null;
		} else {
			int comma0 = vecStr.indexOf(44);
			int comma1 = vecStr.indexOf(44, comma0 + 1);
			float x = Float.parseFloat(vecStr.substring(0, comma0).trim());
			float y = Float.parseFloat(vecStr.substring(comma0 + 1, comma1).trim());
			float z = Float.parseFloat(vecStr.substring(comma1 + 1).trim());
			result = new Vec3(x, y, z);
		}

		return result;
	}

    public static void readVectorInto(Vec3 dest, StatusFile statusFile, String key, Vec3 dflt)
	{
		String vecStr = statusFile.getValue(key);
		if (vecStr == null) {
			// A missing key copies dflt into dest rather than returning null.
			dest.set(dflt);
		} else {
			int comma0 = vecStr.indexOf(44);
			int comma1 = vecStr.indexOf(44, comma0 + 1);
			float x = Float.parseFloat(vecStr.substring(0, comma0));
			float y = Float.parseFloat(vecStr.substring(comma0 + 1, comma1));
			float z = Float.parseFloat(vecStr.substring(comma1 + 1));
			dest.set(x, y, z);
		}
	}

    public static int readRgbColor(StatusFile statusFile, String key, int dflt)
	{
		String colorStr = statusFile.getValue(key);
		int result = dflt;
		if (colorStr != null) {
			int r;
			int g;
			int b;
			int comma = colorStr.indexOf(44);
			// Without a comma the value is hex RRGGBB, e.g. "FF8000" gives r 255, g 128, b 0;
			// otherwise it is three decimal parts "r,g,b".
			if (comma < 0) {
				int color = Integer.parseInt(colorStr, 16);
				r = color >>> 16 & 0xff;
				g = color >>>  8 & 0xff;
				b = color >>> 0 & 0xff;
			} else {
				int comma1 = colorStr.indexOf(44, comma + 1);
				r = Integer.parseInt(colorStr.substring(0, comma));
				g = Integer.parseInt(colorStr.substring(comma + 1, comma1));
				b = Integer.parseInt(colorStr.substring(comma1 + 1));
			}

			result = Graphics.toColor(r, g, b);
		}

		return result;
	}

    public static int readColor(StatusFile statusFile, String key, int dflt)
	{
		String colorStr = statusFile.getValue(key);
		int result = dflt;
		if (colorStr != null) {
			int comma = colorStr.indexOf(44);
			// alpha is always forced to 0xFF
			if (comma < 0) {
				result = Integer.parseInt(colorStr, 16) | -16777216;
			} else {
				int comma1 = colorStr.indexOf(44, comma + 1);
				int r = Integer.parseInt(colorStr.substring(0, comma));
				int g = Integer.parseInt(colorStr.substring(comma + 1, comma1));
				int b = Integer.parseInt(colorStr.substring(comma1 + 1));
				// Example: "10,20,30" gives (10 << 16) + (20 << 8) + 30 = 0x0A141E, then OR with
				// 0xFF000000 gives 0xFF0A141E.
				result = b + ((g << 8) + (r << 16)) | -16777216;
			}
		}

		return result;
	}

	// 4-bit bitmaps are expanded to 8 bits per pixel before the palette entries are injected
    public static Texture loadRecordFromBytes(String name, byte[] bytes, int[] inject, int[][] chunks)
	{
		// Header fields are read at fixed offsets: byte 28 selects the 4-bit path, the int at 10
		// is where the pool region ends, and the int at 14 plus 14 is where it starts.
		int chunkCount = inject.length;
		int btid = bytes[28];
		int poolDataEnd = StreamUtil.readInt(bytes, 10);

		int poolDataStart = StreamUtil.readInt(bytes, 14) + 14;
		if (btid == 4) {
			int poolLengthLeft = bytes.length - poolDataEnd;
			int nonPool = poolDataStart - 0;
			// Layout of the expanded copy: the header bytes, then the pool padded to 1024 bytes
			// (256 four-byte entries), then two output bytes per input byte of the remaining data.
			byte[] expanded = new byte[nonPool + 1024 + poolLengthLeft * 2];

			System.arraycopy(bytes, 0, expanded, 0, nonPool);
			int srcPos = 0 + nonPool;
			int dstPos = srcPos;
			System.arraycopy(bytes, poolDataStart, expanded, dstPos, poolDataEnd - poolDataStart);

			dstPos += 1024;
			for (int i = 0; i < poolLengthLeft; ++i) {
				int theByte = bytes[poolDataEnd + i] & 255;
				// High nibble first: input byte 0xA7 becomes bytes 0x0A then 0x07.
				expanded[dstPos + 0] = (byte) (theByte >>> 4);
				expanded[dstPos + 1] = (byte) (theByte & 15);
				dstPos += 2;
			}

			// Header ints at offsets 10 and 2 are rewritten to the new data start and the total
			// length, and byte 28 is set to 8, so Texture.load reads the expanded copy as 8-bit
			// data.
			StreamUtil.writeInt(expanded, 10, nonPool + 1024);
			StreamUtil.writeInt(expanded, 2, expanded.length);

			expanded[28] = 8;
			bytes = expanded;
			poolDataEnd = nonPool + 1024;
		}

		int offset = 0;
		int poolPos = 0;
		for (int s = 0; s < chunkCount; ++s) {
			final int[] thisChunks = chunks[s];

			// inject[s] caps the entry index reached for source s, and the cap is limited to the
			// entries the pool region holds. Example: 64 entries, inject {16, 32}, both chunk
			// arrays non-null: s=0 writes entries 0..15 from chunks[0][0..15], poolPos becomes 16,
			// then s=1 writes entries 16..31 from chunks[1][16..31].
			int poolLength = Math.min((poolDataEnd - poolDataStart) / 4, inject[s]);
			if (thisChunks == null) {
				// A null chunk array writes nothing and only moves offset on by 4 * poolLength.
				offset += 4 * poolLength;
			} else {
				for (int i = poolPos; i < poolLength; ++i) {
					StreamUtil.writeInt(bytes, poolDataStart + offset, thisChunks[i]);
					offset += 4;
				}
			}

			poolPos = offset / 4;
		}

		Texture texture = (Texture) Texture.load(bytes);
		if (loadLog != null) {
			loadLog.addElement(new Object[] { name, texture });
		}

		return texture;
	}

    public static SoundData loadData(ResourceLoader rp, String name)
	{
		byte[] bytes = StreamUtil.readResource(rp, name);
		SoundData data = DecoderFactory.decodeData(bytes);
		if (loadLog != null) {
			loadLog.addElement(new Object[] { name, data });
		}

		return data;
	}

    public static Texture parseRecord(String name, byte[] data)
	{
		Texture texture;
		try {
			// The bytes are parsed as-is first; only if that throws are they decompressed and
			// parsed again.
			texture = (Texture)Resource.load(data);
		} catch (Exception e) {
			try {
				texture = (Texture)Resource.load(StreamUtil.decompress(new ByteArrayInputStream(data)));
			} catch (Exception e1) {
				// When both attempts fail, the second failure is printed and the first one is
				// rethrown.
				e1.printStackTrace();
				throw e;
			}
		}

		if (loadLog != null) {
			loadLog.addElement(new Object[] { name, texture });
		}

		return texture;
	}

    public static Resource loadResource(ResourceLoader rp, String name)
	{
		try {
			InputStream ins = rp.openRequired(name);
			Resource resource;
			try {
				resource = Resource.load(ins);
				if (loadLog != null) {
					loadLog.addElement(new Object[] { name, resource });
				}
			} finally {
				ins.close();
			}

			return resource;
		} catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException(name);
		}
	}

    public static HttpRequest postForm(String url, byte[] body)
	{
		return postForm(url, body, 0, body.length);
	}

    public static HttpRequest postForm(String url, byte[] body, int off, int len)
	{
		try {
			// On success the open connection is returned and the caller must close it; it is
			// closed here only when sending the body fails.
			HttpRequest hc = ConnectionFactory.open(url, 3, true);
			try {
	            hc.setRequestMethod("POST");
				hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// An empty body skips opening the output stream entirely.
				if (len > 0) {
					OutputStream out = hc.openOutputStream();
					try {
						out.write(body, off, len);
					} finally {
						out.close();
					}
				}

				return hc;
			} catch (IOException e) {
				closeQuietly(hc);
				throw e;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

    public static Bitmap2 parseFromSource(ResourceLoader rp, String name, long offset)
			throws IOException {
		InputStream ins = rp.openRequired(name);

		Bitmap2 result;
		try {
			result = parseStream(ins, offset);
		} finally {
			ins.close();
		}

		return result;
	}

    public static Bitmap2 parseStream(InputStream in, long offset)
	{
		ImageDecoder decoder = DecoderFactory.createDecoder(in);
		decoder.configure(null, false);
		Bitmap2 bitmap = decoder.decode();

		// An offset of -1 leaves the bitmap's offset untouched; any other value is cast to int and
		// enabled.
		if (offset != -1L) {
			bitmap.setOffset((int) offset);
			bitmap.setUseOffset(true);
		}

		return bitmap;
	}

    public static HttpRequest openConnection(String url)
            throws IOException
	{
		final HttpRequest connection = openConnectionWithRetry(url);
		// openConnectionWithRetry returns null only for a 404, which is reported here as a
		// RuntimeException with the URL substituted for $Path.
		if (connection == null) {
			throw new RuntimeException(ArrayUtil.replace(Strings.get(188), "$Path", url));
		}
		
		return connection;
	}

	// Downloads in ranges; every range must belong to the same version of the resource.
    public static byte[] downloadRange(int[] size, byte[] data, int offset, String url, byte[] postParams)
			throws IOException
	{
		// Fills buffer (data, or a new array of the total length when data is null) starting at
		// offset, in requests of up to 153600 bytes each, e.g. first "bytes=0-153599". It returns
		// the buffer, or null on a 404, and when size is non-null stores the byte count in
		// size[0]. Later ranges must report the same last-modified time and total length as the
		// first, otherwise ServerException(10) is thrown.
		long lastModified = 0L;
		int prevLength = 0;
		int nBytes = 0;
		int curRange = 153600;
		byte[] buffer = data;

		while (true) {
			HttpRequest hc = ConnectionFactory.open(url, postParams != null ? 3 : 1, true);
			notFound: {
				int totalLength;
				try {
	                hc.setRequestMethod(postParams != null ? "POST" : "GET");
					hc.setRequestProperty("Range", "bytes=" + nBytes + "-" + (nBytes + curRange - 1));
					if (postParams != null) {
						OutputStream out = hc.openOutputStream();
						try {
							out.write(postParams);
						} finally {
							out.close();
						}
					}

					try {
						// makes the checked ServerException catchable around connect()
						if (false) {
							throw (ServerException) null;
						}
						connect(hc);
					} catch (ServerException e) {
						// A 503 waits 3 seconds before the exception is rethrown, since 503 is not
						// 206; a 206 reported as a failure is accepted and reading continues.
						if (hc.getResponseCode() == 503) {
							Platform.sleep(3000L);
						}

						e.printStackTrace();
						if (hc.getResponseCode() == 404) {
							break notFound;
						}

						if (hc.getResponseCode() != 206) {
							throw e;
						}
					}

					String contentRange = hc.getHeaderField("Content-Range");
					if (contentRange != null) {
						// Example: "bytes 0-153599/400000" is cut after the space, then after '/',
						// giving totalLength 400000.
						contentRange = contentRange.substring(contentRange.indexOf(32) + 1);
						totalLength = Integer.parseInt(contentRange.substring(contentRange.indexOf(47) + 1));
						if (nBytes == 0) {
							lastModified = hc.getLastModified();
						} else {
							if (hc.getLastModified() != lastModified || totalLength != prevLength) {
								throw new ServerException(10);
							}

							totalLength = prevLength;
						}
					} else {
						// Without Content-Range only a first request is accepted, and the whole
						// body length is taken as the total.
						if (nBytes > 0) {
							throw new ServerException(10);
						}

						totalLength = (int) hc.getLength();
					}

					if (totalLength < 0) {
						throw new IOException("Invalid content length: " + totalLength);
					}

					if (buffer == null) {
						buffer = new byte[totalLength];
						offset = 0;
					}

					int chunkLength = (int) hc.getLength();
					// The chunk must fit in the space left after offset + nBytes, so a server
					// sending more than the total cannot overrun the buffer.
					if (chunkLength < 0 || chunkLength > buffer.length - offset - nBytes) {
						throw new IOException("Invalid range length: " + chunkLength);
					}

					DataInputStream in = hc.openDataInputStream();
					try {
						in.readFully(buffer, offset + nBytes, chunkLength);
						nBytes += chunkLength;
					} finally {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
				} catch (Throwable t) {
					try {
						hc.close();
					} catch (Exception e) {
					}

					throw t;
				}

				// Done once the byte count reaches the total; otherwise the connection is closed
				// and a new request asks for the next range.
				if (nBytes >= totalLength) {
					try {
						hc.close();
					} catch (Exception e) {
					}

					if (size != null) {
						size[0] = nBytes;
					}

					return buffer;
				}

				try {
					hc.close();
				} catch (Exception e) {
				}

				prevLength = totalLength;
				continue;
			}

			try {
				hc.close();
			} catch (Exception e) {
			}

			return null;
		}
	}
	
	public static void awaitIdle()
	{
		synchronized (lock) {
			// Waits until no holder remains without taking a slot itself; interrupts are swallowed
			// and the wait resumes.
			while (accessCount >= 1) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}

			lock.notifyAll();
		}
	}

	public static boolean isIdle()
	{
        boolean result = true;
		synchronized (lock) {
            if (accessCount >= 1) {
                result = false;
            }
        }

        return result;
	}

    public static void beginAccess()
	{
		synchronized (lock) {
			// Blocks while another holder is active, so at most one caller is between beginAccess
			// and endAccess; each call must be paired with exactly one endAccess.
			while (accessCount >= 1) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}

			++accessCount;
			lock.notifyAll();
		}
	}

    public static void endAccess()
	{
		synchronized (lock) {
			// Must follow a matching beginAccess; notifyAll wakes threads waiting in beginAccess
			// or awaitIdle.
			--accessCount;
			lock.notifyAll();
		}
	}

    public static boolean recordExists(String name)
            throws IOException
	{
		boolean result = true;
		ensureAvailable();

        try {
            recordStore.get(name);
        } catch (StorageException e) {
            // Only StorageException code 1 means the record is absent; any other code propagates
            // to the caller.
            if (e.getCode() != 1) {
                throw e;
            }

            result = false;
        }

        return result;
    }

    public static byte[] readBytes(String url)
            throws IOException
	{
		// Plain GET of the whole resource into a new array; returns null on a 404.
		return downloadRange(null, null, 0, url, null);
	}

    public static OutputStream openRecordOutput(String fileName)
            throws IOException
	{
        return openRecordOutput(fileName, true);
    }

    public static void writeRecord(String fileName, int id, InputStream source)
			throws IOException
	{
		ensureAvailable();
		try {
			OutputStream out = openRecordOutput(fileName);
			try {
				// A non-negative id is written first as a 4-byte big-endian int, ahead of the
				// copied data.
				if (id >= 0) {
					(new DataOutputStream(out)).writeInt(id);
				}

				StreamUtil.copy(out, source);
			} finally {
				out.close();
			}
		} catch (Throwable t) {
			try {
				// On any failure the partly written record is deleted, ignoring delete errors, and
				// the original failure is rethrown.
				deleteRecord(fileName);
			} catch (Exception e) {
			}

			throw t;
		}
	}

    public static void writeRecord(String fileName, InputStream in)
			throws IOException
	{
		writeRecord(fileName, -1, in);
	}

    public static byte[] readResponseBody(HttpRequest hc)
	{
		try {
	    	final int size;
	    	final boolean compressed;
	    	
			// For gzip bodies the buffer size comes from Original-Content-Length rather than the
			// transfer length; a missing length (for example -1) fails with IOException.
			if (isGzipEncoded(hc)) {
				size = Integer.parseInt(hc.getHeaderField("Original-Content-Length"));
				compressed = true;
			} else {
				size = (int) hc.getLength();
				compressed = false;
			}

			if (size < 0) {
				throw new IOException("Invalid content length: " + size);
			}

			byte[] bytes = new byte[size];

			if (compressed) {
				GzipInputStream in = new GzipInputStream(hc.openInputStream(), false, size);
				try {
					ResourceArchive2.readFully2(in, bytes);
				} finally {
					in.close();
				}
			} else {
				DataInputStream in = new DataInputStream(hc.openInputStream());

				try {
					in.readFully(bytes);
				} finally {
					in.close();
				}
			}

			return bytes;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

    public static boolean isGzipEncoded(HttpRequest hc)
	{
		// Requires the header to be exactly "gzip"; an absent header means an uncompressed body.
		return hc.getHeaderField("X-Content-Encoding") != null && hc.getHeaderField("X-Content-Encoding").equals("gzip");
	}

	// Retries once without Accept-Encoding when the first attempt failed with a 200 response.
	static HttpRequest openConnectionWithRetry(String url)
			throws IOException
	{
		// The first attempt asks for an identity encoding. A 404 at either attempt returns null
		// after closing, a non-404 failure that is not "OK-200" throws IOException, and a 503 seen
		// on the retry waits 3 seconds before rethrowing.
		HttpRequest hc;
		hc = ConnectionFactory.open(url, 1, true);
		int responseCode = -1;
		boolean notFound = false;

        try {
			try {
                hc.setRequestMethod("GET");
                hc.setRequestProperty("Accept-Encoding", "identity");
                connect(hc);
                return hc;
			} catch (Exception e) {
				try {
					notFound = hc.getResponseCode() == 404;
				} catch (Exception e1) {
				}

				if (!notFound) {
					String res = describeResponse(hc);
					// describeResponse joins message and code, so "OK-200" means the server
					// answered message "OK" with code 200 despite the failure; only then is the
					// request repeated without Accept-Encoding.
					if (!res.equals("OK-200")) {
						closeQuietly(hc);
						String message = ArrayUtil.replaceAll(Strings.get(189), new String[]{"$Res", res, "$Path", url});
						throw new IOException(message);
					}

					closeQuietly(hc);
					hc = ConnectionFactory.open(url, 1, true);

					try {
						try {
							hc.setRequestMethod("GET");
							connect(hc);
							return hc;
						} catch (Exception e2) {
							try {
								responseCode = hc.getResponseCode();
								notFound = hc.getResponseCode() == 404;
							} catch (Exception e3) {
							}

							if (!notFound) {
								res = describeResponse(hc);
								closeQuietly(hc);
								throw new IOException(Strings.get(423) + res + ", url=" + url);
							}
						}
					} catch (Throwable t) {
						hc.close();
						throw t;
					}

					hc.close();
				}
			}
		} catch (Throwable t) {
        	hc.close();
        	if (responseCode == 503) {
        		Platform.sleep(3000L);
        	}

        	throw t;
        }

		hc.close();
		return null;
	}

	public static void closeQuietly(HttpRequest hc)
	{
		try {
			hc.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void initStorage()
	{
		try {
			IntSize sz = SizeFactory.createSize(1, 8);
            // The store is kept only if the looked-up storage is visible; otherwise storage stays
            // null and isAvailable is false.
            storage = ImageLoader.lookup("/ext0");

            if (!storage.isVisible()) {
                storage = null;
            } else {
                recordStore = storage.getRenderer(sz);
            }
        } catch (Exception e) {
            // Any failure also clears storage before rethrowing, so later record calls fail in
            // ensureAvailable.
            storage = null;
            throw e;
        }
    }

	public static OutputStream openRecordOutput(String fileName, boolean deleteOld)
			throws IOException
	{
		FileEntry file;
		ensureAvailable();
		// With deleteOld false an existing record is reopened; otherwise any old record is
		// deleted, ignoring errors, and a new one is created with capacity 65536.
		if (!deleteOld && recordExists(fileName)) {
			file = recordStore.get(fileName);
		} else {
			try {
				recordStore.get(fileName).delete();
			} catch (Exception e) {
			}

			CreateOption create = new CreateOption();
			create.setFlag(true);
			create.setCapacity(65536);

			file = recordStore.create(fileName, new FileOption[]{create});
		}

		RecordOutputStream result;
		FileHandle handle = file.open(1);
		try {
			result = new RecordOutputStream(handle);
		} catch(Throwable t) {
			handle.close();
			throw t;
		}

		return result;
	}

	public static InputStream openRecordInput(String fileName)
			throws IOException
	{
		ensureAvailable();
		FileHandle handle = recordStore.get(fileName).open(0);

		final RecordInputStream result;
		try {
			result = new RecordInputStream(handle);
		} catch(Throwable t) {
			// If the wrapper cannot be built, the handle is closed here before the failure is
			// rethrown.
			handle.close();
			throw t;
		}

		return result;
	}

	public static void deleteRecord(String fileName)
			throws IOException
	{
		ensureAvailable();
		recordStore.get(fileName).delete();
	}

	public static void ensureAvailable()
			throws IOException
	{
		if (!isAvailable()) {
			throw new IOException(Strings.get(190));
		}
	}

	public static String describeResponse(HttpRequest hc)
	{
		// Falls back to "<res_fail>" when the message or code cannot be read.
		String result = "<res_fail>";
		try {
			result = hc.getResponseMessage() + "-" + hc.getResponseCode();
		} catch (Exception e) {
		}

		return result;
	}

	public static void connect(HttpRequest hc)
	{
		hc.connect();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The return type lets callers write "throw sneakyThrow(t)" so the compiler treats that
		// path as ending, and T is inferred as an unchecked type at each call.
		throw (T) thrown;
	}
}
